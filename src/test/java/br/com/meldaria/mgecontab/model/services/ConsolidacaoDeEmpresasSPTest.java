/*
 * Drives the company consolidation service over the shared fixture, merging companies 2 and 1 into
 * company 9 for January to March 2024. PARAMS takes the chart owner and whether the destination
 * already exists. confere checks the lots, entries and balances that a correct run leaves in
 * company 9, so tests that consolidate successfully end by comparing against it.
 */
package br.com.meldaria.mgecontab.model.services;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class ConsolidacaoDeEmpresasSPTest extends EmpresasTestBase {

	private static final String PARAMS = "<parametros dataInicial=\"01/01/2024\" dataFinal=\"31/03/2024\" exercicio=\"2024\" codEmpDestino=\"9\" planoConta=\"%d\""
			+ " existeEmpresa=\"%s\"><empresa codEmp=\"2\"/><empresa codEmp=\"1\"/></parametros>";

	@Before
	public void setUp() throws Exception {
		dados();
	}

	private void confere() throws Exception {
		// Lots are renumbered in company 9. Company 1's January to March lots become 1 to 3, and
		// company 2's become 4 and 5, each keeping its month, entry count and credited total. For
		// example, lot 1 holds entries of 1000 and 300, giving 1300.
		assertEquals("1 01 2 1300 Consolidacao Empresas;2 02 2 700 Consolidacao Empresas;3 03 2 900 Consolidacao Empresas;4 01 1 400 Consolidacao Empresas;"
				+ "5 03 1 50 Consolidacao Empresas", q("SELECT NUMLOTE, TO_CHAR(REFERENCIA, 'MM'), (SELECT COUNT(DISTINCT NUMLANC) FROM TCBLAN L WHERE L.CODEMP = 9"
						+ " AND L.NUMLOTE = T.NUMLOTE), VLRCREDITO, COMENTARIOS FROM TCBLOT T WHERE CODEMP = 9 ORDER BY 1"));
		// Eight source entries of two rows each give 16 rows; their values sum to 3350, doubled to
		// 6700.
		assertEquals("16 6700", q("SELECT COUNT(*), SUM(VLRLANC) FROM TCBLAN WHERE CODEMP = 9"));
		// Balances read as debit minus credit. Account 3 has January debits of 1000 + 400 and a
		// credit of 300, so March opens at 1100, then takes an 800 debit and 100 + 50 in credits.
		assertEquals("3 03 1100 800 150;12 03 -1900 0 800;14 03 300 150 0",
				q("SELECT CODCTACTB, TO_CHAR(REFERENCIA, 'MM'), SALDOINICMES, DEBMES, CREDMES FROM TCBSAL WHERE CODEMP = 9 AND REFERENCIA = DATE '2024-03-01'"
						+ " AND CODCTACTB IN (3, 12, 14) ORDER BY 1"));
		assertEquals("0", q("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = 'CONSOLIDANDOEMP'"));
	}

	@Test
	public void consolidar() throws Exception {
		call("ConsolidacaoDeEmpresasSP.consolidar", String.format(PARAMS, 1, "false"));
		assertEquals("Consolidação: 1, 2 Consol.", q("SELECT RAZAOSOCIAL, RAZAOABREV FROM TSIEMP WHERE CODEMP = 9"));
		// The new company takes the source period, the earliest opening date (2020, from company
		// 1) and chart owner 1, and is flagged as a consolidation company.
		assertEquals("01/01/2024 01/01/2024 31/12/2024 01/01/2020 1 S", q("SELECT TO_CHAR(REFERENCIA, 'DD/MM/YYYY'), TO_CHAR(DTINICPERCTB, 'DD/MM/YYYY'),"
				+ " TO_CHAR(DTFIMPERCTB, 'DD/MM/YYYY'), TO_CHAR(DTABERTURA, 'DD/MM/YYYY'), CODEMPPLACTA, EMPCONSOLIDA FROM TCBEMP WHERE CODEMP = 9"));
		confere();
		// A second run that names chart owner 2 for the now existing destination is rejected.
		assertEquals("O exercício ou o plano de contas da empresa de destino não confere com o das empresas de origem.",
				erro(call("ConsolidacaoDeEmpresasSP.consolidar", String.format(PARAMS, 2, "true"))));
	}

	@Test
	public void consolidarPorProcedureNaEmpresaExistente() throws Exception {
		call("ConsolidacaoDeEmpresasSP.consolidar", String.format(PARAMS, 1, "false"));
		sql("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'contab.consolidar.lote.por.procedure'");
		// Zeroing DEBMES before the second run shows that consolidating into an existing
		// destination rebuilds the balances. confere still finding 16 rows shows that the old lots
		// are replaced rather than added to.
		sql("UPDATE TCBSAL SET DEBMES = 0 WHERE CODEMP = 9");
		call("ConsolidacaoDeEmpresasSP.consolidar", String.format(PARAMS, 1, "true"));
		confere();
	}

	@Test
	public void consolidarValoresNaCasaDosMilhoes() throws Exception {
		lote(2, "2024-02-01", 1, "05/02/2024", 1, 4, 12, 1234567.89, 0);
		call("ConsolidacaoDeEmpresasSP.consolidar", String.format(PARAMS, 1, "false"));
		// The February debit on account 4 is 500 from company 1 plus 1234567.89, giving 1235067.89
		// with the cents intact.
		assertEquals("1235067.89", q("SELECT DEBMES FROM TCBSAL WHERE CODEMP = 9 AND CODCTACTB = 4 AND REFERENCIA = DATE '2024-02-01'"));
	}

	@Test
	public void consolidarNaEmpresaExistenteComOrigemSemInicioDoPeriodo() throws Exception {
		call("ConsolidacaoDeEmpresasSP.consolidar", String.format(PARAMS, 1, "false"));
		// Once a source company has no period start, the existing destination no longer matches
		// and the run fails.
		sql("UPDATE TCBEMP SET DTINICPERCTB = NULL WHERE CODEMP = 2");
		assertEquals("O exercício ou o plano de contas da empresa de destino não confere com o das empresas de origem.",
				erro(call("ConsolidacaoDeEmpresasSP.consolidar", String.format(PARAMS, 1, "true"))));
	}

	@Test
	public void existeEmpDestino() throws Exception {
		// Company 3 has a TSIEMP row but no TCBEMP row in the fixture, and is refused as
		// destination. Company 9 reports false until a consolidation creates it.
		assertEquals("A empresa de destino já existe e não é uma empresa de consolidação.",
				erro(call("ConsolidacaoDeEmpresasSP.existeEmpDestino", "<parametros codEmpDestino=\"3\"/>")));
		assertEquals("false", call("ConsolidacaoDeEmpresasSP.existeEmpDestino", "<parametros codEmpDestino=\"9\"/>").getChild("responseBody").getAttributeValue("existeEmpConsolidacao"));
		call("ConsolidacaoDeEmpresasSP.consolidar", String.format(PARAMS, 1, "false"));
		assertEquals("true", call("ConsolidacaoDeEmpresasSP.existeEmpDestino", "<parametros codEmpDestino=\"9\"/>").getChild("responseBody").getAttributeValue("existeEmpConsolidacao"));
	}
}
