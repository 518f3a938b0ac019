/*
 * Carries the options of a batch-entry import on top of the process data inherited from
 * DefaultProcessInfo: tipoArquivo, delimitador, referencia, numLote, codUsuario, the upload and
 * error files, and two flags. ImportacaoDeLoteProcess hands it unchanged to
 * ImportacaoDeLoteService. getParams renders the screen and selected options as an XML conf
 * document of labelled parametros elements.
 */
package br.com.meldaria.mgecontab.model.importacao;

import br.com.meldaria.modelcore.util.DefaultProcessInfo;

import org.jdom.output.XMLOutputter;

import java.io.File;
import java.math.BigDecimal;

public class ImportacaoDeLoteBean extends DefaultProcessInfo {
	private String tipoArquivo;
	private boolean lancamentoNormal;
	private boolean addLancamentoEmLotesExistentes;
	private BigDecimal referencia;
	private BigDecimal numLote;
	private String delimitador;
	private BigDecimal codUsuario;
	/**
	 * The two File fields are only stored here; nothing in this class reads or creates the files.
	 */
	private File fileUpload;
	private File fileError;
	
	public String getTipoArquivo() {
		return tipoArquivo;
	}
	public void setTipoArquivo(String tipoArquivo) {
		this.tipoArquivo = tipoArquivo;
	}
	public boolean isLancamentoNormal() {
		return lancamentoNormal;
	}
	public void setLancamentoNormal(boolean lancamentoNormal) {
		this.lancamentoNormal = lancamentoNormal;
	}
	public boolean isAddLancamentoEmLotesExistentes() {
		return addLancamentoEmLotesExistentes;
	}
	public void setAddLancamentoEmLotesExistentes(
			boolean addLancamentoEmLotesExistentes) {
		this.addLancamentoEmLotesExistentes = addLancamentoEmLotesExistentes;
	}
	public BigDecimal getReferencia() {
		return referencia;
	}
	public void setReferencia(BigDecimal referencia) {
		this.referencia = referencia;
	}
	public BigDecimal getNumLote() {
		return numLote;
	}
	public void setNumLote(BigDecimal numLote) {
		this.numLote = numLote;
	}
	public void setDelimitador(String delimitador) {
		this.delimitador = delimitador;
	}
	public String getDelimitador() {
		return delimitador;
	}
	public BigDecimal getCodUsuario() {
		return codUsuario;
	}
	public void setCodUsuario(BigDecimal codUsuario) {
		this.codUsuario = codUsuario;
	}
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
	/**
	 * Inherited dates go through the inherited formato, referencia (the year) is written as is;
	 * all are written empty when null. tipoArquivo is appended directly, so a null value prints
	 * as the text null. Booleans print as true or false.
	 */
	@Override
	public String getParams() {
		// Output is one string of empty-bodied elements, each carrying a label attribute and a
		// value attribute, all inside conf and parametros.
		StringBuffer params = new StringBuffer();
		params.append("<conf>");
		params.append("<parametros>");
		params.append("<tipoTela label=\"Tipo de Tela:\" value=\"").append("ImportacaoLote").append("\" />");
		// userId and codEmp are appended without escaping. nomeUsu and descEmp pass through
		// escapeAttributeEntities, so a quote, ampersand or angle bracket in them cannot end the
		// attribute early.
		params.append("<userId label=\"Código do Usuário:\" value=\"").append(getUserId()).append("\" />");
		// String.valueOf turns a null name into the text null before escaping, so a missing name
		// prints as null rather than failing.
		params.append("<nomeUsu label=\"Nome do Usuário:\" value=\"").append(new XMLOutputter().escapeAttributeEntities(String.valueOf(getNomeUsu()))).append("\" />");		
		params.append("<codEmp label=\"Código da Empresa:\" value=\"").append(getCodEmpresa()).append("\" />");
		params.append("<descEmp label=\"Descrição da Empresa:\" value=\"").append(new XMLOutputter().escapeAttributeEntities(String.valueOf(getDescEmpresa()))).append("\" />");
		params.append("<datIni label=\"Data Inicial:\" value=\"").append(getDtInicial()!=null ? formato.format(getDtInicial()) : "").append("\" />");
		params.append("<datFim label=\"Data Fim:\" value=\"").append(getDtFinal()!=null ? formato.format(getDtFinal()) : "").append("\" />");
		params.append("<tipoArquivo label=\"Tipo de Arquivo:\" value=\"").append(tipoArquivo).append("\" />");
		params.append("<lancamentoNormal label=\"Lançamento Normal:\" value=\"").append(lancamentoNormal).append("\" />");
		params.append("<addLancamentoEmLotesExistentes label=\"Adiciona Lançamentos em Lotes Existentes:\" value=\"").append(addLancamentoEmLotesExistentes).append("\" />");
		params.append("<referencia label=\"Referência:\" value=\"").append(referencia!=null ? referencia.toString() : "").append("\" />");
		// numLote has no null guard, so it must be set before getParams is called; for example
		// numLote 12 with referencia null ends the list with a referencia value of empty text and
		// a numLote value of 12.
		params.append("<numLote label=\"Número do Lote:\" value=\"").append(numLote.toString()).append("\" />");
		
		params.append("</parametros>");
		params.append("</conf>");
		return params.toString();
	}
}
