// Stand-in for the ERP host's SQLUtils: builds "COL IN (v1, v2, ...)" from a list of values.
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.Collection;

public class SQLUtils {

	/** Numbers go as literals, other values as quoted text; an empty list matches nothing. */
	public static String buildINClauseByValues(String column, Collection<?> values) {
		StringBuilder sb = new StringBuilder(" ").append(column).append(" IN (");
		if (values.isEmpty()) {
			sb.append("NULL");
		}
		String sep = "";
		for (Object v : values) {
			sb.append(sep);
			if (v instanceof BigDecimal) {
				sb.append(((BigDecimal) v).toPlainString());
			} else if (v instanceof Number) {
				sb.append(v);
			} else {
				sb.append('\'').append(String.valueOf(v).replace("'", "''")).append('\'');
			}
			sep = ", ";
		}
		return sb.append(") ").toString();
	}
}
