/*
 * A mutable bean holding the start and end timestamps of a period and a String perApur, each with
 * a plain getter and setter; nothing checks that dtInicial precedes dtFinal.
 */
package br.com.meldaria.mgecontab.model.ecf;

import java.sql.Timestamp;

public class QueMReg030Bean {

	private Timestamp dtInicial;

	private Timestamp dtFinal;

	private String perApur;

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

	public String getPerApur() {
		return perApur;
	}

	public void setPerApur(String perApur) {
		this.perApur = perApur;
	}

}
