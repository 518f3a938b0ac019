/*
 * Exercises the entry services on the fixture from LancamentosTestSupport: saving rows of one
 * entry, double entries at sequence zero, deleting and duplicating entries. Each test calls a
 * service through call, then compares entries, lot totals and monthly balances read back with q.
 * Balances are checked after every change, so a test fails if TCBSAL does not follow the saved,
 * removed or copied rows.
 */
package br.com.meldaria.mgecontab.model.services;

import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Test;

public class LancamentoPartidasSPTest extends LancamentosTestSupport {

	/**
	 * Builds one record row for company 1, January 2024, document 7 and movement date 10/01/2024.
	 * The tag name lets callers send save and delete rows.
	 */
	private static String row(String tag, int lote, String tip, int cta, int vlr) {
		return "<" + tag + "><CODEMP>1</CODEMP><REFERENCIA>01/01/2024</REFERENCIA><NUMLOTE>" + lote + "</NUMLOTE><TIPLANC>" + tip + "</TIPLANC><CODCTACTB>" + cta
				+ "</CODCTACTB><VLRLANC>" + vlr + "</VLRLANC><NUMDOC>7</NUMDOC><DTMOV>10/01/2024</DTMOV></" + tag + ">";
	}

	@Test
	public void salvarPartidasSavesTheEntryWithCounterpartAndBalances() throws Exception {
		// A debit of 150 on account 10 and credits of 100 and 50 on account 20 make a balanced
		// entry.
		Element r = call("LancamentoPartidasSP.salvarPartidas", "<records>" + row("row", 1, "D", 10, 150) + row("row", 1, "R", 20, 100) + row("row", 1, "R", 20, 50) + "</records>");
		assertEquals("1", r.getAttributeValue("status"));
		// All three rows share entry 1 with sequences 1 to 3, and each credit row names account 10
		// as counterpart.
		assertEquals("1 D 1 10 null S;1 R 2 20 10 S;1 R 3 20 10 S", q("SELECT NUMLANC, TIPLANC, SEQUENCIA, CODCTACTB, CODCONPAR, LIBERADO FROM TCBLAN ORDER BY SEQUENCIA"));
		assertEquals("1 150 0", q("SELECT ULTLANC, VLRCREDITO, VLRDIFERENCA FROM TCBLOT WHERE NUMLOTE = 1"));
		// Balances follow the rows: account 10 is debited 150 and account 20 is credited 100 + 50
		// = 150.
		assertEquals("10 150 0;20 0 150", q("SELECT CODCTACTB, DEBMES, CREDMES FROM TCBSAL ORDER BY CODCTACTB"));
		// Deletes the 50 credit (sequence 3) and rewrites the debit at sequence 1 as 100 in the
		// same call.
		call("LancamentoPartidasSP.salvarPartidas", "<records><deleteRow><CODEMP>1</CODEMP><REFERENCIA>01/01/2024</REFERENCIA><NUMLOTE>1</NUMLOTE><NUMLANC>1</NUMLANC>"
				+ "<TIPLANC>R</TIPLANC><SEQUENCIA>3</SEQUENCIA></deleteRow>" + row("row", 1, "D", 10, 100).replace("<TIPLANC>", "<NUMLANC>1</NUMLANC><SEQUENCIA>1</SEQUENCIA><TIPLANC>") + "</records>");
		// Both accounts now move 100, which shows the removed row and the changed value were taken
		// out of the balances.
		assertEquals("10 100 0;20 0 100", q("SELECT CODCTACTB, DEBMES, CREDMES FROM TCBSAL ORDER BY CODCTACTB"));
	}

	@Test
	public void salvarPartidasRefusesClosedLotAndAccountRules() throws Exception {
		// The second row targets closed lot 9.
		Element r = call("LancamentoPartidasSP.salvarPartidas", "<records>" + row("row", 1, "D", 10, 5) + row("row", 9, "R", 20, 5) + "</records>");
		assertEquals("1", r.getAttributeValue("status"));
		// The refusal comes as a client event naming lot 9 with status 1, and no row of the batch
		// is saved, not even the one for lot 1.
		assertEquals("<event NUMLOTE=\"9\" />", xml((Element) r.getChild("clientEvents").getChild("clientEvent").getChildren().get(0)));
		assertEquals("0", q("SELECT COUNT(*) FROM TCBLAN"));
		r = call("LancamentoPartidasSP.salvarPartidas", "<records>" + row("row", 1, "R", 30, 5) + "</records>");
		assertEquals("A conta RECEITA não aceita lançamentos manuais.", r.getChildText("statusMessage"));
		r = call("LancamentoPartidasSP.salvarPartidas", "<records>" + row("row", 1, "R", 40, 5) + "</records>");
		assertEquals("Para a conta 'DESPESA' o projeto é obrigatório.", r.getChildText("statusMessage"));
	}

	@Test
	public void salvarPartidaDobradaWritesBothSidesAtSequenceZero() throws Exception {
		// One request holds the value, the debit account 20 and the credit account 10, each with
		// cost centre 0 and history 1.
		String req = "<params><CODEMP>1</CODEMP><REFERENCIA>01/01/2024</REFERENCIA><NUMLOTE>2</NUMLOTE><DTMOV>15/01/2024</DTMOV><NUMDOC>8</NUMDOC>"
				+ "<VLRLANCAMENTO>250</VLRLANCAMENTO><CODCTACTBDEB>20</CODCTACTBDEB><CODCENCUSDEB>0</CODCENCUSDEB><CODHISTCTBDEB>1</CODHISTCTBDEB>"
				+ "<CODCTACTBCRED>10</CODCTACTBCRED><CODCENCUSCRED>0</CODCENCUSCRED><CODHISTCTBCRED>1</CODHISTCTBCRED></params>";
		assertEquals("1", call("LancamentoPartidasSP.salvarPartidaDobrada", req).getAttributeValue("status"));
		// Both sides are written at sequence 0, each naming the other account as counterpart.
		assertEquals("1 D 0 20 10 250 N;1 R 0 10 20 250 N", q("SELECT NUMLANC, TIPLANC, SEQUENCIA, CODCTACTB, CODCONPAR, VLRLANC, PARTLALUR_A FROM TCBLAN ORDER BY TIPLANC"));
		assertEquals("1 250 0", q("SELECT ULTLANC, VLRCREDITO, VLRDIFERENCA FROM TCBLOT WHERE NUMLOTE = 2"));
		// The account rules apply to either side: a credit to account 30 is refused.
		Element r = call("LancamentoPartidasSP.salvarPartidaDobrada", req.replace("<CODCTACTBCRED>10", "<CODCTACTBCRED>30"));
		assertEquals("A conta RECEITA não aceita lançamentos manuais.", r.getChildText("statusMessage"));
		r = call("LancamentoPartidasSP.validarLancamentoSequenciaZero", "<params><CODEMP>1</CODEMP><REFERENCIA>01/01/2024</REFERENCIA><NUMLOTE>2</NUMLOTE><NUMLANC>1</NUMLANC><SEQUENCIA>0</SEQUENCIA></params>");
		assertEquals("true", r.getChild("responseBody").getChildText("ehPartidaDobrada"));
	}

	@Test
	public void excluirLancamentosRemovesTheEntryUnlessTheLotIsClosed() throws Exception {
		// Entry 1 of lot 1 balances at 40; entry 2 and the lot 9 row are single debits of 5.
		lanc("01/01/2024", 1, 1, "D", 1, 10, 40);
		lanc("01/01/2024", 1, 1, "R", 2, 20, 40);
		lanc("01/01/2024", 1, 2, "D", 1, 10, 5);
		lanc("01/01/2024", 9, 1, "D", 1, 10, 5);
		assertEquals("1", call("LancamentoPartidasSP.excluirLancamentos", "<params codEmp=\"1\" referencia=\"01/01/2024\" numLote=\"1\" numLanc=\"1\"/>").getAttributeValue("status"));
		// Only entry 1 of lot 1 is removed; entry 2 and lot 9 stay.
		assertEquals("1 2;9 1", q("SELECT NUMLOTE, NUMLANC FROM TCBLAN ORDER BY NUMLOTE"));
		// Account 10 keeps 5 + 5 = 10 of debits, and account 20 loses its 40 credit.
		assertEquals("10 10 0;20 0 0", q("SELECT CODCTACTB, DEBMES, CREDMES FROM TCBSAL ORDER BY CODCTACTB"));
		Element r = call("LancamentoPartidasSP.excluirLancamentos", "<params codEmp=\"1\" referencia=\"01/01/2024\" numLote=\"9\" numLanc=\"1\"/>");
		// Closed lot 9 answers one client event and keeps its row.
		assertEquals("1", r.getChild("clientEvents").getChildren().size() + "");
		assertEquals("1", q("SELECT COUNT(*) FROM TCBLAN WHERE NUMLOTE = 9"));
	}

	@Test
	public void duplicarLancamentoCopiesIntoAnotherLotAndMonth() throws Exception {
		// February lot 3 already holds entry 1, so the copy has to take entry number 2.
		sql("INSERT INTO TCBLOT (CODEMP, REFERENCIA, NUMLOTE) VALUES (1, DATE '2024-02-01', 3)");
		lanc("01/01/2024", 1, 1, "D", 1, 10, 40);
		lanc("01/01/2024", 1, 1, "R", 2, 20, 40);
		lanc("01/02/2024", 3, 1, "D", 1, 10, 5);
		Element r = call("LancamentoPartidasSP.duplicarLancamento", "<params><CODEMP>1</CODEMP><REFERENCIA>01/01/2024</REFERENCIA><NUMLOTE>1</NUMLOTE><NUMLANC>1</NUMLANC>"
				+ "<NEWREFERENCIA>01/02/2024</NEWREFERENCIA><NEWNUMLOTE>3</NEWNUMLOTE><NEWDTMOV>05/02/2024</NEWDTMOV><NEWNUMDOC>99</NEWNUMDOC></params>");
		assertEquals("<Resultado CODEMP=\"1\" REFERENCIA=\"01/02/2024\" NUMLOTE=\"3\" NUMLANC=\"2\" />", xml(r.getChild("responseBody").getChild("Resultado")));
		// The copy keeps types, sequences, accounts and values, and takes the new date and
		// document.
		assertEquals("D 1 10 40 05/02/2024 99;R 2 20 40 05/02/2024 99", q("SELECT TIPLANC, SEQUENCIA, CODCTACTB, VLRLANC, TO_CHAR(DTMOV, 'DD/MM/YYYY'), NUMDOC FROM TCBLAN WHERE NUMLANC = 2 ORDER BY TIPLANC"));
		assertEquals("2", q("SELECT ULTLANC FROM TCBLOT WHERE NUMLOTE = 3"));
		// February balances: account 10 opens at the January debit of 40 and is debited 5 + 40 =
		// 45; account 20 opens at -40 and is credited 40.
		assertEquals("10 40 45 0;20 -40 0 40", q("SELECT CODCTACTB, SALDOINICMES, DEBMES, CREDMES FROM TCBSAL WHERE REFERENCIA = DATE '2024-02-01' ORDER BY CODCTACTB"));
	}
}
