/*
 * Tests the year-end closing services, which move group-3 balances into result account 9 and then
 * to the profit or loss account. Each closing run uses PARAMS with its own batch number, and the
 * test reads the generated batch back through lote(). Other tests check the closing date against
 * split dates and validate the result, profit and loss accounts.
 */
package br.com.meldaria.mgecontab.model.services;

import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

public class ZeramentoDeContasSPTest extends EmpresasTestBase {

	/**
	 * %d is the batch number and %s inserts extra attributes before "/>". The run closes on
	 * 31/03/2024 into result account 9, with group 3 as both first and last group.
	 */
	private static final String PARAMS = "<parametros codEmp=\"1\" codempplacta=\"1\" numLote=\"%d\" dtMovimento=\"31/03/2024\" ctResultado=\"9\" codHistorico=\"1\""
			+ " descHistorico=\"Encerramento\" grupoInicial=\"3\" grupoFinal=\"3\" ctPrejuizo=\"2.1.02\" ctLucro=\"2.1.01\"%s/>";

	@Before
	public void setUp() throws Exception {
		dados();
		// Rebuilds the TCBSAL balances from January onward, so the closing works from balances
		// that match the fixture entries.
		sql("CALL STP_RECOMPOE_TCBSAL(1, DATE '2024-01-01')");
	}

	/**
	 * Lists a batch's entries ordered by entry number and then D/R, so each debit/credit pair
	 * stays together.
	 */
	private String lote(int numLote) throws Exception {
		return q("SELECT NUMLANC, TIPLANC, CODCTACTB, CODCONPAR, CODCENCUS, VLRLANC FROM TCBLAN WHERE CODEMP = 1 AND NUMLOTE = ? ORDER BY NUMLANC, TIPLANC", numLote);
	}

	@Test
	public void processarResultado() throws Exception {
		call("ZeramentoDeContasSP.processarResultado", String.format(PARAMS, 50, ""));
		// Account 9 is credited 2300 from account 12 and debited 400 + 200 from accounts 14 and
		// 15, a net credit of 1700. The fourth pair moves that 1700 on to account 7, and account
		// 15 keeps its cost center 10101. TOTLOTE 4600 = 2300 + 400 + 200 + 1700, counting each
		// pair once.
		assertEquals("1 D 12 9 0 2300;1 R 9 12 0 2300;2 D 9 14 0 400;2 R 14 9 0 400;3 D 9 15 10101 200;3 R 15 9 10101 200;4 D 9 7 0 1700;4 R 7 9 0 1700", lote(50));
		assertEquals("03 31 A 4600 4", q("SELECT TO_CHAR(REFERENCIA, 'MM'), TO_CHAR(DTMOV, 'DD'), SITUACAO, TOTLOTE, ULTLANC FROM TCBLOT WHERE NUMLOTE = 50"));
		assertEquals("0 0 0", q("SELECT SUM(SALDOINICMES + DEBMES - CREDMES), MIN(SALDOINICMES + DEBMES - CREDMES), MAX(SALDOINICMES + DEBMES - CREDMES) FROM TCBSAL"
				+ " WHERE CODEMP = 1 AND REFERENCIA = DATE '2024-03-01' AND CODCTACTB IN (12, 14, 15)"));
		// Running again with the same batch number in the same reference must be refused.
		assertEquals("Já existe um lote com este número na referência atual da empresa.", erro(call("ZeramentoDeContasSP.processarResultado", String.format(PARAMS, 50, ""))));
	}

	@Test
	public void processarResultadoNoMeioDoMesSemCisao() throws Exception {
		// Closing on 15/03 takes only 300 of account 14, so the net moved to account 7 becomes
		// 2300 - 300 - 200 = 1800.
		call("ZeramentoDeContasSP.processarResultado", String.format(PARAMS, 52, "").replace("31/03/2024", "15/03/2024"));
		assertEquals("1 D 12 9 0 2300;1 R 9 12 0 2300;2 D 9 14 0 300;2 R 14 9 0 300;3 D 9 15 10101 200;3 R 15 9 10101 200;4 D 9 7 0 1800;4 R 7 9 0 1800", lote(52));
	}

	@Test
	public void confirmacaoForaDaDataDeCisao() throws Exception {
		// A split dated 15/03 makes a 31/03 closing stop with a client confirmation event and
		// create no batch. Confirming with the extra attribute closes only the 100 booked on
		// account 14 after the split. That net debit then goes to account 8 instead of account 7.
		sql("INSERT INTO TCBISE (CODEMP, DTMOV, CODISE) VALUES (1, DATE '2024-03-15', 1)");
		Element resp = call("ZeramentoDeContasSP.processarResultado", String.format(PARAMS, 51, ""));
		assertEquals("br.com.meldaria.mgecontabilidade.zeramento.contas.fora.data.cisao.empresa", resp.getChild("clientEvents").getChild("clientEvent").getAttributeValue("id"));
		assertEquals("0", q("SELECT COUNT(*) FROM TCBLOT WHERE NUMLOTE = 51"));
		call("ZeramentoDeContasSP.processarResultado", String.format(PARAMS, 51, " permitirZerarComDataForaCisao=\"true\""));
		assertEquals("1 D 9 14 0 100;1 R 14 9 0 100;2 D 8 9 0 100;2 R 9 8 0 100", lote(51));
	}

	@Test
	public void findContaResultado() throws Exception {
		// Company 1's configured result account is code 9, ctactb 2.1.03. Company 2 has none
		// configured, and once it is pointed at account 15 that account is rejected for requiring
		// a cost center or project.
		Element ct = call("ZeramentoDeContasSP.findContaResultado", "<parametros codEmp=\"1\"/>").getChild("responseBody").getChild("ctResultado");
		assertEquals("9 2.1.03", ct.getAttributeValue("codctactb") + " " + ct.getAttributeValue("ctactb"));
		assertEquals("Configure a conta de encerramento do resultado na empresa contabilidade.", erro(call("ZeramentoDeContasSP.findContaResultado", "<parametros codEmp=\"2\"/>")));
		sql("UPDATE TCBEMP SET CODCTACTBENCRES = 15 WHERE CODEMP = 2");
		assertEquals("A conta de resultado 15 da empresa 2 não pode exigir centro de resultado nem projeto.",
				erro(call("ZeramentoDeContasSP.findContaResultado", "<parametros codEmp=\"2\"/>")));
	}

	@Test
	public void validateCtPrejLuc() throws Exception {
		// 2.1.01 is accepted with status 1, while 3.2.02 is refused for requiring a cost center or
		// project.
		assertEquals("1", call("ZeramentoDeContasSP.validateCtPrejLuc", "<parametros codempplacta=\"1\" ctactb=\"2.1.01\"/>").getAttributeValue("status"));
		assertEquals("A conta de lucro ou prejuízo não pode exigir centro de resultado nem projeto.",
				erro(call("ZeramentoDeContasSP.validateCtPrejLuc", "<parametros codempplacta=\"1\" ctactb=\"3.2.02\"/>")));
	}
}
