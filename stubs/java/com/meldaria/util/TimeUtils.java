// Stand-in for the ERP host's TimeUtils: calendar arithmetic, period bounds and date texts.
package com.meldaria.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	/** MES: first/last day of the month at 00:00:00.000. DIA: 00:00:00.000 / 23:59:59.999 of the day. */
	public enum TipoPeriodo {
		DIA, MES
	}

	private static final String[] DIAS = { "Domingo", "Segunda-feira", "Terça-feira", "Quarta-feira", "Quinta-feira", "Sexta-feira", "Sábado" };
	private static final String[] MESES = { "Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro" };

	private static Calendar cal(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	private static Calendar dayStart(long time) {
		Calendar c = cal(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public static Timestamp getInicioPeriodo(Date ts, TipoPeriodo tipo) {
		if (ts == null) {
			return null;
		}
		return new Timestamp(tipo == TipoPeriodo.MES ? getMonthStart(ts.getTime()) : getDayStart(ts.getTime()));
	}

	public static Timestamp getFinalPeriodo(Date ts, TipoPeriodo tipo) {
		if (ts == null) {
			return null;
		}
		return new Timestamp(tipo == TipoPeriodo.MES ? getMonthEnd(ts.getTime()) : getDayEnd(ts.getTime()));
	}

	public static long getDayStart(long time) {
		return dayStart(time).getTimeInMillis();
	}

	public static long getDayEnd(long time) {
		Calendar c = dayStart(time);
		c.add(Calendar.DATE, 1);
		return c.getTimeInMillis() - 1;
	}

	/** First day of the month at 00:00:00.000. */
	public static long getMonthStart(long time) {
		Calendar c = dayStart(time);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	/** Last day of the month at 00:00:00.000. */
	public static long getMonthEnd(long time) {
		Calendar c = dayStart(time);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTimeInMillis();
	}

	public static boolean isFirstDayOfMonth(long time) {
		return cal(time).get(Calendar.DAY_OF_MONTH) == 1;
	}

	public static boolean isLastDayOfMonth(long time) {
		Calendar c = cal(time);
		return c.get(Calendar.DAY_OF_MONTH) == c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** Compares the dates only, ignoring the time; null sorts before any date. */
	public static int compareOnlyDates(Date a, Date b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		return Long.compare(getDayStart(a.getTime()), getDayStart(b.getTime()));
	}

	/** Adds amount to a java.util.Calendar field. */
	public static long add(long time, int amount, int calendarField) {
		Calendar c = cal(time);
		c.add(calendarField, amount);
		return c.getTimeInMillis();
	}

	/** Sets a java.util.Calendar field. */
	public static long set(long time, int value, int calendarField) {
		Calendar c = cal(time);
		c.set(calendarField, value);
		return c.getTimeInMillis();
	}

	/** The largest value the field can take for this date (e.g. 29 for DAY_OF_MONTH in Feb 2024). */
	public static int getMaximum(Date date, int calendarField) {
		return cal(date.getTime()).getActualMaximum(calendarField);
	}

	/** A java.util.Calendar field of the date (MONTH is 0-based). */
	public static int getValueFieldTimestamp(Date date, int calendarField) {
		return cal(date.getTime()).get(calendarField);
	}

	public static int getDayOfMonth(Date date) {
		return getValueFieldTimestamp(date, Calendar.DAY_OF_MONTH);
	}

	/** Date at 00:00 from day, 0-based month and year; throws IllegalArgumentException for a date that does not exist. */
	public static Timestamp buildData(int day, int month, int year) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.setLenient(false);
		c.set(year, month, day);
		return new Timestamp(c.getTimeInMillis());
	}

	/** Months from a to b: 0 in the same month. */
	public static int getDifferenceInMonths(Date a, Date b) {
		Calendar ca = cal(a.getTime());
		Calendar cb = cal(b.getTime());
		return (cb.get(Calendar.YEAR) - ca.get(Calendar.YEAR)) * 12 + cb.get(Calendar.MONTH) - ca.get(Calendar.MONTH);
	}

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static String getNow(String pattern) {
		return new SimpleDateFormat(pattern).format(getNow());
	}

	public static String formataDDMMYYYY(Date date) {
		return date == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(date);
	}

	/** Name of a Calendar.DAY_OF_WEEK (1 = Domingo). */
	public static String getDayOfWeek(int day) {
		return DIAS[day - 1];
	}

	/** Name of a 0-based Calendar.MONTH. */
	public static String getMonthOfYear(int month) {
		return MESES[month];
	}

	/** Elapsed milliseconds as HH:mm:ss (hours may pass 24). */
	public static String milisegundos2HHmmss(long millis) {
		long s = millis / 1000;
		return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}
}
