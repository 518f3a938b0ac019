/*
 * Holds a record code, its block code and a BigDecimal quantity, and orders entries by registro
 * and then by registroBloco. quantidade plays no part in the ordering, so two entries with equal
 * codes compare as 0 whatever their counts.
 */
package br.com.meldaria.mgecontab.model.ecd;

import java.math.BigDecimal;

public class QueMReg9900Bean implements Comparable<QueMReg9900Bean> {

	private String registro;

	private String registroBloco;

	private BigDecimal quantidade;

	public String getRegistro() {
		return registro;
	}

	public void setRegistro(String registro) {
		this.registro = registro;
	}

	public String getRegistroBloco() {
		return registroBloco;
	}

	public void setRegistroBloco(String registroBloco) {
		this.registroBloco = registroBloco;
	}

	public BigDecimal getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = quantidade;
	}

	@Override
	public int compareTo(QueMReg9900Bean o) {
		// At each key, null sorts before non-null. For example, a null registro against "X"
		// returns -1. When both registros are equal or both null, registroBloco decides. Two
		// entries with all four keys null return 0.
		int result = 0;
		if (this.registro != null) {
			if (o.registro == null) {
				return 1;
			}
			result = this.registro.compareTo(o.registro);
			if (result != 0) {
				return result;
			}
		} else if (o.registro != null) {
			return -1;
		}
		if (this.registroBloco != null) {
			if (o.registroBloco == null) {
				return 1;
			}
			result = this.registroBloco.compareTo(o.registroBloco);
			if (result != 0) {
				return result;
			}
		} else if (o.registroBloco != null) {
			return -1;
		}
		return result;
	}

}
