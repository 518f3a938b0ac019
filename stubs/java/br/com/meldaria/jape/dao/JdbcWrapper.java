// Stand-in for the ERP host's JdbcWrapper: hands out the thread's connection (dialect 0, Oracle,
// which H2 runs in Oracle mode); sessions are counted loosely and released when the JapeSession ends.
package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import br.com.meldaria.jape.core.JapeDataSource;

public class JdbcWrapper {

	public static final int DIALECT_ORACLE = 0;

	private static final ThreadLocal<List<Statement>> STATEMENTS = ThreadLocal.withInitial(ArrayList::new);

	private int openSessions;

	public void openSession() throws Exception {
		JapeDataSource.getConnection();
		openSessions++;
	}

	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc != null && jdbc.openSessions > 0) {
			jdbc.openSessions--;
		}
	}

	public void closeSession() {
		closeSession(this);
	}

	public Connection getConnection() throws SQLException {
		return JapeDataSource.getConnection();
	}

	public int getDialect() {
		return DIALECT_ORACLE;
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		return track(getConnection().prepareStatement(translate(sql)));
	}

	public PreparedStatement getPreparedStatement(String sql, int type, int concurrency) throws SQLException {
		return track(getConnection().prepareStatement(translate(sql), type, concurrency));
	}

	private static PreparedStatement track(PreparedStatement ps) {
		STATEMENTS.get().add(ps);
		return ps;
	}

	/** The host's portable function names, in the dialect the database speaks. */
	public static String translate(String sql) {
		return sql.replaceAll("(?i)\\bnullValue\\s*\\(", "NVL(").replaceAll("(?i)\\bonlyDate\\s*\\(\\s*\\?\\s*\\)", "TRUNC(CAST(? AS TIMESTAMP))")
				.replaceAll("(?i)\\bonlyDate\\s*\\(", "TRUNC(")
				.replaceAll("(?i)\\bdbDate\\s*\\(\\s*\\)", "SYSDATE");
	}

	/** Closes what the thread's wrappers left open; called when the JapeSession ends. */
	public static void releaseAll() {
		for (Statement st : STATEMENTS.get()) {
			try {
				st.close();
			} catch (SQLException e) {
				// already closed with its connection
			}
		}
		STATEMENTS.get().clear();
	}
}
