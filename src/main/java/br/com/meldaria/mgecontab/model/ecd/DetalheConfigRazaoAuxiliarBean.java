/*
 * Mutable settings holder for one configured field, with two running BigDecimal amounts.
 * valorTotal and valorCorrente start at zero instead of null, so callers can add to them without a
 * null check. The other fields start null.
 */
package br.com.meldaria.mgecontab.model.ecd;

import java.math.BigDecimal;

public class DetalheConfigRazaoAuxiliarBean {

	private BigDecimal sequencia;

	private BigDecimal qtdCasaDec;

	private String totalizacao;

	/**
	 * A Boolean object rather than a boolean, so isPartQuebra returns null until the setter runs.
	 * A caller that unboxes it must make sure it was set first.
	 */
	private Boolean partQuebra;

	/**
	 * BigDecimal is immutable, so accumulating means computing a new value and passing it to
	 * setValorTotal; the object itself is never changed in place.
	 */
	private BigDecimal valorTotal = BigDecimal.ZERO;
	
	private BigDecimal valorCorrente = BigDecimal.ZERO;

	private String valorDefault;

	private String tipoCampo;

	public BigDecimal getSequencia() {
		return sequencia;
	}

	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}

	public BigDecimal getQtdCasaDec() {
		return qtdCasaDec;
	}

	public void setQtdCasaDec(BigDecimal qtdCasaDec) {
		this.qtdCasaDec = qtdCasaDec;
	}

	public String getTotalizacao() {
		return totalizacao;
	}

	public void setTotalizacao(String totalizacao) {
		this.totalizacao = totalizacao;
	}

	public Boolean isPartQuebra() {
		return partQuebra;
	}

	public void setPartQuebra(Boolean partQuebra) {
		this.partQuebra = partQuebra;
	}

	public BigDecimal getValorTotal() {
		return valorTotal;
	}

	public void setValorTotal(BigDecimal valor) {
		this.valorTotal = valor;
	}

	public BigDecimal getValorCorrente() {
		return valorCorrente;
	}

	public void setValorCorrente(BigDecimal valorCorrente) {
		this.valorCorrente = valorCorrente;
	}

	public String getValorDefault() {
		return valorDefault;
	}

	public void setValorDefault(String valorDefault) {
		this.valorDefault = valorDefault;
	}

	public String getTipoCampo() {
		return tipoCampo;
	}

	public void setTipoCampo(String tipoCampo) {
		this.tipoCampo = tipoCampo;
	}

}
