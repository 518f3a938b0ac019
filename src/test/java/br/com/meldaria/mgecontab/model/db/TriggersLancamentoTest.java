/*
 * Checks, through SQL alone, that the TCBLAN triggers keep TCBSAL and the lot totals in step.
 * Inserts, an update and a delete of entries must move DEBMES or CREDMES and the later openings,
 * and any lot update must recompute TCBLOT's credit and difference. Balance upkeep must stop while
 * STP_CONTROLE_TCBSAL('N') is set or a TSIPAR CONSOLIDANDOEMP row names the company.
 */
package br.com.meldaria.mgecontab.model.db;

import static org.junit.Assert.assertEquals;


import org.junit.Test;

import br.com.meldaria.mgecontab.model.ServiceTestSupport;

public class TriggersLancamentoTest extends ServiceTestSupport {

	/**
	 * Every entry goes to company 1, lot 1 and sequence 1, with no cost centre given; proj may be
	 * null.
	 */
	private void lanc(String ref, int lanc, String tip, int cta, Object proj, double vlr) throws Exception {
		sql("INSERT INTO TCBLAN (CODEMP, REFERENCIA, NUMLOTE, NUMLANC, TIPLANC, SEQUENCIA, CODCTACTB, CODPROJ, VLRLANC) VALUES (1, TO_DATE(?, 'DD/MM/YYYY'), 1, ?, ?, 1, ?, ?, ?)",
				ref, lanc, tip, cta, proj, vlr);
	}

	private String saldos() throws Exception {
		return q("SELECT CODCTACTB, TO_CHAR(REFERENCIA, 'MM'), SALDOINICMES, DEBMES, CREDMES FROM TCBSAL ORDER BY CODCTACTB, REFERENCIA");
	}

	@Test
	public void entriesKeepBalancesAndLotTotals() throws Exception {
		sql("INSERT INTO TCBLOT (CODEMP, REFERENCIA, NUMLOTE, TOTLOTE) VALUES (1, DATE '2024-01-01', 1, 100)");
		lanc("01/01/2024", 1, "D", 10, null, 100);
		lanc("01/01/2024", 1, "R", 20, 0, 60);
		assertEquals("60 40", q("SELECT VLRCREDITO, VLRDIFERENCA FROM TCBLOT"));
		lanc("01/02/2024", 1, "D", 10, 0, 50);
		lanc("01/01/2024", 2, "D", 10, 0, 5);
		// Account 10 in January gets 100 + 5 = 105 in DEBMES, with the null project counted as 0,
		// and February opens at January's closing of 0 + 105 - 0 = 105.
		assertEquals("10 01 0 105 0;10 02 105 50 0;20 01 0 0 60", saldos());
		sql("UPDATE TCBLAN SET VLRLANC = 100 WHERE TIPLANC = 'R'");
		sql("DELETE FROM TCBLAN WHERE NUMLANC = 2");
		// Raising the credit from 60 to 100 and deleting the entry of 5 bring account 10 down to
		// 100 and February's opening to 100.
		assertEquals("10 01 0 100 0;10 02 100 50 0;20 01 0 0 100", saldos());
		assertEquals("100 0", q("SELECT VLRCREDITO, VLRDIFERENCA FROM TCBLOT"));
		sql("UPDATE TCBLOT SET VLRCREDITO = 1, TOTLOTE = 7");
		// The TCBLOT trigger recomputes VLRCREDITO from the entries, so the 1 written here becomes
		// 100 again, while TOTLOTE keeps the 7.
		assertEquals("100 0 7", q("SELECT VLRCREDITO, VLRDIFERENCA, TOTLOTE FROM TCBLOT"));
	}

	@Test
	public void upkeepSwitchedOffPerConnectionAndWhileConsolidating() throws Exception {
		sql("CALL STP_CONTROLE_TCBSAL('N')");
		lanc("01/01/2024", 1, "D", 10, 0, 100);
		assertEquals("", saldos());
		sql("CALL STP_CONTROLE_TCBSAL('S')");
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('CONSOLIDANDOEMP', 0, 'L', 1)");
		lanc("01/01/2024", 2, "D", 10, 0, 100);
		assertEquals("", saldos());
		sql("DELETE FROM TSIPAR WHERE CHAVE = 'CONSOLIDANDOEMP'");
		lanc("01/01/2024", 3, "D", 10, 0, 7);
		assertEquals("10 01 0 7 0", saldos());
	}
}
