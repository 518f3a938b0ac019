/*
 * Maps a table name to one of a fixed set of constants, each carrying an integer group code. Pairs
 * of constants share a code (L100_A and L300_A are both 1, P100 and P150 both 2), while DEFAULT
 * carries -1.
 */
package br.com.meldaria.mgecontab.model.helper;

public enum TipoTabelaRefencial {
	L100_A(1),
	L300_A(1),
	P100(2),
	P150(2),
	L100_B(3),
	L300_B(3),
	L100_C(4),
	L300_C(4),
	U100_A(5),
	U150_A(5),
	U100_B(6),
	U150_B(6),
	U100_C(7),
	U150_C(7),
	U100_D(8),
	U150_D(8),
	U100_E(9),
	U150_E(9),
	DEFAULT(-1);

	/**
	 * Group code returned by getTipo; the constructor sets it once, and it is the same for both
	 * members of a pair.
	 */
	private int tipo;

	TipoTabelaRefencial(int tipo) {
		this.tipo = tipo;
	}

	public int getTipo() {
		return this.tipo;
	}

	/**
	 * Compares nomeTab case-sensitively with each constant's name in turn and falls back to
	 * DEFAULT, so U150_C gives a constant whose getTipo is 7 and l100_a gives DEFAULT with -1;
	 * nomeTab must not be null.
	 */
	public static TipoTabelaRefencial getTabela(String nomeTab) throws Exception {

		TipoTabelaRefencial result = null;

		if (nomeTab.equals(L100_A.toString())) {
			result = L100_A; 
		} else if (nomeTab.equals(L300_A.toString())) {
			result = L300_A;
		} else if (nomeTab.equals(P100.toString())) {
			result = P100;
		} else if (nomeTab.equals(P150.toString())) {
			result = P150;
		} else if (nomeTab.equals(L100_B.toString())) {
			result = L100_B;
		} else if (nomeTab.equals(L300_B.toString())) {

			result = L300_B;
		}else if (nomeTab.equals(L100_C.toString())) {
			result = L100_C;
		} else if (nomeTab.equals(L300_C.toString())) {
			result = L300_C;
		}else if (nomeTab.equals(U100_A.toString())) {
			result = U100_A;
		} else if (nomeTab.equals(U150_A.toString())) {
			result = U150_A;
		}else if (nomeTab.equals(U100_B.toString())) {
			result = U100_B;
		}else if (nomeTab.equals(U150_B.toString())) {
			result = U150_B;
		}else if (nomeTab.equals(U100_C.toString())) {
			result = U100_C;
		} else if (nomeTab.equals(U150_C.toString())) {
			result = U150_C;
		} else if (nomeTab.equals(U100_D.toString())) {
			result = U100_D;
		} else if (nomeTab.equals(U150_D.toString())) {
			result = U150_D;
		} else if (nomeTab.equals(U100_E.toString())) {
			result = U100_E;
		} else if (nomeTab.equals(U150_E.toString())) {
			result = U150_E;
		} else {
			result = DEFAULT;
		}

		return result;
	}
}
