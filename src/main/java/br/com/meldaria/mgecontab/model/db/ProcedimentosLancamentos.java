package br.com.meldaria.mgecontab.model.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/** Procedures of the entries and lots, registered by db/lancamentos.sql. */
public class ProcedimentosLancamentos {

	/** STP_CONTROLE_TCBSAL('N'|'S'): switches the balance upkeep of the TCBLAN triggers off or on for this connection. */
	public static void controleTcbsal(Connection conn, String ligado) throws SQLException {
		try (Statement st = conn.createStatement()) {
			st.execute("SET @CONTROLE_TCBSAL = '" + ("N".equalsIgnoreCase(ligado) ? "N" : "S") + "'");
		}
	}

	static boolean saldoLigado(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT @CONTROLE_TCBSAL")) {
			return !rs.next() || !"N".equals(rs.getString(1));
		}
	}

	/** STP_EXCLUIR_LOTE(CODEMP, REFERENCIA, NUMLOTE, CODUSU): removes the lot's entries (the triggers keep balances and lot totals); the header stays. */
	public static void excluirLote(Connection conn, BigDecimal codEmp, Timestamp referencia, BigDecimal numLote, BigDecimal codUsu) throws SQLException {
		TriggersLancamento.executa(conn, "DELETE FROM TCBLAN WHERE CODEMP = ?1 AND REFERENCIA = ?2 AND NUMLOTE = ?3", codEmp, referencia, numLote);
	}
}
