/*
 * Holds one configured ECF entry: block, register, code and type, with a SQL command, a file name,
 * a value, a zero-value flag, a date range and a period string. It is ordered by comparing block,
 * start date, end date, register and code, in that order. At each key a null sorts before a
 * non-null value and two nulls move on to the next key. The register is compared as a number, not
 * as text.
 */
package br.com.meldaria.mgecontab.model.ecf;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class QueMRegECFBean implements Comparable<QueMRegECFBean>{

    private String bloco;
    private String registro;
    private String codigo;
    private String tipo;
    /**
     * The getter and setter for this field are named `CmdSql`, with different capitalisation from
     * the field.
     */
    private String cmdsql;
    private String arquivoskw;
    private BigDecimal valor;
    private String permvlrzerado;
    private Timestamp dtinicial;
    private Timestamp dtfinal;
    private String perapur;
    
    public String getBloco()
    {
        return bloco;
    }
    public void setBloco( String bloco )
    {
        this.bloco = bloco;
    }
    public String getRegistro()
    {
        return registro;
    }
    public void setRegistro( String registro )
    {
        this.registro = registro;
    }
    public String getCodigo()
    {
        return codigo;
    }
    public void setCodigo( String codigo )
    {
        this.codigo = codigo;
    }
    public String getTipo()
    {
        return tipo;
    }
    public void setTipo( String tipo )
    {
        this.tipo = tipo;
    }
    public String getCmdSql()
    {
        return cmdsql;
    }
    public void setCmdSql( String cmdSql )
    {
        this.cmdsql = cmdSql;
    }
    public String getArquivoSkw()
    {
        return arquivoskw;
    }
    public void setArquivoSkw( String arquivoskw )
    {
        this.arquivoskw = arquivoskw;
    }
    public BigDecimal getValor()
    {
        return valor;
    }
    public void setValor( BigDecimal valor )
    {
        this.valor = valor;
    }
    public String getPermVlrZerado()
    {
        return permvlrzerado;
    }
    public void setPermVlrZerado( String permiteVlrZerado )
    {
        this.permvlrzerado = permiteVlrZerado;
    }
    
    public Timestamp getDtInicial()
    {
        return dtinicial;
    }

    public void setDtInicial( Timestamp dtInicial )
    {
        this.dtinicial = dtInicial;
    }

    public Timestamp getDtFinal()
    {
        return dtfinal;
    }

    public void setDtFinal( Timestamp dtFinal )
    {
        this.dtfinal = dtFinal;
    }

    public String getPerApur()
    {
        return perapur;
    }

    public void setPerApur( String perApur )
    {
        this.perapur = perApur;
    }

    @Override
    public int compareTo( QueMRegECFBean o )
    {
         // Holds the result of the key being compared; the first key that differs decides the
         // order.
         int result = 0;
        if( this.bloco!=null ){
            // A null block on the other side sorts it first, so this entry is greater; when both
            // are null the comparison moves on to the dates.
            if( o.bloco==null )
                return 1;
            
            // Plain `String.compareTo`, so block codes order by character values: "A" before "B",
            // and any uppercase letter before any lowercase one.
            result = this.bloco.compareTo(o.bloco);
            
            if( result!=0 )
                return result;
            
        }else if( o.bloco!=null ){
            return -1;
        }
        
        if( this.dtinicial!=null ){
            if( o.dtinicial==null )
                return 1;
            
            // `Timestamp.compareTo` also weighs nanoseconds, so two entries one nanosecond apart
            // do not tie here.
            result = this.dtinicial.compareTo( o.dtinicial );
            
            if( result!=0 )
                return result;
        }else if( o.dtinicial!=null ){
            return -1;
        }
        
        if( this.dtfinal!=null ){
            if( o.dtfinal==null )
                return 1;
            
            result = this.dtfinal.compareTo( o.dtfinal );
            
            if( result!=0 )
                return result;
        }else if( o.dtfinal!=null ){
            return -1;
        }
        
        if( this.registro!=null ){
            if( o.registro==null )
                return 1;
            
            // Parsing makes "9" sort before "10", which text comparison would reverse. A register
            // that is not an integer makes `parseInt` throw `NumberFormatException` out of
            // `compareTo`, and so out of any sort using it.
            result = Integer.compare( Integer.parseInt( this.registro ), Integer.parseInt( o.registro ) );
            
            if( result!=0 )
                return result;
        }else if( o.registro!=null ){
            return -1;
        }
        
        if( this.codigo!=null ){
            // Code is the last key, so its comparison is returned directly with no further
            // tie-break.
            if( o.codigo!=null )
                return this.codigo.compareTo( o.codigo );
            
            return 1;
        }else if( o.codigo!=null ){
            return -1;
        }
        
        
        // Reached only when all five keys are equal or both null. Type, SQL, value and the other
        // fields are ignored, so entries that differ only in those compare as 0.
        return 0;
    }
}
