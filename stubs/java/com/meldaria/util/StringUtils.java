// Stand-in for the ERP host's StringUtils: null-safe text helpers (padding, cutting, joining, replacing).
package com.meldaria.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

	/** Null, blank text, or an array with no non-blank element. */
	public static boolean isEmpty(Object value) {
		if (value instanceof Object[]) {
			for (Object o : (Object[]) value) {
				if (!isEmpty(o)) {
					return false;
				}
			}
			return true;
		}
		return value == null || value.toString().trim().length() == 0;
	}

	public static boolean isNotEmpty(Object value) {
		return !isEmpty(value);
	}

	public static String getNullAsEmpty(Object value) {
		return value == null ? "" : value.toString();
	}

	/** Blank text gives null; other text is returned as it is. */
	public static String getEmptyAsNull(String value) {
		return isEmpty(value) ? null : value;
	}

	public static String trim(String value) {
		return value == null ? null : value.trim();
	}

	/** Blank gives null; "01" gives 1. */
	public static BigDecimal convertToBigDecimal(String value) {
		return isEmpty(value) ? null : new BigDecimal(value.trim());
	}

	/** Left-pads to size; a longer text is kept whole. Null pads from "". */
	public static String padl(Object value, int size, char pad) {
		String s = value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < size; i++) {
			sb.append(pad);
		}
		return sb.append(s).toString();
	}

	/** Right-pads to size; a longer text is kept whole. */
	public static String padr(String value, int size, char pad) {
		StringBuilder sb = new StringBuilder(value == null ? "" : value);
		while (sb.length() < size) {
			sb.append(pad);
		}
		return sb.toString();
	}

	/** The text of value in len digits, zero-padded on the left. */
	public static String stringZero(int value, int len) {
		return padl(Integer.toString(value), len, '0');
	}

	public static String left(String value, int len) {
		return value == null || value.length() <= len ? value : value.substring(0, len);
	}

	public static String right(String value, int len) {
		return value == null || value.length() <= len ? value : value.substring(value.length() - len);
	}

	/** Substring from a 1-based start with at most len chars; "" when the text is shorter. */
	public static String copy(String value, int start, int len) {
		if (value == null || start > value.length()) {
			return "";
		}
		int ini = Math.max(start - 1, 0);
		return value.substring(ini, Math.min(ini + len, value.length()));
	}

	/** Joins the elements with sep; null elements give "". */
	public static String joinArray(Object[] values, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(getNullAsEmpty(values[i]));
		}
		return sb.toString();
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	public static String formatTimestamp(Date value, String pattern) {
		return value == null ? "" : new SimpleDateFormat(pattern).format(value);
	}

	/** Replaces in buf, in place, the first occurrence of from by to. */
	public static void replaceString(String from, String to, StringBuffer buf) {
		replaceString(from, to, buf, false);
	}

	/** Replaces in buf, in place, every occurrence (all = true) or the first one of from by to. */
	public static void replaceString(String from, String to, StringBuffer buf, boolean all) {
		int idx = buf.indexOf(from);
		while (idx >= 0) {
			buf.replace(idx, idx + from.length(), to);
			idx = all ? buf.indexOf(from, idx + to.length()) : -1;
		}
	}
}
