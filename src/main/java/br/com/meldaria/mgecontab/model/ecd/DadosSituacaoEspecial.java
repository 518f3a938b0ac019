/*
 * Plain holder pairing a movement timestamp with a code string; it has no logic, and both fields
 * start null.
 */
package br.com.meldaria.mgecontab.model.ecd;

import java.sql.Timestamp;

public class DadosSituacaoEspecial {

	private Timestamp dtMov;

	private String codIse;

	public Timestamp getDtMov() {
		return dtMov;
	}

	public void setDtMov(Timestamp dtMov) {
		this.dtMov = dtMov;
	}

	public String getCodIse() {
		return codIse;
	}

	public void setCodIse(String codIse) {
		this.codIse = codIse;
	}

}
