/*
 * Carries the options of an import on top of the inherited process data: upload and error files,
 * idProc, versaoLayout, tipoEscrituracao and a period given by two timestamps. getParams renders
 * them as an XML conf document of labelled parametros elements. It is built like
 * ImportacaoDeLotesECDBean's but without the two flag elements.
 */
package br.com.meldaria.mgecontab.model.importacao;

import br.com.meldaria.modelcore.util.DefaultProcessInfo;

import org.jdom.output.XMLOutputter;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.sql.Timestamp;

public class ImportacaoPlanoDeContasECDBean extends DefaultProcessInfo {
	private File fileUpload;
	private File fileError;
	/**
	 * idProc is stored and returned unchanged; nothing in this class uses it.
	 */
	private String idProc;
	private String versaoLayout;
	private String tipoEscrituracao;
	/**
	 * The period timestamps are separate from the inherited initial and final dates and are
	 * written to getParams under their own elements.
	 */
	private Timestamp dtInicialPeriodo;
	private Timestamp dtFinalPeriodo;
	
	
	
	public File getFileUpload() {
		return fileUpload;
	}
	public void setFileUpload(File fileUpload) {
		this.fileUpload = fileUpload;
	}
	public File getFileError() {
		return fileError;
	}
	public void setFileError(File fileError) {
		this.fileError = fileError;
	}
	public String getIdProc() {
		return idProc;
	}
	public void setIdProc(String idProc) {
		this.idProc = idProc;
	}
	public String getVersaoLayout() {
		return versaoLayout;
	}
	public void setVersaoLayout(String versaoLayout) {
		this.versaoLayout = versaoLayout;
	}
	public String getTipoEscrituracao() {
		return tipoEscrituracao;
	}
	public void setTipoEscrituracao(String tipoEscrituracao) {
		this.tipoEscrituracao = tipoEscrituracao;
	}
	public Timestamp getDtInicialPeriodo() {
		return dtInicialPeriodo;
	}
	public void setDtInicialPeriodo(Timestamp dtInicialPeriodo) {
		this.dtInicialPeriodo = dtInicialPeriodo;
	}
	public Timestamp getDtFinalPeriodo() {
		return dtFinalPeriodo;
	}
	public void setDtFinalPeriodo(Timestamp dtFinalPeriodo) {
		this.dtFinalPeriodo = dtFinalPeriodo;
	}
	
	@Override
	public String getParams() {
		StringBuffer params = new StringBuffer();
		params.append("<conf>");
		params.append("<parametros>");
		// The screen identifier is the same ImportacaoLoteECD text written by
		// ImportacaoDeLotesECDBean, so this element alone does not tell the two kinds of stored
		// parameters apart.
		params.append("<tipoTela label=\"Tipo de Tela:\" value=\"").append("ImportacaoLoteECD").append("\" />");
		params.append("<userId label=\"Código do Usuário:\" value=\"").append(getUserId()).append("\" />");
		// nomeUsu and descEmp are attribute-escaped, with null shown as the text null; userId,
		// codEmp, versaoLayout and tipoEscrituracao are appended unescaped.
		params.append("<nomeUsu label=\"Nome do Usuário:\" value=\"").append(new XMLOutputter().escapeAttributeEntities(String.valueOf(getNomeUsu()))).append("\" />");		
		params.append("<codEmp label=\"Código da Empresa:\" value=\"").append(getCodEmpresa()).append("\" />");
		params.append("<descEmp label=\"Descrição da Empresa:\" value=\"").append(new XMLOutputter().escapeAttributeEntities(String.valueOf(getDescEmpresa()))).append("\" />");
		params.append("<datIni label=\"Data Inicial:\" value=\"").append(getDtInicial()!=null ? formato.format(getDtInicial()) : "").append("\" />");
		params.append("<datFim label=\"Data Fim:\" value=\"").append(getDtFinal()!=null ? formato.format(getDtFinal()) : "").append("\" />");
		params.append("<versaoLayout label=\"Versão do Layout:\" value=\"").append(StringUtils.getNullAsEmpty(versaoLayout)).append("\" />");
		params.append("<tipoEscrituracao label=\"Tipo da Escrituração:\" value=\"").append(StringUtils.getNullAsEmpty(tipoEscrituracao)).append("\" />");
		// With both period dates unset, inicioPeriodo and fimPeriodo are written with empty
		// values; a set date is formatted with the fixed dd/MM/yyyy pattern rather than the
		// inherited formato.
		params.append("<inicioPeriodo label=\"Data de Início do Período:\" value=\"").append(getDtInicialPeriodo()!=null ? StringUtils.formatTimestamp(getDtInicialPeriodo(),"dd/MM/yyyy") : "").append("\" />");
		params.append("<fimPeriodo label=\"Data de Fim do Período:\" value=\"").append(getDtFinalPeriodo()!=null ? StringUtils.formatTimestamp(getDtFinalPeriodo(),"dd/MM/yyyy") : "").append("\" />");
		
		params.append("</parametros>");
		params.append("</conf>");
		return params.toString();
	}
	
}
