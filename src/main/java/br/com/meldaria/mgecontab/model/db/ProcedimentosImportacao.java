package br.com.meldaria.mgecontab.model.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Procedures of the lot import, registered as H2 aliases in db/importacao.sql.
 */
public class ProcedimentosImportacao {

	/**
	 * STP_ATUALIZA_SALDO_LOTE: recomputes the month's TCBSAL debits and credits of every account key
	 * (CODCTACTB, CODCENCUS, CODPROJ) posted by the lot's entries numLancIni..numLancFim from all
	 * TCBLAN rows of that month, so entries already counted are not counted twice. The row is
	 * created with the previous balance carried forward, and later months shift by the change.
	 */
	public static void atualizaSaldoLote(Connection conn, BigDecimal codEmp, Date referencia, BigDecimal numLote,
			BigDecimal numLancIni, BigDecimal numLancFim) throws SQLException {
		List<Object[]> chaves = new ArrayList<Object[]>();
		try (PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT CODCTACTB, CODCENCUS, NVL(CODPROJ, 0) FROM TCBLAN"
				+ " WHERE CODEMP = ? AND REFERENCIA = ? AND NUMLOTE = ? AND NUMLANC BETWEEN ? AND ? AND CODCTACTB IS NOT NULL")) {
			ps.setBigDecimal(1, codEmp);
			ps.setDate(2, referencia);
			ps.setBigDecimal(3, numLote);
			ps.setBigDecimal(4, numLancIni);
			ps.setBigDecimal(5, numLancFim);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					chaves.add(new Object[] { rs.getBigDecimal(1), rs.getBigDecimal(2), rs.getBigDecimal(3) });
				}
			}
		}
		for (Object[] chave : chaves) {
			BigDecimal[] mov = consulta(conn, "SELECT NVL(SUM(CASE WHEN TIPLANC = 'D' THEN VLRLANC ELSE 0 END), 0),"
					+ " NVL(SUM(CASE WHEN TIPLANC = 'D' THEN 0 ELSE VLRLANC END), 0) FROM TCBLAN"
					+ " WHERE CODEMP = ? AND CODCTACTB = ? AND CODCENCUS = ? AND NVL(CODPROJ, 0) = ? AND REFERENCIA = ?", codEmp, chave, referencia);
			BigDecimal[] atual = consulta(conn, "SELECT DEBMES, CREDMES FROM TCBSAL"
					+ " WHERE CODEMP = ? AND CODCTACTB = ? AND CODCENCUS = ? AND CODPROJ = ? AND REFERENCIA = ?", codEmp, chave, referencia);
			if (atual == null) {
				BigDecimal[] anterior = consulta(conn, "SELECT SALDOINICMES + DEBMES - CREDMES FROM TCBSAL"
						+ " WHERE CODEMP = ? AND CODCTACTB = ? AND CODCENCUS = ? AND CODPROJ = ? AND REFERENCIA < ? ORDER BY REFERENCIA DESC",
						codEmp, chave, referencia);
				executa(conn, "INSERT INTO TCBSAL (SALDOINICMES, CODEMP, CODCTACTB, CODCENCUS, CODPROJ, REFERENCIA) VALUES (?, ?, ?, ?, ?, ?)",
						anterior == null ? BigDecimal.ZERO : anterior[0], codEmp, chave, referencia);
				atual = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO };
			}
			BigDecimal variacao = mov[0].subtract(mov[1]).subtract(atual[0].subtract(atual[1]));
			executa(conn, "UPDATE TCBSAL SET DEBMES = ?, CREDMES = ?"
					+ " WHERE CODEMP = ? AND CODCTACTB = ? AND CODCENCUS = ? AND CODPROJ = ? AND REFERENCIA = ?", new Object[] { mov[0], mov[1] }, codEmp, chave, referencia);
			if (variacao.signum() != 0) {
				executa(conn, "UPDATE TCBSAL SET SALDOINICMES = SALDOINICMES + ?"
						+ " WHERE CODEMP = ? AND CODCTACTB = ? AND CODCENCUS = ? AND CODPROJ = ? AND REFERENCIA > ?", variacao, codEmp, chave, referencia);
			}
		}
	}

	private static PreparedStatement prepara(Connection conn, String sql, Object inicio, BigDecimal codEmp, Object[] chave, Date referencia)
			throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		int i = 1;
		if (inicio instanceof Object[]) {
			for (Object valor : (Object[]) inicio) {
				ps.setObject(i++, valor);
			}
		} else if (inicio != null) {
			ps.setObject(i++, inicio);
		}
		ps.setBigDecimal(i++, codEmp);
		for (Object valor : chave) {
			ps.setObject(i++, valor);
		}
		ps.setDate(i, referencia);
		return ps;
	}

	private static BigDecimal[] consulta(Connection conn, String sql, BigDecimal codEmp, Object[] chave, Date referencia) throws SQLException {
		try (PreparedStatement ps = prepara(conn, sql, null, codEmp, chave, referencia); ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) {
				return null;
			}
			BigDecimal[] valores = new BigDecimal[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < valores.length; i++) {
				valores[i] = rs.getBigDecimal(i + 1);
			}
			return valores;
		}
	}

	private static void executa(Connection conn, String sql, Object inicio, BigDecimal codEmp, Object[] chave, Date referencia) throws SQLException {
		try (PreparedStatement ps = prepara(conn, sql, inicio, codEmp, chave, referencia)) {
			ps.executeUpdate();
		}
	}
}
