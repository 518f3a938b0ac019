// Stand-in for the ERP host's TXManagerUtil: the transaction manager of the thread. Here a
// transaction is the thread's JDBC connection, so its timeout bounds each statement of it.
package br.com.meldaria.jape.util;

import java.sql.Statement;

import br.com.meldaria.jape.core.JapeDataSource;

public class TXManagerUtil {

	public static class TXManager {
		/** Seconds the thread's transaction may run (H2 session query timeout). */
		public void setTransactionTimeout(int seconds) throws Exception {
			try (Statement st = JapeDataSource.getConnection().createStatement()) {
				st.execute("SET QUERY_TIMEOUT " + Math.min((long) seconds * 1000L, Integer.MAX_VALUE));
			}
		}
	}

	public static TXManager lookup() {
		return new TXManager();
	}
}
