// Stand-in for the ERP host's BuilderHierarqUtil: level lengths of a hierarchy mask.
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.List;

public class BuilderHierarqUtil {

	/** "9.9.99" gives {1, 1, 2}: the digit places of each level, levels split by any other char. */
	public static int[] buildMascara(String mascara) {
		List<Integer> levels = new ArrayList<Integer>();
		int len = 0;
		for (char c : mascara.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == '#') {
				len++;
			} else if (len > 0) {
				levels.add(len);
				len = 0;
			}
		}
		if (len > 0) {
			levels.add(len);
		}
		int[] result = new int[levels.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = levels.get(i);
		}
		return result;
	}
}
