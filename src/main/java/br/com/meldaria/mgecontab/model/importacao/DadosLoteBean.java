/*
 * Holds a lot's number, reference timestamp, total and last entry number, each through a plain
 * getter and setter. It makes no checks, so a caller may set any combination of values, nulls
 * included, and must fill every field itself.
 */
package br.com.meldaria.mgecontab.model.importacao;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DadosLoteBean {

	private BigDecimal numLote;

	private Timestamp referencia;

	private BigDecimal totalLote;

	private BigDecimal ultLancamento;

	public BigDecimal getNumLote() {
		return numLote;
	}

	public void setNumLote(BigDecimal numLote) {
		this.numLote = numLote;
	}

	public Timestamp getReferencia() {
		return referencia;
	}

	public void setReferencia(Timestamp referencia) {
		this.referencia = referencia;
	}

	public BigDecimal getTotalLote() {
		return totalLote;
	}

	public void setTotalLote(BigDecimal totalLote) {
		this.totalLote = totalLote;
	}

	public BigDecimal getUltLancamento() {
		return ultLancamento;
	}

	public void setUltLancamento(BigDecimal ultLancamento) {
		this.ultLancamento = ultLancamento;
	}

}
