package br.com.meldaria.mgecontab.model.ecd;

import java.math.BigDecimal;

/**
 * Plain holder for a quantidade tied to a formaEscrituracao, bloco and registro. It does not
 * implement Comparable, so sorting needs an external Comparator. Every field starts null.
 */
public class TotalizadorBean {

	private String formaEscrituracao;

	private String bloco;

	private String registro;

	/**
	 * A BigDecimal that is null until set, so code that sums these values must check for null
	 * first.
	 */
	private BigDecimal quantidade;

	public String getFormaEscrituracao() {
		return formaEscrituracao;
	}

	public void setFormaEscrituracao(String formaEscrituracao) {
		this.formaEscrituracao = formaEscrituracao;
	}

	public String getBloco() {
		return bloco;
	}

	public void setBloco(String bloco) {
		this.bloco = bloco;
	}

	public String getRegistro() {
		return registro;
	}

	public void setRegistro(String registro) {
		this.registro = registro;
	}

	public BigDecimal getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = quantidade;
	}

}
