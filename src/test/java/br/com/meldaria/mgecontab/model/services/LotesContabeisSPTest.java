/*
 * Tests the lot services on the shared fixture: closing and reopening lots, closing every lot of a
 * month, emptying lots, copying a lot, resolving a bank transfer pair and closing the month or
 * exercise. lotes builds the lot list that follows a caller-written params opening tag, and
 * retorno reads the counters the service answers. Each test checks the service result and then the
 * stored lots, entries, balances and company reference.
 */
package br.com.meldaria.mgecontab.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.jdom.Element;
import org.junit.Test;

public class LotesContabeisSPTest extends LancamentosTestSupport {

	/**
	 * The caller writes the opening params tag, with any attributes; this appends the situation,
	 * one element per lot number and the closing tags.
	 */
	private static String lotes(String situacao, int... numLotes) {
		StringBuilder sb = new StringBuilder("<situacao>" + situacao + "</situacao><lotes>");
		for (int n : numLotes) {
			sb.append("<lote><codEmp>1</codEmp><numLote>").append(n).append("</numLote><referencia>01/01/2024</referencia></lote>");
		}
		return sb.append("</lotes></params>").toString();
	}

	private static String retorno(Element r, String contador) {
		// Counters come back as child texts of the retorno element.
		return r.getChild("responseBody").getChild("retorno").getChildText(contador);
	}

	@Test
	public void alterarSituacaoClosesAfterConfirmingTheTotalAndReopens() throws Exception {
		sql("UPDATE TCBLOT SET TOTLOTE = 90 WHERE NUMLOTE = 1");
		lanc("01/01/2024", 1, 1, "D", 1, 10, 80);
		lanc("01/01/2024", 1, 1, "R", 2, 20, 80);
		// The lot declares 90 while its entries total 80.
		Element r = call("LotesContabeisSP.alterarSituacao", "<params>" + lotes("F", 1));
		// Without confirmation nothing is closed; the service answers a client event instead.
		assertNull(r.getChild("responseBody").getChild("retorno"));
		Element ev = r.getChild("clientEvents").getChild("clientEvent");
		assertEquals("br.com.meldaria.modelcore.contabilidade.validacao.total.lote", ev.getAttributeValue("id"));
		assertEquals("90 80", new java.math.BigDecimal(ev.getChild("response").getAttributeValue("totLote")).intValue() + " " + new java.math.BigDecimal(ev.getChild("response").getAttributeValue("totLanc")).intValue());
		// After confirmation the lot closes and its total is corrected to 80, with 2 rows and last
		// entry 1.
		r = call("LotesContabeisSP.alterarSituacao", "<params confirmadaCorrecao=\"true\">" + lotes("F", 1));
		assertEquals("1", retorno(r, "qtdLotesFechados"));
		assertEquals("F 80 2 1", q("SELECT SITUACAO, TOTLOTE, QTDLANC, ULTLANC FROM TCBLOT WHERE NUMLOTE = 1"));
		// Lots 1 and 9 are closed and reopen; lot 2 is already open, and lot number 0 is counted
		// apart.
		r = call("LotesContabeisSP.alterarSituacao", "<params>" + lotes("A", 1, 9, 0, 2));
		assertEquals("2 1", retorno(r, "qtdLotesAbertos") + " " + retorno(r, "qtdLotesNumZerado"));
		assertEquals("1 A;2 A;9 A", q("SELECT NUMLOTE, SITUACAO FROM TCBLOT ORDER BY NUMLOTE"));
	}

	@Test
	public void alterarSituacaoTClosesTheMonthsBalancedLots() throws Exception {
		sql("UPDATE TCBLOT SET SITUACAO = 'A'");
		sql("INSERT INTO TCBLOT (CODEMP, REFERENCIA, NUMLOTE) VALUES (1, DATE '2024-02-01', 1)");
		lanc("01/01/2024", 1, 1, "D", 1, 10, 80);
		lanc("01/01/2024", 2, 1, "D", 1, 10, 5);
		sql("UPDATE TCBLOT SET TOTLOTE = 80 WHERE NUMLOTE = 1");
		lanc("01/01/2024", 1, 1, "R", 2, 20, 80);
		// Situation T takes a month instead of a lot list and closes the balanced lots of that
		// month.
		Element r = call("LotesContabeisSP.alterarSituacao", "<params><situacao>T</situacao><codEmp>1</codEmp><referencia>01/01/2024</referencia></params>");
		// Lots 1 (80 against 80) and 9 (no entries) close; lot 2 with its lone debit of 5 is
		// counted as having a difference.
		assertEquals("2 1", retorno(r, "qtdLotesFechados") + " " + retorno(r, "qtdLotesComDiferenca"));
		// February's lot 1 is another month and stays open.
		assertEquals("1 F;1 A;2 A;9 F", q("SELECT NUMLOTE, SITUACAO FROM TCBLOT ORDER BY NUMLOTE, REFERENCIA"));
	}

	@Test
	public void excluirLancamentosLoteEmptiesLotsAndFixesPdd() throws Exception {
		lanc("01/01/2024", 1, 1, "D", 1, 10, 80);
		lanc("01/01/2024", 1, 1, "R", 2, 20, 80);
		lanc("01/01/2024", 2, 1, "D", 1, 10, 5);
		lanc("01/01/2024", 9, 1, "D", 1, 10, 7);
		sql("INSERT INTO TGFFIN (NUFIN, PDD) VALUES (500, 'N')");
		// Links financial record 500 to lot 1 with origin 2, so emptying lot 1 must touch that
		// record.
		sql("INSERT INTO TCBICF (CODEMP, REFERENCIA, NUMLOTE, NUNICO, ORIGEM) VALUES (1, DATE '2024-01-01', 1, 500, '2')");
		Element r = call("LotesContabeisSP.excluirLancamentosLote", "<params>" + lotes("", 1, 0, 2).substring(20));
		// One lot is emptied and two are not.
		assertEquals("1 2", r.getChild("responseBody").getChild("retorno").getAttributeValue("qtdExcluidos") + " " + r.getChild("responseBody").getChild("retorno").getAttributeValue("qtdNaoExcluidos"));
		assertEquals("2 1;9 1", q("SELECT NUMLOTE, COUNT(*) FROM TCBLAN GROUP BY NUMLOTE ORDER BY NUMLOTE"));
		// The linked record's PDD turns to S, the link row is deleted and lot 1's credit total
		// drops to 0.
		assertEquals("S 0 0", q("SELECT PDD, (SELECT COUNT(*) FROM TCBICF), (SELECT VLRCREDITO FROM TCBLOT WHERE NUMLOTE = 1) FROM TGFFIN"));
		// Account 10 keeps only the debits of lots 2 and 9: 5 + 7 = 12.
		assertEquals("10 12 0;20 0 0", q("SELECT CODCTACTB, DEBMES, CREDMES FROM TCBSAL ORDER BY CODCTACTB"));
		r = call("LotesContabeisSP.excluirLancamentosLote", "<params>" + lotes("", 9).substring(20));
		// A closed lot stops the call with a message naming company, lot and month.
		assertEquals("O lote 9 da empresa 1, referência 01/2024, está fechado e não pode ser alterado. Reabra o lote antes.", r.getChildText("statusMessage"));
	}

	@Test
	public void copiarLoteCopiesHeaderAndEntriesIntoAnotherMonth() throws Exception {
		lanc("31/01/2024", 1, 1, "D", 1, 10, 80);
		lanc("31/01/2024", 1, 1, "R", 2, 20, 80);
		String req = "<params codEmp=\"1\" numLote=\"1\" referencia=\"01/01/2024\" codEmpDest=\"1\" numLoteDest=\"4\" referenciaDest=\"01/02/2024\"/>";
		// The copy goes to lot 4 in February.
		assertEquals("true", call("LotesContabeisSP.copiarLote", req).getChild("responseBody").getChildText("copiou"));
		// The date 31/01 maps to the last day of February, 29/02 in 2024, for the header and for
		// every entry.
		assertEquals("29/02/2024 80", q("SELECT TO_CHAR(DTMOV, 'DD/MM/YYYY'), VLRCREDITO FROM TCBLOT WHERE NUMLOTE = 4"));
		assertEquals("D 10 80 29/02/2024;R 20 80 29/02/2024", q("SELECT TIPLANC, CODCTACTB, VLRLANC, TO_CHAR(DTMOV, 'DD/MM/YYYY') FROM TCBLAN WHERE NUMLOTE = 4 ORDER BY TIPLANC"));
		Element r = call("LotesContabeisSP.copiarLote", req);
		// Copying onto an existing lot number is refused.
		assertEquals("Lote 4 já existente na empresa destinatária, altere o número do lote para que o mesmo possa ser copiado.", r.getChildText("statusMessage"));
	}

	@Test
	public void resolvePKMovBancarioAnswersThePayingSide() throws Exception {
		// Rows 71 and 72 are the two sides of transfer 9; RECDESP -1 marks 71 as the paying side.
		sql("INSERT INTO TGFMBC (NUBCO, NUMTRANSF, RECDESP, ORIGMOV, DTLANC) VALUES (71, 9, -1, 'T', DATE '2024-01-05')");
		sql("INSERT INTO TGFMBC (NUBCO, NUMTRANSF, RECDESP, ORIGMOV, DTLANC) VALUES (72, 9, 1, 'T', DATE '2024-01-05')");
		assertEquals("71", call("LotesContabeisSP.resolvePKMovBancario", "<params nuBco=\"72\"/>").getChild("responseBody").getChildText("pkMovFin"));
		// Either side resolves to 71.
		assertEquals("71", call("LotesContabeisSP.resolvePKMovBancario", "<params nuBco=\"71\"/>").getChild("responseBody").getChildText("pkMovFin"));
	}

	@Test
	public void processarFechamentoMesReleasesCarriesAndMovesOn() throws Exception {
		lanc("01/01/2024", 1, 1, "D", 1, 10, 80);
		lanc("01/01/2024", 1, 1, "R", 2, 20, 80);
		Element r = call("LotesContabeisSP.processarFechamentoMes", "<params CODEMP=\"1\" REFERENCIA=\"01/01/2024\"/>");
		// Closing is refused while any lot is open, naming the oldest one.
		assertEquals("O mês atual não poderá ser fechado pois há Lote(s) aberto(s)! \nLote aberto mais antigo: 1, referência: 01/2024.", r.getChildText("statusMessage"));
		sql("UPDATE TCBLOT SET SITUACAO = 'F'");
		// The January entries are marked as not released so that the closing has something to
		// release.
		sql("UPDATE TCBLAN SET LIBERADO = 'N'");
		sql("INSERT INTO TCBLOT (CODEMP, REFERENCIA, NUMLOTE) VALUES (1, DATE '2024-02-01', 1)");
		lanc("01/02/2024", 1, 1, "D", 1, 10, 5);
		// February balances are overwritten to see which fields the closing recomputes.
		sql("UPDATE TCBSAL SET SALDOINICMES = 0, DEBMES = 999 WHERE REFERENCIA = DATE '2024-02-01'");
		r = call("LotesContabeisSP.processarFechamentoMes", "<params CODEMP=\"1\" REFERENCIA=\"01/01/2024\"/>");
		// The service reports sucesso false here, yet the checks below show it released the
		// entries, recalculated balances and moved the month on.
		assertEquals("false", r.getChild("responseBody").getChild("sucesso").getAttributeValue("valor"));
		assertEquals("S", q("SELECT DISTINCT LIBERADO FROM TCBLAN WHERE REFERENCIA = DATE '2024-01-01'"));
		// February opening balances are recomputed from January (80 and -80), while the
		// overwritten DEBMES of 999 stays.
		assertEquals("10 80 999 0;20 -80 0 0", q("SELECT CODCTACTB, SALDOINICMES, DEBMES, CREDMES FROM TCBSAL WHERE REFERENCIA = DATE '2024-02-01' ORDER BY CODCTACTB"));
		assertEquals("01/02/2024", q("SELECT TO_CHAR(REFERENCIA, 'DD/MM/YYYY') FROM TCBEMP"));
	}

	@Test
	public void processarFechamentoMesAsksBeforeClosingTheExercise() throws Exception {
		sql("UPDATE TCBEMP SET REFERENCIA = DATE '2024-12-01'");
		sql("UPDATE TCBLOT SET SITUACAO = 'F'");
		Element r = call("LotesContabeisSP.processarFechamentoMes", "<params CODEMP=\"1\" REFERENCIA=\"01/12/2024\"/>");
		// Closing December, the last month of the period, first asks through a client event and
		// leaves the reference unchanged.
		assertEquals("br.com.meldaria.mgecont.valida.fechMes", r.getChild("clientEvents").getChild("clientEvent").getAttributeValue("id"));
		assertEquals("01/12/2024", q("SELECT TO_CHAR(REFERENCIA, 'DD/MM/YYYY') FROM TCBEMP"));
		// ultimoMes=true confirms the question and closes the exercise.
		r = call("LotesContabeisSP.processarFechamentoMes", "<params CODEMP=\"1\" REFERENCIA=\"01/12/2024\" ultimoMes=\"true\"/>");
		assertEquals("true", r.getChild("responseBody").getChild("sucesso").getAttributeValue("valor"));
		// The company moves to January 2025 with the 2025 period and the diary page counter reset
		// to 0.
		assertEquals("01/01/2025 01/01/2025 31/12/2025 0", q("SELECT TO_CHAR(REFERENCIA, 'DD/MM/YYYY'), TO_CHAR(DTINICPERCTB, 'DD/MM/YYYY'), TO_CHAR(DTFIMPERCTB, 'DD/MM/YYYY'), ULTPAGDIARIO FROM TCBEMP"));
		// The closed 2024 exercise is recorded with its start and end dates.
		assertEquals("01/01/2024 31/12/2024", q("SELECT TO_CHAR(INICIOEXERCICIO, 'DD/MM/YYYY'), TO_CHAR(FIMEXERCICIO, 'DD/MM/YYYY') FROM TCBEXE"));
	}
}
