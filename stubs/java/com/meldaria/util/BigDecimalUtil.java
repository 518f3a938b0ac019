// Stand-in for the ERP host's BigDecimalUtil: null-safe BigDecimal helpers and pt-BR money text.
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class BigDecimalUtil {

	public static final BigDecimal CEM_VALUE = new BigDecimal(100);

	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/** Null or zero: no code was given. */
	public static boolean isEmpty(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	/** Throws NumberFormatException for "" or text that is not a number. */
	public static BigDecimal valueOf(String value) {
		return new BigDecimal(value.trim());
	}

	public static BigDecimal valueOf(long value) {
		return BigDecimal.valueOf(value);
	}

	public static BigDecimal valueOf(double value) {
		return BigDecimal.valueOf(value);
	}

	public static BigDecimal getRounded(BigDecimal value, int scale) {
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	public static BigDecimal getRounded(double value, int scale) {
		return getRounded(BigDecimal.valueOf(value), scale);
	}

	/** pt-BR text with the given decimals: 1234.5 gives "1.234,50" for 2 decimals. */
	public static String formatCurrency(BigDecimal value, int decimals) {
		DecimalFormat df = new DecimalFormat(decimals > 0 ? "#,##0." + "0".repeat(decimals) : "#,##0", new DecimalFormatSymbols(new Locale("pt", "BR")));
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(value);
	}

	public static String toCurrency(BigDecimal value) {
		return formatCurrency(value, 2);
	}
}
