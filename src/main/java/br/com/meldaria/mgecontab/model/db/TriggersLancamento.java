package br.com.meldaria.mgecontab.model.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.h2.tools.TriggerAdapter;

/**
 * Triggers of the entries. On TCBLAN (after insert/update/delete): the monthly balances TCBSAL follow
 * the entry (DEBMES or CREDMES of its month, SALDOINICMES of the later months), unless switched off
 * for the connection by STP_CONTROLE_TCBSAL('N') or while the company is being consolidated; then the
 * lot header is touched. On TCBLOT (before insert/update): VLRCREDITO and VLRDIFERENCA are taken from
 * the lot's entries.
 */
public class TriggersLancamento extends TriggerAdapter {

	@Override
	public void fire(Connection conn, ResultSet oldRow, ResultSet newRow) throws SQLException {
		if ("TCBLOT".equalsIgnoreCase(tableName)) {
			totalizaLote(conn, newRow);
			return;
		}
		if (oldRow != null && newRow != null && mesmoSaldo(oldRow, newRow)) {
			return;
		}
		if (oldRow != null) {
			atualizaSaldo(conn, oldRow, BigDecimal.ONE.negate());
			tocaLote(conn, oldRow);
		}
		if (newRow != null) {
			atualizaSaldo(conn, newRow, BigDecimal.ONE);
			tocaLote(conn, newRow);
		}
	}

	private static boolean mesmoSaldo(ResultSet antigo, ResultSet novo) throws SQLException {
		for (String col : new String[] { "CODEMP", "REFERENCIA", "NUMLOTE", "CODCTACTB", "CODCENCUS", "CODPROJ", "TIPLANC", "VLRLANC" }) {
			Object valorAntigo = antigo.getObject(col);
			Object valorNovo = novo.getObject(col);
			if (valorAntigo == null ? valorNovo != null : valorNovo == null || (valorAntigo instanceof BigDecimal ? ((BigDecimal) valorAntigo).compareTo((BigDecimal) valorNovo) != 0 : !valorAntigo.equals(valorNovo))) {
				return false;
			}
		}
		return true;
	}

	private static void totalizaLote(Connection conn, ResultSet lote) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT NVL(SUM(CASE WHEN TIPLANC = 'R' THEN VLRLANC ELSE 0 END), 0),"
				+ " NVL(SUM(CASE WHEN TIPLANC = 'R' THEN -VLRLANC ELSE VLRLANC END), 0) FROM TCBLAN WHERE CODEMP = ? AND REFERENCIA = ? AND NUMLOTE = ?")) {
			ps.setBigDecimal(1, lote.getBigDecimal("CODEMP"));
			ps.setTimestamp(2, lote.getTimestamp("REFERENCIA"));
			ps.setBigDecimal(3, lote.getBigDecimal("NUMLOTE"));
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				lote.updateBigDecimal("VLRCREDITO", rs.getBigDecimal(1));
				lote.updateBigDecimal("VLRDIFERENCA", rs.getBigDecimal(2));
			}
		}
	}

	private static void tocaLote(Connection conn, ResultSet lanc) throws SQLException {
		executa(conn, "UPDATE TCBLOT SET VLRCREDITO = VLRCREDITO WHERE CODEMP = ?1 AND REFERENCIA = ?2 AND NUMLOTE = ?3",
				lanc.getBigDecimal("CODEMP"), lanc.getTimestamp("REFERENCIA"), lanc.getBigDecimal("NUMLOTE"));
	}

	private static void atualizaSaldo(Connection conn, ResultSet lanc, BigDecimal sinal) throws SQLException {
		BigDecimal codEmp = lanc.getBigDecimal("CODEMP");
		if (!ProcedimentosLancamentos.saldoLigado(conn) || consolidando(conn, codEmp)) {
			return;
		}
		BigDecimal codProj = lanc.getBigDecimal("CODPROJ") == null ? BigDecimal.ZERO : lanc.getBigDecimal("CODPROJ");
		BigDecimal valor = lanc.getBigDecimal("VLRLANC") == null ? BigDecimal.ZERO : lanc.getBigDecimal("VLRLANC").multiply(sinal);
		boolean credito = "R".equals(lanc.getString("TIPLANC"));
		somarSaldo(conn, new Object[] { codEmp, lanc.getBigDecimal("CODCTACTB"), lanc.getBigDecimal("CODCENCUS"), codProj, lanc.getTimestamp("REFERENCIA") },
				credito ? BigDecimal.ZERO : valor, credito ? valor : BigDecimal.ZERO, credito ? valor.negate() : valor);
	}

	/**
	 * Adds deb and cred to the TCBSAL month row of chave {CODEMP, CODCTACTB, CODCENCUS, CODPROJ,
	 * REFERENCIA}, created when missing with the closing balance of the key's last earlier row, and
	 * dif to the SALDOINICMES of the key's later months.
	 */
	static void somarSaldo(Connection conn, Object[] chave, BigDecimal deb, BigDecimal cred, BigDecimal dif) throws SQLException {
		String where = " WHERE CODEMP = ?1 AND CODCTACTB = ?2 AND CODCENCUS = ?3 AND CODPROJ = ?4 AND REFERENCIA ";
		executa(conn, "INSERT INTO TCBSAL (CODEMP, CODCTACTB, CODCENCUS, CODPROJ, REFERENCIA, SALDOINICMES, DEBMES, CREDMES)"
				+ " SELECT ?1, ?2, ?3, ?4, ?5, NVL((SELECT SALDOINICMES + DEBMES - CREDMES FROM TCBSAL" + where
				+ "< ?5 ORDER BY REFERENCIA DESC FETCH FIRST 1 ROWS ONLY), 0), 0, 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM TCBSAL" + where + "= ?5)", chave);
		executa(conn, "UPDATE TCBSAL SET DEBMES = DEBMES + ?6, CREDMES = CREDMES + ?7" + where + "= ?5", chave[0], chave[1], chave[2], chave[3], chave[4], deb, cred);
		executa(conn, "UPDATE TCBSAL SET SALDOINICMES = SALDOINICMES + ?6" + where + "> ?5", chave[0], chave[1], chave[2], chave[3], chave[4], dif);
	}

	private static boolean consolidando(Connection conn, BigDecimal codEmp) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM TSIPAR WHERE CHAVE = 'CONSOLIDANDOEMP' AND INTEIRO = ?")) {
			ps.setBigDecimal(1, codEmp);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	static void executa(Connection conn, String sql, Object... valores) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++) {
				ps.setObject(i + 1, valores[i]);
			}
			ps.executeUpdate();
		}
	}
}
