/*
 * Drives the import services end to end through ServiceTestSupport. Most tests upload a file under
 * the session key ARQ, wait for the queued background process, and then read TSIPRC, TCBLOT,
 * TCBLAN, TCBSAL or the error files written under a temporary repository. The @Before method
 * builds company 1 with a 9.99.999 mask, three analytic accounts (3, 4, 5) and one synthetic
 * account (1), history 1 with a |NUM| placeholder, and cost centre 10. Fixed-width, delimited and
 * ECD files are covered, along with chart-of-accounts import, linking external accounts, and the
 * status, cancel and cleanup calls for background processes.
 */
package br.com.meldaria.mgecontab.model.importacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.CountDownLatch;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeDataSource;
import br.com.meldaria.mgecontab.model.ServiceTestSupport;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.DefaultProcessInfo;

public class ImportacaoTest extends ServiceTestSupport {

	private File repositorio;

	@Before
	public void dados() throws Exception {
		// Each test gets its own temporary directory as the repository, from which the error files
		// are read later.
		repositorio = Files.createTempDirectory("repositorio").toFile();
		System.setProperty("mgecontab.repositorio", repositorio.getPath());
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (1, 'EMPRESA TESTE', '11222333000181')");
		// In SQL the mask reads 9\.99\.999, so the file's account 101001 matches 1.01.001 (account
		// 3) and 101002 matches 1.01.002 (account 4).
		sql("INSERT INTO TCBEMP (CODEMP, CODEMPPLACTA, MASCCTA, UTILCENCUS, DTINICPERCTB, DTFIMPERCTB) VALUES (1, 1, '9\\.99\\.999', 'S', DATE '2024-01-01', DATE '2024-12-31')");
		// Each row is {CODCTACTB, CTACTB, ANALITICA}; only account 1 is non-analytic.
		Object[][] contas = { { 1, "1", "N" }, { 3, "1.01.001", "S" }, { 4, "1.01.002", "S" }, { 5, "2.01.001", "S" } };
		for (Object[] conta : contas) {
			sql("INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, ANALITICA, CENCUSOBRIG) VALUES (?, 1, ?, ?, 'S')", conta[0], conta[1], conta[2]);
		}
		sql("INSERT INTO TCBHIS (CODHISTCTB, HISTORICO) VALUES (1, 'PAGAMENTO DOC |NUM|')");
		sql("INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS) VALUES (10, 'ADM')");
	}

	private static String linhaTexto(int lote, int lanc, String conta, String mes, String dia, String cc, String vlr, String tip, String vct) {
		// Fixed widths: lot 11, entry 11, account 14, blank 14, month 6, day 6, cost centre 11,
		// value 20, history code 6, complement 140, type 1 and due date 11, which makes 251
		// characters per line.
		return String.format("%-11s%-11s%-14s%-14s%-6s%-6s%-11s%-20s%-6s%-140s%-1s%-11s", lote, lanc, conta, "", mes, dia, cc, vlr, "1", "NF 9", tip, vct);
	}

	/** Runs the call with the file uploaded under ARQ, then waits for the process it queued. */
	private Element upload(String service, String body, String nome, String conteudo) throws Exception {
		// The upload is stored under ARQ, as the chaveSessao of each config expects.
		Element resp = call(service, body, "ARQ", nome, conteudo.getBytes(Charset.defaultCharset()));
		// Blocks until the queued process ends, so the assertions see its results.
		BackgroundProcess.getInstance().awaitAll(System.out);
		return resp;
	}

	/**
	 * Joins columns with ',' and rows with ';', prints numbers without trailing zeros, and
	 * releases the data source after every read, even when the query fails.
	 */
	private String valor(String sql) throws Exception {
		try (PreparedStatement ps = JapeDataSource.getConnection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Object v = EntityFacade.readValue(rs, i);
					sb.append(i > 1 ? "," : sb.length() > 0 ? ";" : "").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
				}
			}
			return sb.toString();
		} finally {
			JapeDataSource.release(true);
		}
	}

	/**
	 * The %s sets addLancamentosEmLotesExistentes; referencia supplies only the year, since the
	 * month and day come from each line.
	 */
	private static final String LOTE_T = "<config chaveSessao=\"ARQ\" codEmpresa=\"1\" tipoArquivo=\"T\" lancamentoNormal=\"false\" addLancamentosEmLotesExistentes=\"%s\" referencia=\"2024\"/>";

	@Test
	public void importarLoteTextoCriaLotesLancamentosESaldosSemContarDuasVezes() throws Exception {
		// Values with no comma carry two decimal places, so 150000 is read as 1500, while 2500,50
		// is read as 2500.5, as the totals below show.
		String arquivo = linhaTexto(1, 1, "101001", "3", "10", "10", "150000", "D", "15/03/2024") + "\n" + linhaTexto(1, 2, "201001", "3", "10", "0", "150000", "R", "") + "\n"
				+ linhaTexto(2, 1, "101002", "3", "20", "0", "2500,50", "D", "") + "\n" + linhaTexto(2, 2, "101001", "3", "20", "10", "2500,50", "R", "") + "\n";
		assertEquals("1", upload("ImportacaoDeLoteSP.importarLote", String.format(LOTE_T, "false"), "lote.txt", arquivo).getAttributeValue("status"));
		assertEquals("4 lançamento(s) importado(s) com sucesso.", valor("SELECT MSGRESULT FROM TSIPRC"));
		assertEquals("1,1500,2;2,2500.5,2", valor("SELECT NUMLOTE, TOTLOTE, ULTLANC FROM TCBLOT ORDER BY NUMLOTE"));
		// Account 3 gets a debit of 1500 from lot 1 and a credit of 2500.5 from lot 2, account 4 a
		// debit of 2500.5 and account 5 a credit of 1500. Each entry is counted once.
		assertEquals("3,10,1500,2500.5;4,0,2500.5,0;5,0,0,1500", valor("SELECT CODCTACTB, CODCENCUS, DEBMES, CREDMES FROM TCBSAL ORDER BY 1"));
		assertEquals("PAGAMENTO DOC NF 9,2024-03-15 00:00:00.0", valor("SELECT COMPLHIST, VENCIMENTO FROM TCBLAN WHERE NUMLOTE = 1 AND NUMLANC = 1"));

		String mais = linhaTexto(1, 3, "101002", "3", "12", "0", "10000", "D", "") + "\n" + linhaTexto(1, 4, "101001", "3", "12", "10", "10000", "R", "") + "\n";
		upload("ImportacaoDeLoteSP.importarLote", String.format(LOTE_T, "false"), "mais.txt", mais);
		// Importing into the existing lot 1 without the flag fails with a message naming the lot
		// and its month.
		assertTrue(valor("SELECT MSGRESULT FROM TSIPRC WHERE STATUS = 'E'").startsWith("Já existe o lote 1 para referência 01/03/2024."));
		upload("ImportacaoDeLoteSP.importarLote", String.format(LOTE_T, "true"), "mais.txt", mais);
		// With the flag, lot 1 grows by the 100 of the added pair to 1600, and its last entry
		// becomes 4.
		assertEquals("1,1600,4", valor("SELECT NUMLOTE, TOTLOTE, ULTLANC FROM TCBLOT WHERE NUMLOTE = 1"));
		// Account 3's credit rises by 100 to 2600.5 and account 4's debit rises by 100 to 2600.5.
		assertEquals("3,1500,2600.5;4,2600.5,0", valor("SELECT CODCTACTB, DEBMES, CREDMES FROM TCBSAL WHERE CODCTACTB IN (3, 4) ORDER BY 1"));
	}

	@Test
	public void importarLoteDelimitadoComVencimentoVazioEAnoNosParametros() throws Exception {
		// Fields: lot 7, entry, account, blank, month 5, day 2, cost centre, value, history,
		// complement, type and due date. The two-digit year 25 must give 2025, and an empty due
		// date must give null.
		String arquivo = "7|1|101002||5|2|0|5000|1|X|D|20/06/25\n7|2|201001||5|2|0|5000|1|X|R|\n";
		upload("ImportacaoDeLoteSP.importarLote", "<config chaveSessao=\"ARQ\" codEmpresa=\"1\" tipoArquivo=\"D\" delimitador=\"|\" referencia=\"2025\"/>", "lote.txt", arquivo);
		assertEquals("D,2025-06-20 00:00:00.0;R,null", valor("SELECT TIPLANC, VENCIMENTO FROM TCBLAN ORDER BY NUMLANC"));
		String params = valor("SELECT PARAMS FROM TSIPRC");
		// The saved process parameters keep the referencia year 2025.
		assertTrue(params, params.contains("<referencia label=\"Referência:\" value=\"2025\" />"));
	}

	@Test
	public void importarLoteComErroGravaArquivoENaoImporta() throws Exception {
		// Day 31 of month 4 is not a date and account 101009 is not registered, so the whole file
		// must be refused.
		String arquivo = linhaTexto(3, 1, "101009", "4", "31", "0", "1000", "D", "") + "\n" + linhaTexto(3, 2, "201001", "4", "10", "0", "1000", "R", "") + "\n";
		upload("ImportacaoDeLoteSP.importarLote", String.format(LOTE_T, "false"), "erro.txt", arquivo);
		assertEquals("E,Dados de data do arquivo inválidos.", valor("SELECT STATUS, MSGRESULT FROM TSIPRC"));
		assertEquals("", valor("SELECT NUMLOTE FROM TCBLOT"));
		File[] erros = new File(repositorio, "Contabilidade/ImportacaoLote").listFiles();
		String texto = new String(Files.readAllBytes(erros[0].toPath()), Charset.defaultCharset());
		// Both problems are written to the same error file in the repository.
		assertTrue(texto, texto.contains("Data inválida: 31/4") && texto.contains("Lanc.:1. Conta 1.01.009 não cadastrada."));
		// A letter as delimiter is rejected in the response, before any import runs.
		Element resp = upload("ImportacaoDeLoteSP.importarLote", "<config chaveSessao=\"ARQ\" codEmpresa=\"1\" tipoArquivo=\"D\" delimitador=\"x\"/>", "lote.txt", arquivo);
		assertTrue(resp.getChildText("statusMessage").startsWith("É necessário utilizar apenas caracteres especiais"));
	}

	@Test
	public void importarLoteECDPelasContasVinculadas() throws Exception {
		String ecd = new String(getClass().getResourceAsStream("ecd.txt").readAllBytes(), Charset.defaultCharset());
		// TCBVCD links the external accounts 1.1.01, 1.1.02 and 2.1.01 to accounts 3, 4 and 5.
		sql("INSERT INTO TCBVCD (CODEMP, CODCTACTB, CTACTBEXTIMP) VALUES (1, 3, '1.1.01')");
		sql("INSERT INTO TCBVCD (CODEMP, CODCTACTB, CTACTBEXTIMP) VALUES (1, 4, '1.1.02')");
		sql("INSERT INTO TCBVCD (CODEMP, CODCTACTB, CTACTBEXTIMP) VALUES (1, 5, '2.1.01')");
		// A March lot 1 already exists before the first ECD import.
		sql("INSERT INTO TCBLOT (CODEMP, REFERENCIA, NUMLOTE) VALUES (1, DATE '2024-03-01', 1)");
		String params = "<params CHAVESESSAO=\"ARQ\" CODEMP=\"1\" SUBSTITUIRLOTES=\"%s\"/>";
		upload("ImportacaoDeLotesECDSP.importarLote", String.format(params, "false"), "ecd.txt", ecd);
		// Without SUBSTITUIRLOTES the run reports errors.
		assertTrue(valor("SELECT MSGRESULT FROM TSIPRC").startsWith("Houve erro(s) na importação do lote(s)."));
		// Substitution is asked for, but the account 1102 is swapped for the unlinked 9999.
		upload("ImportacaoDeLotesECDSP.importarLote", String.format(params, "true"), "ecd.txt", ecd.replace("|I250|1102|", "|I250|9999|"));
		// After both failed runs only the March lot exists.
		assertEquals("2024-03-01 00:00:00.0", valor("SELECT REFERENCIA FROM TCBLOT"));
		String erros = "";
		for (File f : new File(repositorio, "Contabilidade/importacaoloteecd").listFiles()) {
			erros += new String(Files.readAllBytes(f.toPath()), Charset.defaultCharset());
		}
		// The error files of both failed runs are read together, one message from each.
		assertTrue(erros, erros.contains("Conta: 9999.") && erros.contains("Existem lançamentos para a empresa com o mesmo número de lote"));
		upload("ImportacaoDeLotesECDSP.importarLote", String.format(params, "true"), "ecd.txt", ecd);
		// A clean run with substitution leaves only the January (500) and February (200) lots,
		// each with last entry 1; the March lot no longer appears.
		assertEquals("2024-01-01 00:00:00.0,500,1;2024-02-01 00:00:00.0,200,1", valor("SELECT REFERENCIA, TOTLOTE, ULTLANC FROM TCBLOT ORDER BY 1"));
		// Each lot holds a debit and a credit sharing entry number 1, in sequences 1 and 2, with
		// the document numbers 12 and 13.
		assertEquals("1,D,1,3,12;1,R,2,5,12;1,D,1,4,13;1,R,2,3,13", valor("SELECT NUMLANC, TIPLANC, SEQUENCIA, CODCTACTB, NUMDOC FROM TCBLAN ORDER BY REFERENCIA, SEQUENCIA"));
		assertTrue(valor("SELECT MSGRESULT FROM TSIPRC WHERE STATUS = 'F'").contains("Total de lançamento(s) importado(s): 4."));
	}

	@Test
	public void importarLoteECDComDatasForaDeOrdemSomaCadaLote() throws Exception {
		String ecd = new String(getClass().getResourceAsStream("ecd.txt").readAllBytes(), Charset.defaultCharset());
		String lctos = "";
		// Four entries out of date order: 10/03 for 100, 05/05 for 60, 06/05 for 40 and 11/03 for
		// 25, each a debit to 1.01.001 and a credit to 1.01.002.
		for (String[] lancamento : new String[][] { { "10032024", "100" }, { "05052024", "60" }, { "06052024", "40" }, { "11032024", "25" } }) {
			lctos += "|I200|1|" + lancamento[0] + "|" + lancamento[1] + ",00|N|\n|I250|1.01.001||" + lancamento[1] + ",00|D|1||A||\n|I250|1.01.002||" + lancamento[1] + ",00|C|1||A||\n";
		}
		upload("ImportacaoDeLotesECDSP.importarLote", "<params CHAVESESSAO=\"ARQ\" CODEMP=\"1\"/>", "ecd.txt", ecd.substring(0, ecd.indexOf("|I200|")) + lctos + "|I990|27|\n");
		// Entries are grouped by month whatever their order: March 100 + 25 = 125 and May 60 + 40
		// = 100, each with last entry 2.
		assertEquals("2024-03-01 00:00:00.0,125,2;2024-05-01 00:00:00.0,100,2", valor("SELECT REFERENCIA, TOTLOTE, ULTLANC FROM TCBLOT ORDER BY 1"));
	}

	@Test
	public void importarLoteECDComInicioNoMeioDoMesSubstituiOLoteDoMes() throws Exception {
		// The book starts on 15/01 and the first entry moves to 20/01, inside that month.
		String ecd = new String(getClass().getResourceAsStream("ecd.txt").readAllBytes(), Charset.defaultCharset()).replace("|LECD|01012024|", "|LECD|15012024|").replace("|I200|1|10012024|", "|I200|1|20012024|");
		sql("INSERT INTO TCBVCD (CODEMP, CODCTACTB, CTACTBEXTIMP) VALUES (1, 3, '1.1.01')");
		sql("INSERT INTO TCBVCD (CODEMP, CODCTACTB, CTACTBEXTIMP) VALUES (1, 4, '1.1.02')");
		sql("INSERT INTO TCBVCD (CODEMP, CODCTACTB, CTACTBEXTIMP) VALUES (1, 5, '2.1.01')");
		upload("ImportacaoDeLotesECDSP.importarLote", "<params CHAVESESSAO=\"ARQ\" CODEMP=\"1\" SUBSTITUIRLOTES=\"true\"/>", "ecd.txt", ecd);
		// Running the same substituting import twice must not add a second January lot.
		upload("ImportacaoDeLotesECDSP.importarLote", "<params CHAVESESSAO=\"ARQ\" CODEMP=\"1\" SUBSTITUIRLOTES=\"true\"/>", "ecd.txt", ecd);
		// Both runs must finish with status F.
		assertEquals("F,F", valor("SELECT STATUS FROM TSIPRC ORDER BY DHINI").replace(';', ','));
		assertEquals("2024-01-01 00:00:00.0,500,1;2024-02-01 00:00:00.0,200,1", valor("SELECT REFERENCIA, TOTLOTE, ULTLANC FROM TCBLOT ORDER BY 1"));
	}

	@Test
	public void statusDeImportacaoECDComEComercialNaDescricaoDaEmpresa() throws Exception {
		String ecd = new String(getClass().getResourceAsStream("ecd.txt").readAllBytes(), Charset.defaultCharset());
		// The &amp; in the request becomes a plain & in the attribute, and the id of the queued
		// process comes back in responseBody.
		String id = upload("ImportacaoDeLotesECDSP.importarLote", "<params CHAVESESSAO=\"ARQ\" CODEMP=\"1\" DESCREMPRESA=\"A &amp; B\"/>", "ecd.txt", ecd).getChildText("responseBody");
		Element resp = call("BackgroundProcessImportacaoDeLoteSP.getStatusProcess", "<criterio TIPO=\"ImportacaoLoteECD\" IDPROC=\"" + id + "\"/>");
		// The status for that id must show the ampersand as given.
		assertEquals("1 - A & B", resp.getChild("responseBody").getChild("statusProcess").getChild("processos").getChild("processo").getChildText("codDescEmp"));
	}

	@Test
	public void planoDeContasECDSaldosEExclusao() throws Exception {
		String ecd = new String(getClass().getResourceAsStream("ecd.txt").readAllBytes(), Charset.defaultCharset());
		upload("PlanoDeContasECDSP.importarPlanoDeConta", "<params CHAVESESSAO=\"ARQ\" CODEMP=\"1\"/>", "ecd.txt", ecd);
		// Without an external account mask in TCBVCE the chart import is refused with an
		// explanatory message.
		assertTrue(valor("SELECT MSGRESULT FROM TSIPRC").startsWith("Para realizar a importação do Plano de Contas e dos Saldos"));
		sql("INSERT INTO TCBVCE (CODEMP, MASCCTAEXT) VALUES (1, '9\\.9\\.99')");
		upload("PlanoDeContasECDSP.importarPlanoDeConta", "<params CHAVESESSAO=\"ARQ\" CODEMP=\"1\"/>", "ecd.txt", ecd);
		// With mask 9.9.99 the chart is built with parents; top-level accounts get -99999 as
		// parent and only the last level is analytic.
		assertEquals("1,-99999,N;1.1,1,N;1.1.01,1.1,S;1.1.02,1.1,S;2,-99999,N;2.1,2,N;2.1.01,2.1,S", valor("SELECT CTACTB, CODCTACTBPAI, ANALITICA FROM TCBPLE ORDER BY 1"));
		// February for 1.1.01 opens at a debit of 1500 and, after a credit of 200, closes at a
		// debit of 1300.
		assertEquals("1.1.01,2024-02-01 00:00:00.0,1500,D,0,200,1300,D", valor("SELECT CTACTB, REFERENCIA, SALDOINICMES, INDSTINI, DEBMES, CREDMES, SALDOFINMES, INDSTFIN FROM TCBSLE WHERE CTACTB = '1.1.01' AND REFERENCIA = DATE '2024-02-01'"));
		Element saldos = call("PlanoDeContasECDSP.getSaldos", "<params><ctactb>2</ctactb><codemp>1</codemp><codempplacta>1</codempplacta></params>").getChild("responseBody").getChild("entities");
		// Account 2 in January opens at a credit of 1.000,00 and adds 500,00 in credits, closing
		// at a credit of 1.500,00, with values formatted with a comma decimal.
		assertEquals("01/2024|1.000,00|0,00|500,00|1.500,00|C - Crédito", saldos.getChild("entity").getChildText("REFERENCIA") + "|" + saldos.getChild("entity").getChildText("SALDOINICMES") + "|"
				+ saldos.getChild("entity").getChildText("DEBMES") + "|" + saldos.getChild("entity").getChildText("CREDMES") + "|" + saldos.getChild("entity").getChildText("SALDOFINMES") + "|" + saldos.getChild("entity").getChildText("INDSTFIN"));

		sql("INSERT INTO TCBVCD (CODEMP, CODCTACTB, CTACTBEXTIMP) VALUES (1, 3, '1.1.01')");
		// With validation on and a link to an imported account present, the service answers with a
		// client event and deletes nothing.
		Element resp = call("PlanoDeContasECDSP.excluirPlanoContaImportado", "<params><CODEMP>1</CODEMP><VALIDARVINCULO>true</VALIDARVINCULO></params>");
		assertEquals("br.com.meldaria.mgecontab.excluir.plano.conta.importado", resp.getChild("clientEvents").getChild("clientEvent").getAttributeValue("id"));
		// All seven imported accounts remain.
		assertEquals("7", valor("SELECT COUNT(*) FROM TCBPLE"));
		// Without validation the chart is deleted and the link's CTACTBEXTIMP is cleared.
		call("PlanoDeContasECDSP.excluirPlanoContaImportado", "<params><CODEMP>1</CODEMP><VALIDARVINCULO>false</VALIDARVINCULO></params>");
		assertEquals("0,null", valor("SELECT (SELECT COUNT(*) FROM TCBPLE), CTACTBEXTIMP FROM TCBVCD"));
	}

	@Test
	public void atualizarContasCriaOsVinculosQueFaltam() throws Exception {
		call("VinculoContasContabeisExternasSP.atualizarContas", "<params CODEMP=\"1\"/>");
		// Only the analytic accounts 3, 4 and 5 get links; account 1 does not.
		assertEquals("3;4;5", valor("SELECT CODCTACTB FROM TCBVCD ORDER BY 1"));
		Element resp = call("VinculoContasContabeisExternasSP.atualizarContas", "<params CODEMP=\"1\"/>");
		// A second call finds no account without a link and says so, naming the company as code
		// and name.
		assertTrue(resp.getChildText("statusMessage").startsWith("Não existem contas no plano de contas da empresa\n'1 - EMPRESA TESTE'"));
	}

	@Test
	public void statusDeProcessoEmExecucaoEFinalizado() throws Exception {
		// The latch lets the status be read only after both processes have started.
		CountDownLatch iniciou = new CountDownLatch(2);
		DefaultProcessInfo info = new DefaultProcessInfo();
		info.setType("ImportacaoLote");
		info.setCodEmpresa(BigDecimal.ONE);
		info.setDescEmpresa("EMPRESA TESTE");
		for (String id : new String[] { "P1", "P2" }) {
			BackgroundProcess.getInstance().addProcess(() -> {
				iniciou.countDown();
				// Each process spins until it is cancelled, so it stays running while its status
				// is read.
				while (!BackgroundProcess.getInstance().isCanceledProcess()) {
					Thread.onSpinWait();
				}
			}, info, "ImportacaoLote", id);
		}
		iniciou.await();
		String criterio = "<criterio TIPO=\"ImportacaoLote\" IDPROC=\"P1\"/>";
		Element status = call("BackgroundProcessImportacaoDeLoteSP.getStatusProcess", criterio).getChild("responseBody").getChild("statusProcess");
		// P1 shows as running, and both processes of the type are listed.
		assertEquals("Em Execução|1 - EMPRESA TESTE|2", status.getChildText("status") + "|" + status.getChildText("codDescEmp") + "|"
				+ status.getChild("processos").getChildren("processo").size());
		// Cancels both processes, which then end their loops.
		call("BackgroundProcessImportacaoDeLoteSP.finalizarProcesso", "<criterio IDPROC=\"P1\"/>");
		call("BackgroundProcessImportacaoDeLoteSP.finalizarProcesso", "<criterio IDPROC=\"P2\"/>");
		BackgroundProcess.getInstance().awaitAll(System.out);
		status = call("BackgroundProcessImportacaoDeLoteSP.getStatusProcess", criterio).getChild("responseBody").getChild("statusProcess");
		assertEquals("Cancelado|C|2", status.getChildText("status") + "|" + status.getChildText("statusLabel") + "|" + status.getChild("processos").getChildren("processo").size());
		// Moves both start times back eleven days so excluirProcessos removes both of them, as the
		// count of 2 shows.
		sql("UPDATE TSIPRC SET DHINI = DHINI - 11");
		Element qtd = call("BackgroundProcessImportacaoDeLoteSP.excluirProcessos", "<criterio TIPO=\"ImportacaoLote\"/>").getChild("responseBody");
		assertEquals("2", qtd.getChild("processos").getChildText("quantidade"));
	}
}
