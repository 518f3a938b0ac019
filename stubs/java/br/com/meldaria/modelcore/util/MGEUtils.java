// Stand-in for the ERP host's MGEUtils: renders a hierarchical code through its mask.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;

public class MGEUtils {

	/**
	 * Puts the code's digits, zero-padded on the left to the mask's width, into the levels and
	 * joins them with '.': {1, 2, 2} and "10305" give "1.03.05". With dropZeroLevels, trailing
	 * all-zero levels are left out ("10300" gives "1.03"), keeping at least the first level.
	 * Digits beyond the mask's width stay in the first level.
	 */
	public static String applyMask(int[] mask, String code, boolean dropZeroLevels) {
		int width = 0;
		for (int len : mask) {
			width += len;
		}
		StringBuilder digits = new StringBuilder(code.trim());
		while (digits.length() < width) {
			digits.insert(0, '0');
		}
		String[] levels = new String[mask.length];
		int end = digits.length();
		for (int i = mask.length - 1; i >= 0; i--) {
			int ini = i == 0 ? 0 : end - mask[i];
			levels[i] = digits.substring(ini, end);
			end = ini;
		}
		int last = levels.length - 1;
		while (dropZeroLevels && last > 0 && levels[last].replace("0", "").isEmpty()) {
			last--;
		}
		StringBuilder result = new StringBuilder(levels[0]);
		for (int i = 1; i <= last; i++) {
			result.append('.').append(levels[i]);
		}
		return result.toString();
	}

	/** All levels: {1, 2, 2} and 10300 give "1.03.00". */
	public static String applyMask(int[] mask, BigDecimal code) {
		return applyMask(mask, code.toBigInteger().toString(), false);
	}
}
