/*
 * Rebuilds, deletes and adjusts a company's monthly balances in TCBSAL, and copies one company's
 * lots and entries of a month into another company, as static procedures meant to be called from
 * SQL. recompoeSaldos recalculates the rows month by month from TCBLAN sums and carries each
 * closing into the next opening itself. atualizaSaldoInclusao and consolidarLotes instead pass
 * their changes to TriggersLancamento.somarSaldo, which updates the month row and shifts the later
 * openings. Reference dates are cut to the first day of their month with inicioMes before they are
 * compared with REFERENCIA. A balance key is the triple (CODCTACTB, CODCENCUS, CODPROJ), with a
 * null project read as zero.
 */
package br.com.meldaria.mgecontab.model.db;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.h2.tools.SimpleResultSet;

/**
 * Procedures of companies, balances and consolidation (H2 aliases, see db/empresas.sql).
 * TCBSAL: one row per company, account, cost centre, project and month; closing = SALDOINICMES +
 * DEBMES - CREDMES is the next month's SALDOINICMES.
 */
public class ProcedimentosEmpresa {

	/** STP_RECOMPOE_TCBSAL: rebuilds the company's balances from the month of referencia on. */
	public static void recompoeSaldos(Connection conn, BigDecimal codEmp, Timestamp referencia) throws SQLException {
		// Work starts at the first of referencia's month; ant, the month before, supplies the
		// opening balance.
		Timestamp ref = inicioMes(referencia);
		Timestamp ant = somaMeses(ref, -1);
		Timestamp ultima = null;
		// The last month to rebuild is the latest REFERENCIA at or after ref in either entries or
		// balances, so months that hold only balance rows are rewritten too.
		try (PreparedStatement ps = conn.prepareStatement("SELECT MAX(R) FROM (SELECT MAX(REFERENCIA) R FROM TCBLAN WHERE CODEMP = ? AND REFERENCIA >= ?"
				+ " UNION ALL SELECT MAX(REFERENCIA) R FROM TCBSAL WHERE CODEMP = ? AND REFERENCIA >= ?)")) {
			ps.setBigDecimal(1, codEmp);
			ps.setTimestamp(2, ref);
			ps.setBigDecimal(3, codEmp);
			ps.setTimestamp(4, ref);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				ultima = rs.getTimestamp(1);
			}
		}
		// With no entries and no balances from ref on there is nothing to rebuild, and no row is
		// written.
		if (ultima == null) {
			return;
		}
		// Keys are gathered before any write; the LinkedHashSet keeps the query's ordering and
		// drops repeats. List.of rejects nulls, so a row with a null account or cost centre ends
		// the call with NullPointerException.
		Set<List<BigDecimal>> chaves = new LinkedHashSet<List<BigDecimal>>();
		try (PreparedStatement ps = conn.prepareStatement("SELECT CODCTACTB, CODCENCUS, NVL(CODPROJ, 0) FROM TCBLAN WHERE CODEMP = ? AND REFERENCIA >= ?"
				+ " UNION SELECT CODCTACTB, CODCENCUS, CODPROJ FROM TCBSAL WHERE CODEMP = ? AND REFERENCIA >= ? ORDER BY 1, 2, 3")) {
			ps.setBigDecimal(1, codEmp);
			ps.setTimestamp(2, ref);
			ps.setBigDecimal(3, codEmp);
			// Balance keys are taken from ant on, so a key whose only row is in the previous month
			// is still carried forward into ref and the later months.
			ps.setTimestamp(4, ant);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					chaves.add(List.of(rs.getBigDecimal(1), rs.getBigDecimal(2), rs.getBigDecimal(3)));
				}
			}
		}
		// One statement is reused for every key and month: entries with TIPLANC 'R' sum into
		// credit and every other type into debit, and both are zero when no entry matches.
		try (PreparedStatement movs = conn.prepareStatement("SELECT NVL(SUM(CASE WHEN TIPLANC = 'R' THEN 0 ELSE VLRLANC END), 0),"
				+ " NVL(SUM(CASE WHEN TIPLANC = 'R' THEN VLRLANC ELSE 0 END), 0) FROM TCBLAN"
				+ " WHERE CODEMP = ? AND CODCTACTB = ? AND CODCENCUS = ? AND NVL(CODPROJ, 0) = ? AND REFERENCIA = ?")) {
			for (List<BigDecimal> chave : chaves) {
				BigDecimal[] linhaAnt = lerSaldo(conn, codEmp, chave, ant);
				BigDecimal[] linhaRef = lerSaldo(conn, codEmp, chave, ref);
				// The opening of ref is the previous month's closing when that row exists, else
				// the SALDOINICMES already stored for ref, else zero.
				BigDecimal saldo = linhaAnt != null ? fechamento(linhaAnt) : linhaRef != null ? linhaRef[0] : BigDecimal.ZERO;
				// Every month from ref to ultima gets a row, including months with no entries, so
				// the later openings stay continuous.
				for (Timestamp mes = ref; !mes.after(ultima); mes = somaMeses(mes, 1)) {
					movs.setBigDecimal(1, codEmp);
					movs.setBigDecimal(2, chave.get(0));
					movs.setBigDecimal(3, chave.get(1));
					movs.setBigDecimal(4, chave.get(2));
					movs.setTimestamp(5, mes);
					BigDecimal deb, cred;
					try (ResultSet rs = movs.executeQuery()) {
						rs.next();
						deb = rs.getBigDecimal(1);
						cred = rs.getBigDecimal(2);
					}
					gravarSaldo(conn, codEmp, chave, mes, saldo, deb, cred);
					// Carries the closing forward; for example, opening 100 with debits 50 and
					// credits 20 writes 100 and opens the next month at 130.
					saldo = saldo.add(deb).subtract(cred);
				}
			}
		}
	}

	/** stp_excluir_tcblan_emp: removes the company's entries, lots and balances of the period's months. */
	public static void excluirLancamentosEmpresa(Connection conn, BigDecimal codEmp, Timestamp dtIni, Timestamp dtFim) throws SQLException {
		// Deletes the same range from entries, lots and balances, in that order.
		for (String tabela : new String[] { "TCBLAN", "TCBLOT", "TCBSAL" }) {
			try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + tabela + " WHERE CODEMP = ? AND REFERENCIA BETWEEN ? AND ?")) {
				ps.setBigDecimal(1, codEmp);
				// Only the start is moved to the first of its month; dtFim is used as given, so
				// dtIni 15/03 and dtFim 31/05 cover March, April and May.
				ps.setTimestamp(2, inicioMes(dtIni));
				ps.setTimestamp(3, dtFim);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * stp_atualiza_saldo_inc: adds vlrLanc to the month's DEBMES (CREDMES for TIPLANC 'R'), creating
	 * the row from the previous closing, and carries diferenca into the later months' openings.
	 */
	public static void atualizaSaldoInclusao(Connection conn, BigDecimal codEmp, Timestamp referencia, String tipLanc, BigDecimal codCtaCtb,
			BigDecimal codCenCus, BigDecimal codProj, double vlrLanc, double diferenca) throws SQLException {
		boolean credito = "R".equals(tipLanc);
		// Both doubles are rounded to two places, half up; for example, 10.005 becomes 10.01.
		BigDecimal valor = BigDecimal.valueOf(vlrLanc).setScale(2, RoundingMode.HALF_UP);
		BigDecimal dif = BigDecimal.valueOf(diferenca).setScale(2, RoundingMode.HALF_UP);
		// A null cost centre or project becomes zero. A credit ('R') goes into CREDMES and lowers
		// the later openings by dif; any other type goes into DEBMES and raises them.
		TriggersLancamento.somarSaldo(conn, new Object[] { codEmp, codCtaCtb, codCenCus == null ? BigDecimal.ZERO : codCenCus,
				codProj == null ? BigDecimal.ZERO : codProj, inicioMes(referencia) }, credito ? BigDecimal.ZERO : valor, credito ? valor : BigDecimal.ZERO,
				credito ? dif.negate() : dif);
	}

	/**
	 * SNK_CONSOLIDAR_LOTES_CONT: copies the origin's lots of the month, with their entries, to the
	 * destination as lots count+1, count+2..., keeps the balances, and answers the last lot number
	 * in the fifth column (the output parameter).
	 */
	public static ResultSet consolidarLotes(Connection conn, BigDecimal codEmpOrig, BigDecimal codEmpDest, Timestamp referencia, BigDecimal count,
			Integer ultimo) throws SQLException {
		// Lot numbers in the destination continue from count; for example, count 3 with two origin
		// lots gives lots 4 and 5 and an answer of 5, while a null count starts at 0.
		int numLote = count == null ? 0 : count.intValue();
		// H2 first calls a function returning a result set on a column-list connection, for its columns only
		if (!"jdbc:columnlist:connection".equals(conn.getMetaData().getURL())) {
			// Only the origin's lots of referencia's month are copied, in lot-number order.
			Timestamp ref = inicioMes(referencia);
			List<BigDecimal> lotes = new ArrayList<BigDecimal>();
			try (PreparedStatement ps = conn.prepareStatement("SELECT NUMLOTE FROM TCBLOT WHERE CODEMP = ? AND REFERENCIA = ? ORDER BY NUMLOTE")) {
				ps.setBigDecimal(1, codEmpOrig);
				ps.setTimestamp(2, ref);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						lotes.add(rs.getBigDecimal(1));
					}
				}
			}
			String lanCols = "REFERENCIA, NUMLANC, TIPLANC, SEQUENCIA, CODCTACTB, CODCONPAR, CODCENCUS, CODPROJ, DTMOV, VLRLANC, CODHISTCTB,"
					+ " COMPLHIST, NUMDOC, LIBERADO, CODUSU, PARTLALUR_A, VENCIMENTO";
			for (BigDecimal lote : lotes) {
				BigDecimal novo = BigDecimal.valueOf(++numLote);
				// The header is copied except for company, lot number and COMENTARIOS, which gets
				// a fixed text.
				try (PreparedStatement ps = conn.prepareStatement("INSERT INTO TCBLOT (CODEMP, NUMLOTE, REFERENCIA, DTMOV, SITUACAO, ULTLANC, QTDLANC, TOTLOTE,"
						+ " VLRCREDITO, VLRDIFERENCA, COMENTARIOS, CODUSU) SELECT ?, ?, REFERENCIA, DTMOV, SITUACAO, ULTLANC, QTDLANC, TOTLOTE, VLRCREDITO,"
						+ " VLRDIFERENCA, 'Consolidacao Empresas', CODUSU FROM TCBLOT WHERE CODEMP = ? AND REFERENCIA = ? AND NUMLOTE = ?")) {
					ps.setBigDecimal(1, codEmpDest);
					ps.setBigDecimal(2, novo);
					ps.setBigDecimal(3, codEmpOrig);
					ps.setTimestamp(4, ref);
					ps.setBigDecimal(5, lote);
					ps.executeUpdate();
				}
				// Entries are copied under the new lot number; the same lanCols string names both
				// the insert and the select columns, so the two lists always line up.
				try (PreparedStatement ps = conn.prepareStatement("INSERT INTO TCBLAN (CODEMP, NUMLOTE, " + lanCols + ") SELECT ?, ?, " + lanCols
						+ " FROM TCBLAN WHERE CODEMP = ? AND REFERENCIA = ? AND NUMLOTE = ?")) {
					ps.setBigDecimal(1, codEmpDest);
					ps.setBigDecimal(2, novo);
					ps.setBigDecimal(3, codEmpOrig);
					ps.setTimestamp(4, ref);
					ps.setBigDecimal(5, lote);
					ps.executeUpdate();
				}
			}
			// Balances are added once per key from the origin's monthly sums, not once per copied
			// entry. The entry triggers leave the destination alone only while TSIPAR marks it as
			// consolidating.
			try (PreparedStatement ps = conn.prepareStatement("SELECT CODCTACTB, CODCENCUS, NVL(CODPROJ, 0),"
					+ " SUM(CASE WHEN TIPLANC = 'R' THEN 0 ELSE VLRLANC END), SUM(CASE WHEN TIPLANC = 'R' THEN VLRLANC ELSE 0 END)"
					+ " FROM TCBLAN WHERE CODEMP = ? AND REFERENCIA = ? GROUP BY CODCTACTB, CODCENCUS, NVL(CODPROJ, 0)")) {
				ps.setBigDecimal(1, codEmpOrig);
				ps.setTimestamp(2, ref);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						// dif is debit minus credit; for example, a debit of 300 and a credit of
						// 120 move the destination's later openings by 180.
						TriggersLancamento.somarSaldo(conn, new Object[] { codEmpDest, rs.getBigDecimal(1), rs.getBigDecimal(2), rs.getBigDecimal(3), ref },
								rs.getBigDecimal(4), rs.getBigDecimal(5), rs.getBigDecimal(4).subtract(rs.getBigDecimal(5)));
					}
				}
			}
		}
		// One row is returned on both paths. Its first three columns are null, COUNT echoes count,
		// and ULTIMOLOTE is the last number used, which is count itself on the column-list pass or
		// when the month has no lots.
		SimpleResultSet out = new SimpleResultSet();
		for (String col : new String[] { "CODEMPORIG", "CODEMPDEST", "REFERENCIA", "COUNT", "ULTIMOLOTE" }) {
			out.addColumn(col, Types.INTEGER, 10, 0);
		}
		out.addRow(null, null, null, count == null ? null : count.intValue(), numLote);
		return out;
	}

	/** {SALDOINICMES, DEBMES, CREDMES} of the row, or null. */
	private static BigDecimal[] lerSaldo(Connection conn, BigDecimal codEmp, List<BigDecimal> chave, Timestamp ref) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT SALDOINICMES, DEBMES, CREDMES FROM TCBSAL WHERE CODEMP = ? AND CODCTACTB = ?"
				+ " AND CODCENCUS = ? AND CODPROJ = ? AND REFERENCIA = ?")) {
			bindChave(ps, codEmp, chave, ref);
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first matching row is read; null means the key has no row for that
				// month.
				return rs.next() ? new BigDecimal[] { rs.getBigDecimal(1), rs.getBigDecimal(2), rs.getBigDecimal(3) } : null;
			}
		}
	}

	/**
	 * MERGE on the full key either inserts the month row or replaces its three figures, so
	 * rebuilding twice gives the same result.
	 */
	private static void gravarSaldo(Connection conn, BigDecimal codEmp, List<BigDecimal> chave, Timestamp ref, BigDecimal saldoIni, BigDecimal deb,
			BigDecimal cred) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("MERGE INTO TCBSAL (SALDOINICMES, DEBMES, CREDMES, CODEMP, CODCTACTB, CODCENCUS, CODPROJ,"
				+ " REFERENCIA) KEY (CODEMP, CODCTACTB, CODCENCUS, CODPROJ, REFERENCIA) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
			ps.setBigDecimal(1, saldoIni);
			ps.setBigDecimal(2, deb);
			ps.setBigDecimal(3, cred);
			bindChave(ps, 4, codEmp, chave, ref);
			ps.executeUpdate();
		}
	}

	/**
	 * Closing equals opening plus debits minus credits; for example, {100, 50, 20} gives 130.
	 */
	private static BigDecimal fechamento(BigDecimal[] linha) {
		return linha[0].add(linha[1]).subtract(linha[2]);
	}

	private static void bindChave(PreparedStatement ps, BigDecimal codEmp, List<BigDecimal> chave, Timestamp ref) throws SQLException {
		bindChave(ps, 1, codEmp, chave, ref);
	}

	/**
	 * Binds the five key values starting at parameter i, in this order: company, account, cost
	 * centre, project, month.
	 */
	private static void bindChave(PreparedStatement ps, int i, BigDecimal codEmp, List<BigDecimal> chave, Timestamp ref) throws SQLException {
		ps.setBigDecimal(i, codEmp);
		ps.setBigDecimal(i + 1, chave.get(0));
		ps.setBigDecimal(i + 2, chave.get(1));
		ps.setBigDecimal(i + 3, chave.get(2));
		ps.setTimestamp(i + 4, ref);
	}

	/**
	 * Uses a calendar in the default time zone; for example, 17/03 14:30 becomes 01/03 00:00.
	 */
	static Timestamp inicioMes(Timestamp data) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(data.getTime());
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * Cutting to the first of the month before adding avoids day clamping: 31/01 plus one month
	 * gives 01/02, and a negative meses steps back.
	 */
	static Timestamp somaMeses(Timestamp data, int meses) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(inicioMes(data).getTime());
		c.add(Calendar.MONTH, meses);
		return new Timestamp(c.getTimeInMillis());
	}
}
