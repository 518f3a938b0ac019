// Stand-in for the ERP host's ComercialUtils: per-level divisors of a hierarchical code.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.util.BuilderHierarqUtil;

public class ComercialUtils {

	/**
	 * Fills div[i] with 10^(digits of levels i..last), so code / div[i] * div[i] keeps levels
	 * 0..i-1: mask "9.99.99" gives {100000, 10000, 100, 1, 1}. Slots past the last level get 1.
	 */
	public static void divisoresGrau(String mascara, long[] div) {
		int[] levels = BuilderHierarqUtil.buildMascara(mascara);
		for (int i = 0; i < div.length; i++) {
			long d = 1;
			for (int j = i; j < levels.length; j++) {
				for (int k = 0; k < levels[j]; k++) {
					d *= 10;
				}
			}
			div[i] = d;
		}
	}
}
