/*
 * Holds the values read for one imported entry as mutable fields, each exposed only through a
 * plain getter and setter with no checks, conversion or defaults.
 */
package br.com.meldaria.mgecontab.model.importacao;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Classe responsável por guardar dados genericos do arquivo que estam sendo importados
 *
 */
public class DadosImportacaoBean {
		/**
		 * All fields start as null and setters store whatever they receive, null included, so code
		 * reading this bean must handle absent values itself.
		 */
		private BigDecimal numLote;
		private BigDecimal numLan;
		/**
		 * codCon, conPar, comHis and tipLan are text; the numeric values use BigDecimal, which
		 * keeps their exact decimal digits.
		 */
		private String codCon;
		private String conPar;
		private BigDecimal mesMov;
		private BigDecimal diaMov;
		private BigDecimal cenCus;
		private BigDecimal vlrLan;
		private BigDecimal codHis;
		private String comHis;
		private String tipLan;
		/**
		 * datVct is the only date field, and as a java.sql.Timestamp it carries a time of day as
		 * well as a date.
		 */
		private Timestamp datVct;
		
		public BigDecimal getNumLote(){
			return numLote;
		}
		public void setNumLote(BigDecimal numLote){
			this.numLote=numLote; 
		}
		
		public BigDecimal getNumLan(){
			return numLan;
		}
		
		public void setNumLan(BigDecimal numLan){
			this.numLan=numLan; 
		}
		public String getCodCon(){
			return codCon;
		}
		public void setCodCon(String codCon){
			this.codCon=codCon; 
		}
		public String getConPar(){
			return conPar;
		}
		public void setConPar(String conPar){
			this.conPar=conPar; 
		}
		public BigDecimal getMesMov(){
			return mesMov;
		}
		public void setMesMov(BigDecimal mesMov){
			this.mesMov=mesMov; 
		}
		public BigDecimal getDiaMov(){
			return diaMov;
		}
		public void setDiaMov(BigDecimal diaMov){
			this.diaMov=diaMov; 
		}
		
		public BigDecimal getCenCus(){
			return cenCus;
		}
		public void setCenCus(BigDecimal cenCus){
			this.cenCus=cenCus; 
		}
		public BigDecimal getVlrLan(){
			return vlrLan;
		}
		public void setVlrLan(BigDecimal vlrLan){
			this.vlrLan=vlrLan; 
		}
		public BigDecimal getCodHis(){
			return codHis;
		}
		public void setCodHis(BigDecimal codHis){
			this.codHis=codHis; 
		}
		public String getComHis(){
			return comHis;
		}
		public void setComHis(String comHis){
			this.comHis=comHis; 
		}
		public String getTipLan(){
			return tipLan;
		}
		public void setTipLan(String tipLan){
			this.tipLan=tipLan; 
		}
		public Timestamp getDatVct(){
			return datVct;
		}
		public void setDatVct(Timestamp datVct){
			this.datVct=datVct; 
		}
}
