/*
 * Tests the ECF generation service, the block/record configurator and the dynamic-table update
 * against company data loaded from a script. iniciar starts generation and returns the process id
 * together with the background output. gerar then checks the files left in a temporary repository
 * and returns the text lines. Configurator tests upload or remove a file for block X, or validate
 * configured SQL, and then regenerate to see the effect. atualizar starts the table update, joins
 * its worker thread and reads the status the service reports.
 */
package br.com.meldaria.mgecontab.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.meldaria.jape.core.JapeDataSource;
import br.com.meldaria.mgecontab.model.ServiceTestSupport;
import br.com.meldaria.mgecontab.model.atualizacao.ecf.MonitorAtualizacaoTabelasECF;
import br.com.meldaria.modelcore.util.BackgroundProcess;

/** ECF: file generation, configurator files and SQL check, dynamic-table update. */
public class GeracaoECFSPTest extends ServiceTestSupport {

	/**
	 * JUnit creates and deletes this folder around each test, so repository contents never carry
	 * over.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File repo;

	@Before
	public void empresa() throws Exception {
		repo = tmp.newFolder("repo");
		// The services take their repository root from this property; it must be set before the
		// first call.
		System.setProperty("mgecontab.repositorio", repo.getPath());
		sql("RUNSCRIPT FROM 'classpath:/br/com/meldaria/mgecontab/model/services/ecf-empresa.sql'");
	}

	/**
	 * Sent as USACONFIGBLOCO. It starts false for each test because JUnit builds a new instance
	 * per test, and only the shared-configuration test sets it to true.
	 */
	private boolean usaConfigBloco;

	private String iniciar(String dtFinal) throws Exception {
		// Every generation covers a period starting on 01/01/2023 for company 1 with type 0,
		// situation 0 and layout 4; only the end date varies.
		Element r = call("GeracaoECFSP.gerarArquivo", "<params><CODEMP>1</CODEMP><DTINICIAL>01/01/2023</DTINICIAL><DTFINAL>" + dtFinal + "</DTFINAL>"
				+ "<USACONFIGBLOCO>" + usaConfigBloco + "</USACONFIGBLOCO><TIPOECF>0</TIPOECF><INDICADORSITUACAO>0</INDICADORSITUACAO><VERSAOLAYOUT>4</VERSAOLAYOUT></params>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The background output is captured in UTF-8 so that errors the process prints can be
		// searched in the returned text.
		BackgroundProcess.getInstance().awaitAll(new PrintStream(out, true, "UTF-8"));
		// Returns the process id, a space, then the captured output. gerar relies on the id being
		// the first token.
		return r.getChildText("responseBody") + " " + out.toString("UTF-8");
	}

	@Test
	public void periodoInvalido() throws Exception {
		// An end date in 2024 crosses the year, and the process reports the error in its output
		// rather than in the response.
		assertTrue(iniciar("31/01/2024").contains(" ECF erro: Período deve estar dentro de um mesmo ano."));
	}

	private List<String> gerar() throws Exception {
		// Ending on 31/12/2023 gives a full valid year.
		String id = iniciar("31/12/2023").split(" ")[0];
		File dir = new File(repo, "Contabilidade/ecf");
		// Exactly two files carry the id: the .txt read below and its companion, which
		// gerarArquivo reads as the .error file.
		assertEquals(id, 2, dir.list((d, n) -> n.contains(id)).length);
		// Reads with the default charset, so accented text depends on the platform charset used
		// when the file was written.
		return Files.readAllLines(new File(dir, dir.list((d, n) -> n.contains(id) && n.endsWith(".txt"))[0]).toPath(), Charset.defaultCharset());
	}

	@Test
	public void gerarArquivo() throws Exception {
		List<String> linhas = gerar();
		String txt = String.join("\n", linhas);
		assertTrue(txt, linhas.get(0).startsWith("|0000|LECF|0004|12345678000195|EMPRESA TESTE LTDA|0|0|||01012023|31122023|"));
		assertTrue(txt, txt.contains("|0990|7|\n|J001|0|\n|J050|01012022|01|S|1|1||ATIVO|"));
		assertTrue(txt, txt.contains("|K155|1.1||0,00|D|10000,00|1200,00|8800,00|D|\n|K156|1.01.01.01.01|8800,00|D|"));
		assertTrue(txt, txt.contains("|K355|3.1||5000,00|C|") && txt.contains("|K355|3.2||1200,00|D|"));
		assertTrue(txt, txt.contains("|L001|0|\n|L100|1.01.01.01.01||13800,00|\n|L990|3|"));
		assertTrue(txt, txt.contains("|M300|1|Despesas nao dedutiveis||2|1200,00||\n|M310|3.2||1200,00|D|\n|M312|0011006202300000003|"));
		assertTrue(txt, txt.contains("|N030|01012023|31122023|A00|\n|N500|2||26200,00|\n|N630|1||1500,50|"));
		assertTrue(txt, txt.contains("|Y540|12345678000195|4723|") && !txt.contains("X600"));
		assertTrue(txt, txt.contains("|9900|M300|1|2|SPEDECF_DINAMICA_M300_A|"));
		// 9999 holds the total line count, its own line included.
		assertEquals("|9999|" + linhas.size() + "|", linhas.get(linhas.size() - 1));
		File dir = new File(repo, "Contabilidade/ecf");
		// The .error file lists configuration problems found while generating, without stopping
		// the output.
		String erro = new String(Files.readAllBytes(new File(dir, dir.list((d, n) -> n.endsWith(".error"))[0]).toPath()));
		// The Y600 query returns an X600 line, which is reported and left out of the output,
		// matching the missing X600 above.
		assertTrue(erro, erro.contains("Bloco:(Y) Registro:(600) Código:( ))\nMensagem: Registro (X600) não pertencente ao bloco configurado."));
		// X280 is configured to read a file that does not exist in this test, so the load fails
		// and is logged.
		assertTrue(erro, erro.contains("Bloco:(X) Registro:(280) Código:( ))\nMensagem: Não foi possível carregar o arquivo especificado."));
	}

	@Test
	public void saldosSemLinhaNoPeriodoESignatario() throws Exception {
		// Bancos with a 2022 balance and no January row, stock with a 2022 balance alone, cost centres, a signatory from 01/08.
		sql("UPDATE TCBEMP SET UTILCENCUS = 'S'; UPDATE TCBSAL SET SALDOINICMES = 2000 WHERE CODCTACTB = 3;"
				+ "INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, DESCRCTA, CODCTACTBPAI, GRAU, ANALITICA, CODGRUPOCTA, DTALTER) VALUES (4, 1, '1.3', 'ESTOQUE', 1, 2, 'S', '01', DATE '2022-01-01');"
				+ "INSERT INTO TCBVRF (CODCTACTB, TIPO, CODCENCUS, CODCTAREF) VALUES (4, 1, 0, '1.01.03.01.01');"
				+ "INSERT INTO TCBSAL (CODEMP, CODCTACTB, CODCENCUS, CODPROJ, REFERENCIA, SALDOINICMES, DEBMES, CREDMES) VALUES (1, 3, 0, 0, DATE '2022-11-01', 0, 2000, 0), (1, 4, 0, 0, DATE '2022-10-01', 0, 3500, 0);"
				+ "INSERT INTO TCBSIG (CODEMP, SEQUENCIA, NOMESIG, CPF, CODQUALIFICACAO, DTINI) VALUES (1, 2, 'MARIA SOCIA', '98765432100', '203', DATE '2023-08-01')");
		List<String> linhas = gerar();
		String txt = String.join("\n", linhas);
		// Account 1.2 opens at 2000 D and takes 5000 of debits: 2000 + 5000 - 0 = 7000 D.
		assertTrue(txt, txt.contains("|K155|1.2|0|2000,00|D|5000,00|0,00|7000,00|D|"));
		// Stock has no 2023 row, so its 2022 debit of 3500 is both the opening and the closing
		// balance, with the K156 mapping following it.
		assertTrue(txt, txt.contains("|K155|1.3|0|3500,00|D|0,00|0,00|3500,00|D|\n|K156|1.01.03.01.01|3500,00|D|"));
		assertTrue(txt, txt.contains("|1.3|1|ESTOQUE|\n|J051|0|1.01.03.01.01|"));
		// The signatory adds one 0930 line, so block 0 closes at 8 lines instead of the 7 in
		// gerarArquivo.
		assertTrue(txt, txt.contains("|0930|MARIA SOCIA|98765432100|203|00000000000|||\n|0990|8|"));
		assertEquals("|9999|" + linhas.size() + "|", linhas.get(linhas.size() - 1));
	}

	@Test
	public void scpInformaSeuCnpjComoCodigoScp() throws Exception {
		// The SCP (type 2): the ostensive partner's CNPJ in field 4, the SCP's own CNPJ as COD_SCP.
		sql("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, CGC) VALUES (2, 'SOCIA OSTENSIVA', '11222333000181');"
				+ "UPDATE TSIEMP SET CODEMPMATRIZ = 2 WHERE CODEMP = 1; UPDATE TCBEMP SET TPOEMPRESA = 2");
		// Type 2 links company 1 to matrix company 2.
		String linha = gerar().get(0);
		// Field 4 holds company 2's CNPJ, and the line ends with type 2 and company 1's own CNPJ.
		assertTrue(linha, linha.startsWith("|0000|LECF|0004|11222333000181|") && linha.endsWith("|2|12345678000195|"));
	}

	@Test
	public void parametrosDoProcessoComEComercialNoNomeDaEmpresa() throws Exception {
		Element r = call("GeracaoECFSP.gerarArquivo", "<params><CODEMP>1</CODEMP><DESCREMPRESA>A &amp; B</DESCREMPRESA><DTINICIAL>01/01/2023</DTINICIAL>"
				+ "<DTFINAL>31/12/2023</DTFINAL><USACONFIGBLOCO>false</USACONFIGBLOCO><TIPOECF>0</TIPOECF><INDICADORSITUACAO>0</INDICADORSITUACAO><VERSAOLAYOUT>4</VERSAOLAYOUT></params>");
		// Output is discarded; only the stored process parameters matter here.
		BackgroundProcess.getInstance().awaitAll(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
		String params = q("SELECT PARAMS FROM TSIPRC WHERE IDPROC = ?", r.getChildText("responseBody"));
		// The stored PARAMS must parse as XML and give back the raw ampersand, which requires it
		// to be escaped when stored.
		assertEquals("A & B", new SAXBuilder().build(new StringReader(params)).getRootElement().getChild("parametros").getChild("descEmp").getAttributeValue("value"));
	}

	@Test
	public void sqlComCodigoSemValorGeraZero() throws Exception {
		// The N500 query sums entries of the first day only. When the SUM finds no entry it yields
		// null, and N500 must still print 0,00.
		sql("UPDATE TCBECF SET CMDSQL = 'SELECT SUM(VLRLANC) FROM TCBLAN WHERE CODEMP = :CODEMP AND DTMOV = :DTINI' WHERE BLOCO = 'N' AND REGISTRO = 500");
		assertTrue(String.join("\n", gerar()).contains("|N030|01012023|31122023|A00|\n|N500|2||0,00|"));
	}

	private Element comArquivo(String service, String body, String chave, File arquivo) throws Exception {
		// With a null file the call goes out without an upload, which lets the test reach the
		// missing-session-file message.
		return arquivo == null ? call(service, body) : call(service, body, chave, arquivo.getName(), Files.readAllBytes(arquivo.toPath()));
	}

	@Test
	public void adicionarERemoverArquivo() throws Exception {
		File txt = tmp.newFile("incentivos x280.txt");
		Files.write(txt.toPath(), "|X280|1|10000,00|\r\n|X280|2|2500,00|\r\n".getBytes());
		// An empty nameOldFile means nothing is replaced. chaveSessao names the session key the
		// upload travels under, so it must match the "arq" passed to comArquivo.
		String config = "<config chaveSessao=\"arq\" codEmpresa=\"1\" bloco=\"X\" registro=\"280\" codigo=\"\" nameOldFile=\"\"/>";
		Element r = comArquivo("ConfiguradorBlocoRegistroSP.adicionarArquivo", config, "arq", txt);
		assertEquals(xml(r), "1", r.getAttributeValue("status"));
		// The stored name is company_blockregister_name with spaces turned into underscores:
		// "incentivos x280.txt" becomes 1_X280_incentivos_x280.txt.
		File salvo = new File(repo, "Contabilidade/ECF/Arquivos/1_X280_incentivos_x280.txt");
		assertTrue(salvo.exists());
		// The configuration row keeps the original upload name, spaces included.
		assertEquals("incentivos x280.txt", arquivoSkw());
		// The file's two X280 lines are copied into block X, which closes at 4: X001, two X280
		// lines and X990.
		assertTrue(String.join("\n", gerar()).contains("|X001|0|\n|X280|1|10000,00|\n|X280|2|2500,00|\n|X990|4|"));

		File sql = tmp.newFile("config.sql");
		r = comArquivo("ConfiguradorBlocoRegistroSP.adicionarArquivo", config, "arq", sql);
		// Only txt uploads are accepted, and the name goes into the message.
		assertEquals("O arquivo config.sql não possui extensão (txt).", r.getChildText("statusMessage"));
		r = comArquivo("ConfiguradorBlocoRegistroSP.adicionarArquivo", config, "arq", null);
		assertEquals("Arquivo não encontrado na sessão. Envie o arquivo novamente.", r.getChildText("statusMessage"));

		r = call("ConfiguradorBlocoRegistroSP.removerArquivo",
				"<params codEmpresa=\"1\" bloco=\"X\" registro=\"280\" codigo=\"\" nomeArquivo=\"incentivos x280.txt\"/>");
		assertEquals(xml(r), "1", r.getAttributeValue("status"));
		// Removal deletes the stored file and clears ARQUIVOSKW to null.
		assertFalse(salvo.exists());
		assertEquals(null, arquivoSkw());
	}

	@Test
	public void configuracaoCompartilhadaLeArquivoDaEmpresaDaConfiguracao() throws Exception {
		// Company 1 generates with the block configuration of company 2 (CODEMPPLACTA), whose X280 entry has the file.
		sql("UPDATE TCBEMP SET CODEMPPLACTA = 2; UPDATE TCBECF SET CODEMP = 2 WHERE BLOCO = 'X'");
		File txt = tmp.newFile("x280.txt");
		Files.write(txt.toPath(), "|X280|1|10000,00|\r\n".getBytes());
		// The file is uploaded under company 2, so generation must look in company 2's
		// configuration to find it.
		comArquivo("ConfiguradorBlocoRegistroSP.adicionarArquivo", "<config chaveSessao=\"arq\" codEmpresa=\"2\" bloco=\"X\" registro=\"280\" codigo=\"\" nameOldFile=\"\"/>", "arq", txt);
		usaConfigBloco = true;
		// Block X closes at 3: X001, one X280 line and X990.
		assertTrue(String.join("\n", gerar()).contains("|X001|0|\n|X280|1|10000,00|\n|X990|3|"));
	}

	private String arquivoSkw() throws Exception {
		// Reads the first block X row; the result of next() is not checked, so the fixture must
		// contain such a row.
		try (ResultSet rs = JapeDataSource.getConnection().createStatement().executeQuery("SELECT ARQUIVOSKW FROM TCBECF WHERE BLOCO = 'X'")) {
			rs.next();
			return rs.getString(1);
		}
	}

	private String validar(String bloco, String registro, String codigo, String codInstResp, String sql) throws Exception {
		Element r = call("ConfiguradorBlocoRegistroSP.validarSql", "<params><BLOCO>" + bloco + "</BLOCO><REGISTRO>" + registro + "</REGISTRO><CODIGO>"
				+ codigo + "</CODIGO><CODINSTRESP>" + codInstResp + "</CODINSTRESP><SQL>" + sql + "</SQL><CODEMP>1</CODEMP>"
				+ "<DTINICIAL>01/01/2023</DTINICIAL><DTFINAL>31/12/2023</DTFINAL></params>");
		// Answers "ok" for status 1, else the service's status message, so tests compare plain
		// strings.
		return "1".equals(r.getAttributeValue("status")) ? "ok" : r.getChildText("statusMessage");
	}

	@Test
	public void validarSql() throws Exception {
		String soma = "SELECT SUM(VLRLANC) FROM TCBLAN WHERE CODEMP = :CODEMP AND DTMOV BETWEEN :DTINI AND :DTFIM";
		assertEquals("ok", validar("N", "500", "2", "1", soma));
		// A Y540 query may return text columns, unlike the numeric N500 value.
		assertEquals("ok", validar("Y", "540", "", "1", "SELECT 'Y540', CGC FROM TSIEMP WHERE CODEMP = :CODEMP"));
		assertEquals("O script retorna mais de uma linha.", validar("N", "500", "2", "1", "SELECT VLRLANC FROM TCBLAN"));
		assertEquals("O script retorna mais de uma coluna.", validar("N", "500", "2", "1", "SELECT 1, 2 FROM DUAL"));
		assertEquals("O script retorna uma coluna não numérica.", validar("N", "500", "2", "1", "SELECT 'A' FROM DUAL"));
		// An empty result is refused for M300 code 1 and named by its dynamic-table key M300_A.
		assertEquals("Query do registro (M300_A) não retornou valores.", validar("M", "300", "1", "1", "SELECT 1 FROM DUAL WHERE 1 = 0"));
		assertEquals("Registro (X600) não pertencente ao bloco configurado.", validar("Y", "600", "", "1", "SELECT 'X600' FROM DUAL"));
		// With responsible instance 2 the N630 record has no dynamic table, and the message names
		// that table.
		assertTrue(validar("N", "630", "1", "2", soma).contains("tabela dinâmica do registro N630"));
	}

	@Test
	public void validarSqlSomaSemLancamentos() throws Exception {
		// A sum over a single day that finds no entries is still accepted.
		assertEquals("ok", validar("N", "500", "2", "1", "SELECT SUM(VLRLANC) FROM TCBLAN WHERE CODEMP = :CODEMP AND DTMOV = :DTINI"));
	}

	/**
	 * Arguments come in name/content pairs, so an odd count runs past the array end.
	 */
	private static void zip(File arquivo, String... nomeEConteudo) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(arquivo))) {
			for (int i = 0; i < nomeEConteudo.length; i += 2) {
				zip.putNextEntry(new ZipEntry(nomeEConteudo[i]));
				// Contents are written with the platform charset.
				zip.write(nomeEConteudo[i + 1].getBytes());
			}
		}
	}

	private Element atualizar() throws Exception {
		// The update runs on its own thread; the call only starts it and must answer status 1.
		assertEquals("1", call("PlanoDeContasSP.atualizarTabelasECF", "").getAttributeValue("status"));
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Joins every live thread named like the reported update, so the status read
			// afterwards is final.
			if (t.getName().equals(MonitorAtualizacaoTabelasECF.getInfoAtualizacao().getNome())) {
				t.join();
			}
		}
		return call("PlanoDeContasSP.getInfoAtualizacao", "").getChild("responseBody").getChild("atualizacaoInfo");
	}

	@Test
	public void atualizarTabelasECF() throws Exception {
		File pasta = new File(repo, "Contabilidade/ECF/TabelasDinamicas");
		pasta.mkdirs();
		// A non-zip file sits in the folder; the update must remove it too, as the empty-folder
		// check shows.
		Files.write(new File(pasta, "leiame.txt").toPath(), "nao e zip".getBytes());
		zip(new File(pasta, "tabelas.zip"),
				"SPEDECF_DINAMICA_N630_A_2023_1.txt", "CODIGO|DESCRICAO|DT_INI|DT_FIM|ORDEM|TIPO|FORMULA\n1|IRPJ devido|01012023||1|CA|x\n2|Titulo|01012023||2|R|x\n",
				"L100_A_2023_3.txt", "CODIGO|DESCRICAO|DT_INI|DT_FIM|ORDEM|TIPO|COD_SUP|NIVEL|NATUREZA\n1.01|CAIXA|01012023||2|A|1|5|01\n");
		Element info = atualizar();
		// Every file in the folder is consumed, zip or not.
		assertEquals(0, pasta.list().length);
		assertEquals("A", q("SELECT TIPOATUALIZACAO FROM TCBHID"));
		assertEquals(xml(info), "A", info.getChildText("tipoAtualizacao"));
		assertEquals("As tabelas dinâmicas foram atualizadas.", info.getChildText("observacoes"));
		// On success the start and last-run times reported by the service are the same.
		assertEquals(info.getChildText("dataInicio"), info.getChildText("dataUltimaExec"));
		try (ResultSet rs = JapeDataSource.getConnection().createStatement().executeQuery("SELECT (SELECT DESCRICAO FROM TCBDIN WHERE TABELA = 'N630_A' AND CODIGO = '1'), "
				+ "(SELECT COUNT(*) FROM TCBDIN WHERE TABELA = 'N630_A'), (SELECT ANALITICA || GRAU FROM TCBPLR WHERE TABELA = 'L100_A' AND CODCTAREF = '1.01'), "
				+ "(SELECT ANO || '/' || VERSAO FROM TCBTDR WHERE TABELA = 'L100_A') FROM DUAL")) {
			rs.next();
			// N630_A gets both rows, and its first description is read back. The L100_A row of
			// type A and level 5 lands as analytical S with grade 5, and the version 2023/3 comes
			// from the _2023_3 name suffix.
			assertEquals("IRPJ devido|2|S5|2023/3", rs.getString(1) + "|" + rs.getInt(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
		}
		// A file without a valid header: the failure, with its message, is the last word.
		zip(new File(pasta, "ruim.zip"), "SPEDECF_DINAMICA_N630_B_2023_1.txt", "1|IRPJ|01012023||1|CA|x\n");
		info = atualizar();
		// The last run overwrites the earlier success: type F with the processing error as its
		// note.
		assertEquals("F Erro ao processar arquivo: não foi encontrado dados corretos para processamento do mesmo.",
				info.getChildText("tipoAtualizacao") + " " + info.getChildText("observacoes"));
	}

	@Test
	public void atualizarTabelaECFComVersaoGravadaSemNomeDeArquivo() throws Exception {
		// The VERSAO row of M300_B initially holds a description instead of a file name.
		sql("UPDATE TCBDIN SET DESCRICAO = 'Tabela M300 parte B' WHERE TABELA = 'M300_B' AND CODIGO = 'VERSAO'");
		File pasta = new File(repo, "Contabilidade/ECF/TabelasDinamicas");
		pasta.mkdirs();
		zip(new File(pasta, "tabelas.zip"), "SPEDECF_DINAMICA_M300_B_2023_1.txt", "CODIGO|DESCRICAO|DT_INI|DT_FIM|ORDEM|TIPO|FORMULA\n1|Despesas|01012023||1|E|x\n");
		atualizar();
		// After the update M300_B holds the loaded row, and its VERSAO row records the file name
		// that was loaded.
		assertEquals("1 Despesas;VERSAO SPEDECF_DINAMICA_M300_B_2023_1.txt", q("SELECT CODIGO, DESCRICAO FROM TCBDIN WHERE TABELA = 'M300_B' ORDER BY CODIGO"));
	}
}
