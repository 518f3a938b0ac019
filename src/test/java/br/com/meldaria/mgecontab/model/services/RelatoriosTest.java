/*
 * Runs the trial balance, general ledger and ECD services on company 1 with two months of entries
 * and checks what they produce. dados() seeds a six-account chart, January and February entries,
 * and February opening balances. chama() runs a service and keeps its context, and arquivo() then
 * pulls the generated file out of that context's session. The file is read back as PDF text with
 * textoPdf() or as a spreadsheet row with linhaXls(), so every arquivo() call must follow the
 * chama() that produced the file.
 */
package br.com.meldaria.mgecontab.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.meldaria.util.SessionFile;

import br.com.meldaria.jape.core.JapeDataSource;
import br.com.meldaria.mgecontab.model.ServiceTestSupport;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.ServiceRunner;

/** Trial balance, general ledger and the ECD report services on two months of entries. */
public class RelatoriosTest extends ServiceTestSupport {

	/**
	 * Holds the context of the most recent chama() call, since generated files are stored in that
	 * request's session attributes.
	 */
	private ServiceContext ctx;

	/**
	 * The chart has three analytic accounts: 3 CAIXA, 4 BANCOS and 7 FORNECEDORES. TCBEMP starts
	 * the diary at page 10, which the page-number tests build on.
	 */
	@Before
	public void dados() throws Exception {
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL) VALUES (1, 'Empresa Teste', 'Empresa Teste Ltda')");
		sql("INSERT INTO TCBEMP (CODEMP, CODEMPPLACTA, ULTPAGDIARIO, SIMBVLRNEG) VALUES (1, 1, 10, 2)");
		String[][] plano = { { "1", "1", "ATIVO", "1", "N" }, { "2", "1.1", "CIRCULANTE", "2", "N" }, { "3", "1.1.01", "CAIXA", "3", "S" },
				{ "4", "1.1.02", "BANCOS", "3", "S" }, { "5", "2", "PASSIVO", "1", "N" }, { "7", "2.1", "FORNECEDORES", "2", "S" } };
		for (String[] conta : plano) {
			sql("INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, DESCRCTA, GRAU, ANALITICA) VALUES (?, 1, ?, ?, ?, ?)", new BigDecimal(conta[0]), conta[1], conta[2], new BigDecimal(conta[3]), conta[4]);
		}
		// January moves 1000 from FORNECEDORES to CAIXA, and February moves 300 from CAIXA to
		// BANCOS. Lines marked R are the credit side.
		lanc("2024-01-01", 1, 1, "D", 3, "2024-01-15", 1000);
		lanc("2024-01-01", 1, 1, "R", 7, "2024-01-15", 1000);
		lanc("2024-02-01", 1, 1, "D", 4, "2024-02-10", 300);
		lanc("2024-02-01", 1, 1, "R", 3, "2024-02-10", 300);
		// February's opening balances are written straight into TCBSAL to match January's entries:
		// CAIXA at 1000 and FORNECEDORES at -1000.
		saldo(3, 1000);
		saldo(7, -1000);
	}

	/**
	 * Shortcut for company 1 with cost center 0.
	 */
	private void lanc(String ref, int lote, int numLanc, String tipo, int conta, String dtMov, double valor) throws Exception {
		lanc(1, 0, ref, lote, numLanc, tipo, conta, dtMov, valor);
	}

	private void lanc(int emp, int cr, String ref, int lote, int numLanc, String tipo, int conta, String dtMov, double valor) throws Exception {
		// Every entry gets NUMDOC 55, which the ledger test looks for in the PDF text.
		sql("INSERT INTO TCBLAN (CODEMP, CODCENCUS, REFERENCIA, NUMLOTE, NUMLANC, TIPLANC, CODCTACTB, DTMOV, VLRLANC, NUMDOC) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 55)",
				emp, cr, java.sql.Date.valueOf(ref), lote, numLanc, tipo, conta, java.sql.Date.valueOf(dtMov), BigDecimal.valueOf(valor));
	}

	/**
	 * MERGE ... KEY updates the February row with the same key or inserts it, so seeding an
	 * account twice replaces its balance instead of adding a row.
	 */
	private void saldo(int conta, int saldoInicial) throws Exception {
		sql("MERGE INTO TCBSAL (CODEMP, CODCTACTB, CODCENCUS, CODPROJ, REFERENCIA, SALDOINICMES) KEY (CODEMP, CODCTACTB, CODCENCUS, CODPROJ, REFERENCIA)"
				+ " VALUES (1, ?, 0, 0, DATE '2024-02-01', ?)", conta, saldoInicial);
	}

	private Element chama(String service, String body) throws Exception {
		ctx = request(service, body);
		return ServiceRunner.call(ctx);
	}

	/**
	 * The key comes from the service response. The session value is cast to SessionFile, so a
	 * wrong key fails here with a NullPointerException.
	 */
	private byte[] arquivo(String chave) {
		return ((SessionFile) ctx.getSessionAttributes().get(chave)).getData();
	}

	/**
	 * PdfReader pages are numbered from 1. The text of each page is joined with a newline so
	 * matches never span two pages.
	 */
	private static String textoPdf(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		StringBuilder sb = new StringBuilder();
		for (int p = 1; p <= reader.getNumberOfPages(); p++) {
			sb.append(new PdfTextExtractor(reader).getTextFromPage(p)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Reads the first sheet, skips empty cells and joins the rest, trimmed, with '|'. It returns
	 * the first row whose first value equals conta, or null if none does. Because empty cells are
	 * dropped, positions in the joined string do not map to fixed columns.
	 */
	private static String linhaXls(byte[] xls, String conta) throws Exception {
		for (Row row : new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0)) {
			StringBuilder sb = new StringBuilder();
			for (Cell c : row) {
				if (!c.toString().isEmpty()) {
					sb.append(c.toString().trim()).append('|');
				}
			}
			if (sb.toString().startsWith(conta + "|")) {
				return sb.toString();
			}
		}
		return null;
	}

	/**
	 * The tag is left open on purpose. Tests append their own attributes and the closing "/>". It
	 * covers February 2024 at grade 3, with the last printed page at 10.
	 */
	private static final String BALANCETE = "<params CODEMP='1' DTINI='01/02/2024' DTFIM='29/02/2024' P_GRAU='3' ULTPAG='10' ";

	@Test
	public void balancetePdfAtualizaPaginaDoDiario() throws Exception {
		// ultPagina 11 means one page printed after page 10. CAIXA must read opening 1.000,00,
		// debit 0,00, credit 300,00, final 700,00. CIRCULANTE totals both children: 1000 + 300 -
		// 300 = 1.000,00.
		Element resp = chama("RelatorioBalanceteSP.geraBalancete", BALANCETE + "ehPDF='true' ATUALPAGDIARIO='true'/>");
		Element chave = resp.getChild("responseBody").getChild("chave");
		assertEquals("11", chave.getAttributeValue("ultPagina"));
		String texto = textoPdf(arquivo(chave.getAttributeValue("valor")));
		assertTrue(texto, texto.contains("1.000,00 0,00 300,00 700,00") && texto.contains("1.000,00 300,00 300,00 1.000,00"));
		// With ATUALPAGDIARIO set, the new last page must also be saved back to TCBEMP.
		try (ResultSet rs = JapeDataSource.getConnection().createStatement().executeQuery("SELECT ULTPAGDIARIO FROM TCBEMP")) {
			rs.next();
			assertEquals(11, rs.getInt(1));
		}
	}

	@Test
	public void balanceteXlsNaoAcumulaEntreExecucoes() throws Exception {
		// Generates the spreadsheet twice and expects the same CIRCULANTE row both times. A second
		// run must not add onto the first run's values.
		for (int i = 0; i < 2; i++) {
			Element resp = chama("RelatorioBalanceteSP.geraBalancete", BALANCETE + "ehPDF='false'/>");
			byte[] xls = arquivo(resp.getChild("responseBody").getChild("chave").getAttributeValue("valor"));
			assertEquals("1.1|2|CIRCULANTE|2|N|1|1.000,00|300,00|300,00|1.000,00|", linhaXls(xls, "1.1"));
		}
	}

	private String balancetePdf(String params) throws Exception {
		return textoPdf(arquivo(chama("RelatorioBalanceteSP.geraBalancete", params).getChild("responseBody").getChild("chave").getAttributeValue("valor")));
	}

	@Test
	public void balanceteSaldoAnteriorZeradoDoMeioDoMes() throws Exception {
		// Adds a 50 debit to CAIXA on 20/02. Starting on 15/02 with the prior balance zeroed, the
		// 1000 carried from January is dropped. The 300 credit of 10/02 still becomes the opening
		// -300,00, so the final is -300 + 50 = -250,00.
		lanc("2024-02-01", 2, 1, "D", 3, "2024-02-20", 50);
		String texto = balancetePdf("<params CODEMP='1' DTINI='15/02/2024' DTFIM='29/02/2024' P_GRAU='3' SALDOANTZERADO='true' ehPDF='true'/>");
		assertTrue(texto, texto.contains("-300,00 50,00 0,00 -250,00"));
	}

	@Test
	public void balanceteDoMeioDoMesLevaOsLancamentosAnterioresAoSaldoAnterior() throws Exception {
		// Without zeroing, CAIXA opens at 1000 - 300 = 700,00 because the 10/02 credit falls
		// before DTINI. With no movement from 15/02 it ends at 700,00, and the flag lets this
		// no-movement row appear.
		String texto = balancetePdf("<params CODEMP='1' DTINI='15/02/2024' DTFIM='29/02/2024' P_GRAU='3' SemMovSalDifZ='true' ehPDF='true'/>");
		assertTrue(texto, texto.contains("CAIXA 3 S 1.1 700,00 0,00 0,00 700,00"));
	}

	@Test
	public void balanceteContaQueZeraComCentavosNaoEntraSemFiltro() throws Exception {
		// The new account opens at 0,10, gets 0,20 debit and 0,30 credit, and so ends at 0,00.
		// With no filter flag set it must be left out of the report.
		sql("INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, DESCRCTA, GRAU, ANALITICA) VALUES (6, 1, '1.1.03', 'APLICACOES', 3, 'S')");
		lanc("2024-02-01", 2, 1, "D", 6, "2024-02-20", 0.2);
		lanc("2024-02-01", 2, 2, "R", 6, "2024-02-21", 0.3);
		sql("MERGE INTO TCBSAL (CODEMP, CODCTACTB, CODCENCUS, CODPROJ, REFERENCIA, SALDOINICMES) KEY (CODEMP, CODCTACTB, CODCENCUS, CODPROJ, REFERENCIA) VALUES (1, 6, 0, 0, DATE '2024-02-01', 0.1)");
		String texto = balancetePdf(BALANCETE + "ehPDF='true'/>");
		assertFalse(texto, texto.contains("APLICACOES"));
	}

	@Test
	public void balanceteHierarquiaDeCentrosEProjetosTotalizaOsPais() throws Exception {
		// A 75,50 debit to BANCOS in the grade-3 center must also show in the totals of both
		// parent levels. Moving the same entry to project 10102 repeats the check along the
		// project hierarchy.
		sql("INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS, GRAU, ANALITICO) VALUES (10000, 'Adm', 1, 'N'), (10100, 'Pessoal', 2, 'N'), (10102, 'Treino', 3, 'S')");
		lanc(1, 10102, "2024-02-01", 2, 1, "D", 4, "2024-02-20", 75.5);
		String texto = balancetePdf(BALANCETE + "CombHierCRConta='true' ehPDF='true'/>");
		assertTrue(texto, texto.contains("Total do centro de resultado 1 0,00 75,50 0,00 75,50") && texto.contains("Total do centro de resultado 1.01 0,00 75,50 0,00 75,50"));
		sql("INSERT INTO TCSPRJ (CODPROJ, ABREVIATURA, GRAU, ANALITICO) VALUES (10000, 'Obras', 1, 'N'), (10100, 'Sul', 2, 'N'), (10102, 'Lote', 3, 'S')");
		sql("UPDATE TCBLAN SET CODPROJ = 10102 WHERE CODCENCUS = 10102");
		texto = balancetePdf(BALANCETE + "CombHierProjConta='true' ehPDF='true'/>");
		assertTrue(texto, texto.contains("Total do projeto 1 0,00 75,50 0,00 75,50") && texto.contains("Total do projeto 1.01 0,00 75,50 0,00 75,50"));
	}

	@Test
	public void balanceteSemEmpresaFalha() throws Exception {
		// Company 9 has no rows, so the call is expected to answer with status 0 instead of a
		// report.
		assertEquals("0", chama("RelatorioBalanceteSP.geraBalancete", "<params CODEMP='9' DTINI='01/02/2024' DTFIM='29/02/2024' P_GRAU='3'/>").getAttributeValue("status"));
	}

	/**
	 * The period always ends on 29/02/2024. An empty cr covers every cost center, and
	 * ultPagImpressa 11 makes the first printed sheet 12.
	 */
	private String razao(int emp, String de, String cr, String doc) throws Exception {
		Element resp = chama("RelatorioRazaoAnaliticoSP.realizaConsulta", "<params><codEmpresa>" + emp + "</codEmpresa><periodoDe>" + de + "</periodoDe>"
				+ "<periodoAte>29/02/2024</periodoAte><contaDe/><contaAte/><centroResultados>" + cr + "</centroResultados><projeto/><ordenacao>1</ordenacao><semMovimento>1</semMovimento>"
				+ "<imprimirHistCompleto>false</imprimirHistCompleto><ultPagImpressa>11</ultPagImpressa><dataHoraEmissao/><atualizarPagDiario>false</atualizarPagDiario>"
				+ "<imprimirBranco>false</imprimirBranco><imprimirDocumento>" + doc + "</imprimirDocumento></params>");
		return textoPdf(arquivo(resp.getChild("responseBody").getChild("relatorio").getAttributeValue("chaveArquivo")));
	}

	@Test
	public void razaoAnaliticoComSaldoAnterior() throws Exception {
		// Same ledger with and without documents. Only the run with imprimirDocumento true should
		// show NUMDOC 55.
		for (String doc : new String[] { "true", "false" }) {
			String texto = razao(1, "01/02/2024", "", doc);
			assertTrue(texto, texto.contains("Folha: 12") && texto.contains("10/02/2024") && texto.contains("1.000,00") && texto.contains("700,00"));
			assertEquals(doc.equals("true"), texto.contains(" 55 "));
		}
	}

	@Test
	public void razaoAnaliticoPrimeiroDiaNaoEntraNoSaldoAnterior() throws Exception {
		// Starting on 10/02 puts that day's entries inside the period: CAIXA shows debit 0,00,
		// credit 300,00, final 700,00, and BANCOS shows debit 300,00, final 300,00.
		String texto = razao(1, "10/02/2024", "", "true");
		assertTrue(texto, texto.contains("Total da conta 1.1.01 0,00 300,00 700,00") && texto.contains("Total da conta 1.1.02 300,00 0,00 300,00"));
	}

	@Test
	public void razaoAnaliticoSaldoAnteriorDeTodosOsCentros() throws Exception {
		// No TCBSAL row is seeded for account 8, yet the finals include January. Across all
		// centers, debit is 30 + 40 = 70 and final is 400 + 5 + 70 = 475. With center 20 alone,
		// debit is 30 and final is 5 + 30 = 35.
		sql("INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, DESCRCTA, GRAU, ANALITICA) VALUES (8, 1, '3', 'DESPESAS', 1, 'S')");
		lanc(1, 10, "2024-01-01", 3, 1, "D", 8, "2024-01-20", 400);
		lanc(1, 20, "2024-01-01", 3, 2, "D", 8, "2024-01-21", 5);
		lanc(1, 20, "2024-02-01", 3, 1, "D", 8, "2024-02-12", 30);
		lanc(1, 30, "2024-02-01", 3, 2, "D", 8, "2024-02-13", 40);
		String texto = razao(1, "01/02/2024", "", "true");
		assertTrue(texto, texto.contains("Total da conta 3 70,00 0,00 475,00"));
		texto = razao(1, "01/02/2024", "20", "true");
		assertTrue(texto, texto.contains("Total da conta 3 30,00 0,00 35,00"));
	}

	@Test
	public void razaoAnaliticoComPlanoDeOutraEmpresa() throws Exception {
		// Company 2 uses company 1's chart through CODEMPPLACTA. Its 80 entry on account 3 must be
		// printed under 1.1.01.
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (2, 'Filial')");
		sql("INSERT INTO TCBEMP (CODEMP, CODEMPPLACTA, SIMBVLRNEG) VALUES (2, 1, 2)");
		lanc(2, 0, "2024-02-01", 1, 1, "D", 3, "2024-02-05", 80);
		String texto = razao(2, "01/02/2024", "", "true");
		assertTrue(texto, texto.contains("Total da conta 1.1.01 80,00 0,00 80,00"));
	}

	@Test
	public void buscaUltimaPaginaDiario() throws Exception {
		// Expects the page number seeded in TCBEMP by dados().
		assertTrue(xml(chama("RelatorioRazaoAnaliticoSP.buscaUltimaPaginaDiario", "<param codEmpresa='1'/>")).contains("<ultPagDiario><![CDATA[10]]></ultPagDiario>"));
	}

	@Test
	public void validacaoDebitoCredito() throws Exception {
		// With only the balanced fixture entries the report has nothing to show. Adding two debits
		// with no credits in batch 2 leaves one unbalanced batch, which is expected to be listed
		// with its 20/02 line and counted as 1 lote.
		String params = "<params><CODEMP>1</CODEMP><DESCREMPRESA>Teste</DESCREMPRESA><DTINICIAL>01/01/2024</DTINICIAL><DTFINAL>31/12/2024</DTFINAL></params>";
		assertTrue(xml(chama("GeracaoArquivoECDSP.visualizarRelatorioDebitoCredito", params)).contains("Relatório sem informação a ser exibida."));
		lanc("2024-02-01", 2, 1, "D", 3, "2024-02-20", 50);
		lanc("2024-02-01", 2, 2, "D", 3, "2024-02-21", 10);
		Element resp = chama("GeracaoArquivoECDSP.visualizarRelatorioDebitoCredito", params);
		String texto = textoPdf(arquivo(resp.getChild("responseBody").getAttributeValue("CHAVE")));
		assertTrue(texto, texto.contains("20/02/2024 50,00 0,00 50,00") && texto.contains("Total (1 lotes)"));
	}

	@Test
	public void relacionamentoPlanoReferencial() throws Exception {
		// Account 3 gets two referential mappings that differ only by cost center (0 and 5), both
		// pointing to the same referential account.
		sql("INSERT INTO TCBVRF (CODCTACTB, TIPO, CODCENCUS, CODCTAREF) VALUES (3, 1, 0, '1.01.01.01.01'), (3, 1, 5, '1.01.01.01.01')");
		sql("INSERT INTO TCBPLR (TIPO, TABELA, CODCTAREF, DESCRCTAREF) VALUES (1, 'L100_A', '1.01.01.01.01', 'Caixa referencial')");
		Element resp = chama("GeracaoArquivoECDSP.visualizarRelatorio", "<params><CODEMP>1</CODEMP></params>");
		String texto = textoPdf(arquivo(resp.getChild("responseBody").getAttributeValue("CHAVE")));
		assertTrue(texto, texto.contains("1.01.01.01.01 Caixa referencial") && texto.contains("Contas: 6 ") && texto.contains("sem conta referencial: 2"));
	}

	@Test
	public void gravaEBuscaNumeroDeOrdem() throws Exception {
		// Saving 7 as the last instance for form R makes the next order number read back as 8.
		chama("GeracaoArquivoECDSP.gravaUltimaPagina", "<params><CODEMP>1</CODEMP><ULTINSTESCRITURACAO>7</ULTINSTESCRITURACAO><FORMAESCRITURACAO>R</FORMAESCRITURACAO></params>");
		assertEquals("8", chama("GeracaoArquivoECDSP.getUltimaPagina", "<params><CODEMP>1</CODEMP><FORMAESCRITURACAO>R</FORMAESCRITURACAO></params>")
				.getChild("responseBody").getAttributeValue("NROORDEM"));
	}
}
