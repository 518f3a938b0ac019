// Stand-in for the ERP host's data source: one JDBC connection per thread on the H2 database
// named by the setting mgecontab.db.url; the schema script runs when the database is empty, and
// db/sessao.sql on each new connection (its work tables are private to the connection).
package br.com.meldaria.jape.core;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.tools.RunScript;

public class JapeDataSource {

	public static final String DEFAULT_URL = "jdbc:h2:./data/mgecontab;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

	private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<Connection>();
	private static final java.util.Set<String> INITIALIZED = java.util.concurrent.ConcurrentHashMap.newKeySet();

	public static String getUrl() {
		return System.getProperty("mgecontab.db.url", DEFAULT_URL);
	}

	public static Connection getConnection() throws SQLException {
		Connection conn = CURRENT.get();
		if (conn == null || conn.isClosed()) {
			conn = DriverManager.getConnection(getUrl(), "sa", "");
			initSchema(conn);
			runScript(conn, "/db/sessao.sql");
			conn.setAutoCommit(false);
			CURRENT.set(conn);
		}
		return conn;
	}

	private static synchronized void initSchema(Connection conn) throws SQLException {
		if (INITIALIZED.contains(getUrl())) {
			return;
		}
		try (ResultSet rs = conn.getMetaData().getTables(null, null, "TCBLAN", null)) {
			if (!rs.next()) {
				try (InputStreamReader reader = new InputStreamReader(
						JapeDataSource.class.getResourceAsStream("/db/schema.sql"), StandardCharsets.UTF_8)) {
					RunScript.execute(conn, reader);
				} catch (java.io.IOException e) {
					throw new SQLException(e);
				}
			}
		}
		INITIALIZED.add(getUrl());
	}

	/** Runs a classpath script if there is one. */
	private static void runScript(Connection conn, String name) throws SQLException {
		if (JapeDataSource.class.getResource(name) == null) {
			return;
		}
		try (InputStreamReader reader = new InputStreamReader(JapeDataSource.class.getResourceAsStream(name), StandardCharsets.UTF_8)) {
			RunScript.execute(conn, reader);
		} catch (java.io.IOException e) {
			throw new SQLException(e);
		}
	}

	public static void commit() throws SQLException {
		Connection conn = CURRENT.get();
		if (conn != null && !conn.isClosed()) {
			conn.commit();
		}
	}

	public static void rollback() throws SQLException {
		Connection conn = CURRENT.get();
		if (conn != null && !conn.isClosed()) {
			conn.rollback();
		}
	}

	/** Ends the thread's work: commits or rolls back, then closes its connection. */
	public static void release(boolean commit) throws SQLException {
		Connection conn = CURRENT.get();
		CURRENT.remove();
		if (conn != null && !conn.isClosed()) {
			try {
				if (commit) {
					conn.commit();
				} else {
					conn.rollback();
				}
			} finally {
				conn.close();
			}
		}
	}
}
