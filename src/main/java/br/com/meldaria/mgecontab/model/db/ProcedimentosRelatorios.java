package br.com.meldaria.mgecontab.model.db;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * SQL functions of the reports (aliases in db/relatorios.sql).
 */
public class ProcedimentosRelatorios {

	/** SNK_TRUNC_DATE(date, 'DD'): the date at the start of its day. */
	public static Timestamp snkTruncDate(Timestamp data, String formato) {
		if (data == null) {
			return null;
		}
		if (!"DD".equalsIgnoreCase(formato)) {
			throw new IllegalArgumentException("SNK_TRUNC_DATE: formato não suportado: " + formato);
		}
		Calendar c = Calendar.getInstance();
		c.setTime(data);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new Timestamp(c.getTimeInMillis());
	}
}
