/*
 * A mutable bean with three String values, registro, codEntRef and codInscr, each read and written
 * through its own getter and setter and null until set.
 */
package br.com.meldaria.mgecontab.model.ecd;

public class QueMReg0007Bean {

	private String registro;

	private String codEntRef;

	private String codInscr;

	public String getRegistro() {
		return registro;
	}

	public void setRegistro(String registro) {
		this.registro = registro;
	}

	public String getCodEntRef() {
		return codEntRef;
	}

	public void setCodEntRef(String codEntRef) {
		this.codEntRef = codEntRef;
	}

	public String getCodInscr() {
		return codInscr;
	}

	public void setCodInscr(String codInscr) {
		this.codInscr = codInscr;
	}

}
