// Stand-in for the ERP host's DefaultProcessInfo: what a background process shows about itself
// (company, period, user, start, type, progress and result messages, parameters as XML).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DefaultProcessInfo {

	protected DateFormat formato = new SimpleDateFormat("dd/MM/yyyy");

	private BigDecimal codEmpresa;
	private String descEmpresa;
	private Timestamp dtInicial;
	private Timestamp dtFinal;
	private BigDecimal userId;
	private String nomeUsu;
	private Timestamp dtProcessamento;
	private String type;
	private volatile String progressMsg;
	private volatile String msgResult;

	public BigDecimal getCodEmpresa() {
		return codEmpresa;
	}

	public void setCodEmpresa(BigDecimal codEmpresa) {
		this.codEmpresa = codEmpresa;
	}

	public String getDescEmpresa() {
		return descEmpresa;
	}

	public void setDescEmpresa(String descEmpresa) {
		this.descEmpresa = descEmpresa;
	}

	public Timestamp getDtInicial() {
		return dtInicial;
	}

	public void setDtInicial(Timestamp dtInicial) {
		this.dtInicial = dtInicial;
	}

	public Timestamp getDtFinal() {
		return dtFinal;
	}

	public void setDtFinal(Timestamp dtFinal) {
		this.dtFinal = dtFinal;
	}

	public BigDecimal getUserId() {
		return userId;
	}

	public void setUserId(BigDecimal userId) {
		this.userId = userId;
	}

	public String getNomeUsu() {
		return nomeUsu;
	}

	public void setNomeUsu(String nomeUsu) {
		this.nomeUsu = nomeUsu;
	}

	public Timestamp getDtProcessamento() {
		return dtProcessamento;
	}

	public void setDtProcessamento(Timestamp dtProcessamento) {
		this.dtProcessamento = dtProcessamento;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProgressMsg() {
		return progressMsg;
	}

	public void setProgressMsg(String progressMsg) {
		this.progressMsg = progressMsg;
	}

	public String getMsgResult() {
		return msgResult;
	}

	public void setMsgResult(String msgResult) {
		this.msgResult = msgResult;
	}

	/** The process parameters as <conf><parametros> XML, stored with the process record. */
	public String getParams() {
		StringBuilder params = new StringBuilder("<conf><parametros>");
		params.append("<tipoTela value=\"").append(type).append("\" />");
		params.append("<userId value=\"").append(userId).append("\" />");
		params.append("<nomeUsu value=\"").append(nomeUsu).append("\" />");
		params.append("<codEmp value=\"").append(codEmpresa).append("\" />");
		params.append("<descEmp value=\"").append(descEmpresa).append("\" />");
		params.append("<datIni value=\"").append(dtInicial != null ? formato.format(dtInicial) : "").append("\" />");
		params.append("<datFim value=\"").append(dtFinal != null ? formato.format(dtFinal) : "").append("\" />");
		return params.append("</parametros></conf>").toString();
	}
}
