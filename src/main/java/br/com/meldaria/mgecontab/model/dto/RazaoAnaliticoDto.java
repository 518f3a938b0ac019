/*
 * Carries one line of data from the code that fills it to the code that reads it. It has no logic
 * of its own, only a private field with a getter and a setter for each value. Every field starts
 * as null until it is set.
 */
package br.com.meldaria.mgecontab.model.dto;

import java.math.BigDecimal;
import java.util.Date;

public class RazaoAnaliticoDto {

	private String nomeEmpresa;

	/**
	 * A java.util.Date, so it holds a time of day as well as the date.
	 */
	private Date dataLancamento;

	/**
	 * The account is held twice: as an Integer code here and as text in contaCompleta, and nothing
	 * keeps the two in step.
	 */
	private Integer contaReduzida;

	private String contaCompleta;

	private String descricaoConta;

	private Integer lote;

	private Integer numeroLancamento;

	/**
	 * A Long, while the lot and entry numbers are Integers.
	 */
	private Long numeroDocumento;

	private String historico;

	private Integer tipoSimbolo;

	/**
	 * Credit and debit are separate BigDecimal fields; nothing here forces either one to be zero
	 * or null when the other is set.
	 */
	private BigDecimal valorCredito;

	private BigDecimal valorDebito;

	public String getNomeEmpresa() {
		return nomeEmpresa;
	}

	public void setNomeEmpresa(String nomeEmpresa) {
		this.nomeEmpresa = nomeEmpresa;
	}

	public Date getDataLancamento() {
		return dataLancamento;
	}

	public void setDataLancamento(Date dataLancamento) {
		this.dataLancamento = dataLancamento;
	}

	public Integer getContaReduzida() {
		return contaReduzida;
	}

	public void setContaReduzida(Integer contaReduzida) {
		this.contaReduzida = contaReduzida;
	}

	public String getContaCompleta() {
		return contaCompleta;
	}

	public void setContaCompleta(String contaCompleta) {
		this.contaCompleta = contaCompleta;
	}

	public String getDescricaoConta() {
		return descricaoConta;
	}

	public void setDescricaoConta(String descricaoConta) {
		this.descricaoConta = descricaoConta;
	}

	public Integer getLote() {
		return lote;
	}

	public void setLote(Integer lote) {
		this.lote = lote;
	}

	public Integer getNumeroLancamento() {
		return numeroLancamento;
	}

	public void setNumeroLancamento(Integer numeroLancamento) {
		this.numeroLancamento = numeroLancamento;
	}

	public Long getNumeroDocumento() {
		return numeroDocumento;
	}

	public void setNumeroDocumento(Long numeroDocumento) {
		this.numeroDocumento = numeroDocumento;
	}

	public String getHistorico() {
		return historico;
	}

	public void setHistorico(String historico) {
		this.historico = historico;
	}

	public Integer getTipoSimbolo() {
		return tipoSimbolo;
	}

	public void setTipoSimbolo(Integer tipoSimbolo) {
		this.tipoSimbolo = tipoSimbolo;
	}

	public BigDecimal getValorCredito() {
		return valorCredito;
	}

	public void setValorCredito(BigDecimal valorCredito) {
		this.valorCredito = valorCredito;
	}

	public BigDecimal getValorDebito() {
		return valorDebito;
	}

	public void setValorDebito(BigDecimal valorDebito) {
		this.valorDebito = valorDebito;
	}

}
