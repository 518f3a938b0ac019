/*
 * Carries the options of one ECF generation on top of the user, company and period data inherited
 * from `DefaultProcessInfo`. Besides plain accessors it keeps the output and error files.
 * `getParams` renders the inherited and ECF-specific values as labelled elements inside
 * `<conf><parametros>`, one element per value, which gives a readable XML record of the run's
 * settings.
 */
package br.com.meldaria.mgecontab.model.ecf;

import br.com.meldaria.modelcore.util.DefaultProcessInfo;

import java.io.File;
import java.math.BigDecimal;

import org.jdom.output.XMLOutputter;

public class GeracaoECFBean extends DefaultProcessInfo{
    /**
     * A primitive, so it reads false until set, and `getParams` writes it as "false" or "true".
     */
    private boolean usaConfigBloco;    
    private String tipoECF;
    private String numeroRecibo;
    private String indicadorSituacao;
    private BigDecimal percentualPatrimonio;
    private String versaoLayout;
    
    /**
     * The output file and the error file are only stored and returned here; nothing in this class
     * reads or writes them.
     */
    private File file;
    private File fileError;
    
    public boolean isUsaConfigBloco()
    {
        return usaConfigBloco;
    }

    public void setUsaConfigBloco( boolean usaConfigBloco )
    {
        this.usaConfigBloco = usaConfigBloco;
    }

    public String getTipoECF()
    {
        return tipoECF;
    }

    public void setTipoECF( String tipoECF )
    {
        this.tipoECF = tipoECF;
    }

    public String getNumeroRecibo()
    {
        return numeroRecibo;
    }

    public void setNumeroRecibo( String numeroRecibo )
    {
        this.numeroRecibo = numeroRecibo;
    }

    public String getIndicadorSituacao()
    {
        return indicadorSituacao;
    }

    public void setIndicadorSituacao( String indicadorSituacao )
    {
        this.indicadorSituacao = indicadorSituacao;
    }

    public String getVersaoLayout()
    {
        return versaoLayout;
    }

    public void setVersaoLayout( String versaoLayout )
    {
        this.versaoLayout = versaoLayout;
    }

    public BigDecimal getPercentualPatrimonio()
    {
        return percentualPatrimonio;
    }

    public void setPercentualPatrimonio( BigDecimal percentualPatrimonio )
    {
        this.percentualPatrimonio = percentualPatrimonio;
    }
    
    public File getFile()
    {
        return file;
    }

    public void setFile( File file )
    {
        this.file = file;
    }
    
    public File getFileError()
    {
        return fileError;
    }

    public void setFileError( File fileError )
    {
        this.fileError = fileError;
    }

    @Override
    public String getParams()  {
        // Built by appending fixed element text and values in a fixed order, so the elements
        // always appear in the order shown.
        StringBuffer params = new StringBuffer();
        params.append("<conf>");
        params.append("<parametros>");
        // The screen type is the literal "ECF" whatever the bean holds, so the same parameter
        // format can tell ECF runs apart.
        params.append("<tipoTela label=\"Tipo de Tela:\" value=\"").append("ECF").append("\" />");
        params.append("<userId label=\"Código do Usuário:\" value=\"").append(this.getUserId()).append("\" />");
        // `String.valueOf` turns a null name into the text "null" before escaping.
        // `escapeAttributeEntities` then replaces quotes, ampersands and angle brackets with
        // entities, so a name containing a quote cannot end the value attribute early.
        params.append("<nomeUsu label=\"Nome do Usuário:\" value=\"").append(new XMLOutputter().escapeAttributeEntities(String.valueOf(this.getNomeUsu()))).append("\" />");
        params.append("<codEmp label=\"Código da Empresa:\" value=\"").append(this.getCodEmpresa()).append("\" />");
        params.append("<descEmp label=\"Descrição da Empresa:\" value=\"").append(new XMLOutputter().escapeAttributeEntities(String.valueOf(this.getDescEmpresa()))).append("\" />");
        // Dates go through the inherited `formato`; a missing date yields `value=""` rather than
        // "null".
        params.append("<datIni label=\"Data Inicial:\" value=\"").append(this.getDtInicial()!=null?this.formato.format(this.getDtInicial()):"").append("\" />");
        params.append("<datFim label=\"Data Fim:\" value=\"").append(this.getDtFinal()!=null?this.formato.format(this.getDtFinal()):"").append("\" />");
        // For example, with `usaConfigBloco` false and `tipoECF` "A", these lines give
        // `value="false"` and `value="A"`.
        params.append("<usaConfigBloco label=\"Usa Configuração de Blocos:\" value=\"").append( usaConfigBloco ).append("\" />");
        params.append("<tipoECF label=\"Tipo de ECF:\" value=\"").append( tipoECF ).append("\" />");
        params.append("<numeroRecibo label=\"Número do Recibo:\" value=\"").append( numeroRecibo ).append("\" />");
        params.append("<indicadorSituacao label=\"Indicador da Situação:\" value=\"").append( indicadorSituacao ).append("\" />");
        // A null percentualPatrimonio is appended as "null", like the string fields above.
        params.append("<percentualPatrimonio label=\"Percentual do Patrimônio:\" value=\"").append( percentualPatrimonio ).append("\" />");
        params.append("</parametros>");        
        params.append("</conf>");
        
        return params.toString();
    }
}
