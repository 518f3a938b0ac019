package br.com.meldaria.mgecontab.model.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Procedures of the lot import, registered as H2 aliases in db/importacao.sql.
 */
public class ProcedimentosImportacao {

	/**
	 * STP_ATUALIZA_SALDO_LOTE: recomputes the month's TCBSAL debits and credits of every account key
	 * (CODCTACTB, CODCENCUS, CODPROJ) posted by the lot's entries numLancIni..numLancFim from all
	 * TCBLAN rows of that month, so entries already counted are not counted twice: the difference to
	 * the stored figures is added as the entry triggers add a movement.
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
				atual = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO };
			}
			BigDecimal deb = mov[0].subtract(atual[0]);
			BigDecimal cred = mov[1].subtract(atual[1]);
			TriggersLancamento.somarSaldo(conn, new Object[] { codEmp, chave[0], chave[1], chave[2], new Timestamp(referencia.getTime()) }, deb, cred,
					deb.subtract(cred));
		}
	}

	private static BigDecimal[] consulta(Connection conn, String sql, BigDecimal codEmp, Object[] chave, Date referencia) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setBigDecimal(1, codEmp);
			for (int i = 0; i < chave.length; i++) {
				ps.setObject(i + 2, chave[i]);
			}
			ps.setDate(chave.length + 2, referencia);
			try (ResultSet rs = ps.executeQuery()) {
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
	}
}
