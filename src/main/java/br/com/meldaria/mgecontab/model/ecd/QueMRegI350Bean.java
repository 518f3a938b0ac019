/*
 * Plain holder for two Timestamp values and a BigDecimal numLote; it has no logic, and every field
 * starts null until its setter runs.
 */
package br.com.meldaria.mgecontab.model.ecd;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class QueMRegI350Bean {

	private Timestamp data;

	private BigDecimal numLote;

	private Timestamp dtMov;

	public Timestamp getData() {
		return data;
	}

	public void setData(Timestamp data) {
		this.data = data;
	}

	public BigDecimal getNumLote() {
		return numLote;
	}

	public void setNumLote(BigDecimal numLote) {
		this.numLote = numLote;
	}

	public Timestamp getDtMov() {
		return dtMov;
	}

	public void setDtMov(Timestamp dtMov) {
		this.dtMov = dtMov;
	}

}
