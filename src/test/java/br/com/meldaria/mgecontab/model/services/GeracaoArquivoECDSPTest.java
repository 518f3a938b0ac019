/*
 * Drives the ECD bookkeeping-file service end to end against a database loaded from a script. Each
 * test builds a generation request with gerar, and arquivos waits for the background process,
 * requires it to have finished, and unpacks the zip named after the process id from a temporary
 * repository. conferir then checks the counts each file must carry before the test looks for
 * specific lines. The repository property is set again before every test, so each generation
 * writes into its own empty folder.
 */
package br.com.meldaria.mgecontab.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;

import br.com.meldaria.jape.core.JapeDataSource;
import br.com.meldaria.mgecontab.model.ServiceTestSupport;
import br.com.meldaria.modelcore.util.BackgroundProcess;

public class GeracaoArquivoECDSPTest extends ServiceTestSupport {

	private File repo;

	@Before
	public void dados() throws Exception {
		// A new temporary directory per test keeps zips from earlier runs out of the file search
		// in arquivos, which takes the first match.
		repo = Files.createTempDirectory("ecd").toFile();
		// The service reads its repository root from this system property, so it must be set
		// before any generation call.
		System.setProperty("mgecontab.repositorio", repo.getPath());
		sql("RUNSCRIPT FROM 'classpath:/br/com/meldaria/mgecontab/model/services/dadosECD.sql'");
	}

	/**
	 * Company 1, the DIARIO book nature, layout 9 and instance 1 are fixed. Only the form, the
	 * period and the credit/debit balance check vary between tests. Dates go in as dd/MM/yyyy
	 * text.
	 */
	private Element gerar(String forma, String dtIni, String dtFim, boolean validar) throws Exception {
		return call("GeracaoArquivoECDSP.gerarArquivo", "<params><CODEMP>1</CODEMP><DTINICIAL>" + dtIni + "</DTINICIAL><DTFINAL>" + dtFim
				+ "</DTFINAL><FORMAESCRITURACAO>" + forma + "</FORMAESCRITURACAO><NATLIVRO>DIARIO</NATLIVRO><VERSAOLAYOUT>9</VERSAOLAYOUT>"
				+ "<ULTINSTESCRITURACAO>1</ULTINSTESCRITURACAO><VALIDARCREDITODEBITO>" + validar + "</VALIDARCREDITODEBITO></params>");
	}

	/** Waits for the process and answers the text files of its zip by name. */
	private Map<String, String> arquivos(Element resp) throws Exception {
		// The response body holds only the id of the background process, which names both the
		// TSIPRC row and the zip file.
		String idProc = resp.getChild("responseBody").getText();
		// Blocks until every queued background process ends, so the status row and the zip exist
		// when they are read below.
		BackgroundProcess.getInstance().awaitAll(new PrintStream(System.out));
		ResultSet rs = JapeDataSource.getConnection().createStatement().executeQuery("SELECT STATUS, MSGRESULT FROM TSIPRC WHERE IDPROC = '" + idProc + "'");
		assertTrue(rs.next());
		// The process must end with status F; the stored result message is the assertion text, so
		// a failure shows its cause.
		assertEquals(rs.getString(2), "F", rs.getString(1));
		// TreeMap keeps entries sorted by name, and the tests rely on that order when they take
		// the first file.
		Map<String, String> result = new TreeMap<String, String>();
		// Zips are found by the id suffix, for example a name ending in "42.zip" for process 42;
		// zips[0] is null-unsafe if nothing was written.
		File[] zips = new File(repo, "Contabilidade/ecd").listFiles((d, n) -> n.endsWith(idProc + ".zip"));
		try (ZipFile zip = new ZipFile(zips[0])) {
			for (ZipEntry e : java.util.Collections.list(zip.entries())) {
				// Entries are decoded as ISO-8859-1, the same charset used later to hash a file,
				// so the bytes and the text agree.
				result.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		return result;
	}

	/** Every line |REG|...|; 9900 equals the lines of each record; x990, 9999, I030 and J900 carry the counts. */
	private List<String> conferir(String texto) {
		// A J800 block embeds a whole attached file, whose lines need not follow the record
		// format. The lazy dot-all regex collapses each J800 to J800FIM span into one J800 line
		// before the text is split on CRLF.
		List<String> linhas = Arrays.asList(texto.replaceAll("(?s)\\|J800\\|.*?\\|J800FIM\\|", "|J800|").split("\r\n"));
		Map<String, Integer> qtd = new HashMap<String, Integer>();
		Map<String, Integer> bloco = new HashMap<String, Integer>();
		for (String l : linhas) {
			assertTrue(l, l.startsWith("|") && l.endsWith("|"));
			// Splitting "|I155|2.1||..." on bars gives an empty index 0, so index 1 is the record
			// code; this counts lines per code.
			qtd.merge(l.split("\\|")[1], 1, Integer::sum);
			// The first character of the code is its block, so "I155" and "I200" both add to block
			// I.
			bloco.merge(l.substring(1, 2), 1, Integer::sum);
		}
		int reg9900 = 0;
		for (String l : linhas) {
			String[] f = l.split("\\|");
			if (f[1].equals("9900")) {
				// A 9900 line names a code at index 2 and claims its count at index 3. For
				// example, three I200 lines need "|9900|I200|3|".
				assertEquals(l, qtd.get(f[2]), Integer.valueOf(f[3]));
				reg9900++;
			} else if (f[1].endsWith("990")) {
				// Codes such as I990 or 9990 close a block and must equal the number of lines in
				// it, including their own opening and closing lines.
				assertEquals(l, bloco.get(f[1].substring(0, 1)), Integer.valueOf(f[2]));
			} else if (f[1].equals("9999") || f[1].equals("I030") || f[1].equals("J900")) {
				// 9999, I030 and J900 each hold the total line count of the file, at split index
				// 2, 5 and 6 respectively.
				assertEquals(l, linhas.size(), Integer.parseInt(f[f[1].equals("9999") ? 2 : f[1].equals("I030") ? 5 : 6]));
			}
		}
		// Each distinct code must appear in exactly one 9900 line, so the number of 9900 lines
		// equals the number of distinct codes.
		assertEquals(qtd.size(), reg9900);
		return linhas;
	}

	@Test
	public void gerarArquivoFormaG() throws Exception {
		// Form G over two months with the balance check on yields a single book file.
		Map<String, String> arquivos = arquivos(gerar("G", "01/01/2024", "29/02/2024", true));
		assertEquals(1, arquivos.size());
		List<String> linhas = conferir(arquivos.values().iterator().next());
		// The 0000 line carries the period as ddMMyyyy, so 29/02/2024 becomes 29022024.
		assertEquals("|0000|LECD|01012024|29022024|EMPRESA TESTE LTDA|12345678000195|SP|111222333|3550308|4455||0|0|0||0|0||N|N|", linhas.get(0));
		assertTrue(linhas.contains("|I155|2.1||1000,00|C|0,00|0,00|1000,00|C|"));
		assertTrue(linhas.contains("|I200|00129022024000000090000000003|29022024|1300,50|E|"));
		assertTrue(linhas.contains("|J100|2|1|P|PASSIVO E PATRIMONIO LIQUIDO|2300,50|C|0,00|D||"));
		assertTrue(linhas.contains("|J150|R9|1|RESULTADO DO EXERCICIO|1300,50|P|0,00|P||"));
		ResultSet rs = JapeDataSource.getConnection().createStatement()
				.executeQuery("SELECT SALDOINICMES, DEBMES, CREDMES FROM TCBSAL WHERE CODCTACTB = 5 AND REFERENCIA = DATE '2024-02-01'");
		assertTrue(rs.next());
		// Generation leaves the February opening balance of account 5 at -1000. compareTo ignores
		// the scale difference between -1000 and a stored -1000.00.
		assertEquals(0, new BigDecimal("-1000").compareTo(rs.getBigDecimal(1)));
	}

	@Test
	public void gerarArquivoFormaRComSituacaoEspecial() throws Exception {
		// A special-situation date on 31/01 splits the yearly form R generation, so the first file
		// ends on 31012024.
		sql("INSERT INTO TCBISE (CODEMP, DTMOV, CODISE) VALUES (1, DATE '2024-01-31', 1)");
		// The J800 attachment is registered under company 1 and must exist as a file under the
		// repository path built below.
		sql("INSERT INTO TCBAAECD (CODEMP, TIPODOC, DESCRICAO, NOMEARQUIVOSKW) VALUES (1, '010', 'NOTAS EXPLICATIVAS', 'notas.rtf')");
		// The RTF contains CRLF line breaks that would break the line format checks; the J800
		// collapse in conferir absorbs them.
		File rtf = new File(repo, "Contabilidade/arquivoJ800/empresa1/notas.rtf");
		rtf.getParentFile().mkdirs();
		Files.writeString(rtf.toPath(), "{\\rtf1\\ansi\r\nNotas\r\n}");
		Map<String, String> arquivos = arquivos(gerar("R", "01/01/2024", "31/12/2024", false));
		// Form R produces book files plus auxiliary files whose names end in _Z.txt; all four are
		// checked by conferir.
		assertEquals(4, arquivos.size());
		for (Map.Entry<String, String> e : arquivos.entrySet()) {
			List<String> linhas = conferir(e.getValue());
			if (e.getKey().endsWith("_Z.txt")) {
				// The auxiliary book's I030 opening term must state its own line count.
				assertTrue(e.getValue().contains("\r\n|I030|TERMO DE ABERTURA|2|RAZAO AUXILIAR DE CLIENTES|" + linhas.size() + "|"));
				// SHA-1 of the auxiliary file's ISO-8859-1 bytes, written as 40 uppercase hex
				// digits with leading zeros kept by %040X.
				String hash = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(e.getValue().getBytes(StandardCharsets.ISO_8859_1))));
				// The main file's name is the auxiliary name without "_1.2_Z", and its I012 line
				// must carry that hash.
				assertTrue(arquivos.get(e.getKey().replace("_1.2_Z", "")).contains("|I012|2|RAZAO AUXILIAR DE CLIENTES|0|" + hash + "|"));
			}
		}
		// The first name in sorted order is the January file, as its 0000 dates confirm.
		String janeiro = arquivos.get(arquivos.keySet().iterator().next());
		assertTrue(janeiro.startsWith("|0000|LECD|01012024|31012024|EMPRESA TESTE LTDA|12345678000195|SP|111222333|3550308|4455|4|"));
		// I355 lists 3.1 at 1500,50 C right after the I350 closing of 31/01.
		assertTrue(janeiro.contains("|I350|31012024|\r\n|I355|3.1||1500,50|C|\r\n"));
	}

	@Test
	public void recusaPeriodoInvalidoEPerguntaSeHaLoteDesbalanceado() throws Exception {
		// A start date after the end date is refused at once with a status message, without
		// starting a process.
		Element resp = gerar("G", "01/03/2024", "29/02/2024", false);
		assertEquals("Informe um período válido.", resp.getChildText("statusMessage"));
		// A lone debit of 10 in lot 5 with no matching credit leaves that lot unbalanced.
		sql("INSERT INTO TCBLAN (CODEMP, REFERENCIA, NUMLOTE, NUMLANC, TIPLANC, CODCTACTB, DTMOV, VLRLANC) VALUES (1, DATE '2024-02-01', 5, 1, 'D', 2, DATE '2024-02-20', 10)");
		resp = gerar("G", "01/01/2024", "29/02/2024", true);
		// With the check on, an unbalanced lot makes the service ask the user through the
		// QUESTIONAR_USUARIO attribute instead of starting generation.
		assertEquals("true", resp.getChild("responseBody").getAttributeValue("QUESTIONAR_USUARIO"));
	}

	@Test
	public void registro0150TrazInscricaoSuframaDoParticipante() throws Exception {
		// The participant SUFRAMA value must appear as the last field of its 0150 record.
		sql("UPDATE TGFPAR SET SUFRAMA = '200400401' WHERE CODPARC = 100");
		List<String> linhas = conferir(arquivos(gerar("G", "01/01/2024", "29/02/2024", false)).values().iterator().next());
		assertTrue(linhas.contains("|0150|000000100|CLIENTE A SA|01058|98765432000110|||SP|999888||3550308||200400401|"));
	}

	@Test
	public void parametrosDoProcessoComEComercialNoNomeDaEmpresa() throws Exception {
		// The escaped ampersand in DESCREMPRESA arrives at the service as "TESTE & FILHOS".
		Element resp = call("GeracaoArquivoECDSP.gerarArquivo", "<params><CODEMP>1</CODEMP><DESCREMPRESA>TESTE &amp; FILHOS</DESCREMPRESA>"
				+ "<DTINICIAL>01/01/2024</DTINICIAL><DTFINAL>29/02/2024</DTFINAL><FORMAESCRITURACAO>G</FORMAESCRITURACAO><NATLIVRO>DIARIO</NATLIVRO>"
				+ "<VERSAOLAYOUT>9</VERSAOLAYOUT><ULTINSTESCRITURACAO>1</ULTINSTESCRITURACAO><VALIDARCREDITODEBITO>false</VALIDARCREDITODEBITO></params>");
		arquivos(resp);
		String params = q("SELECT PARAMS FROM TSIPRC WHERE IDPROC = ?", resp.getChild("responseBody").getText());
		// PARAMS must still be well-formed XML, so the ampersand has to be escaped when stored;
		// the parse here fails otherwise.
		Element parametros = new SAXBuilder().build(new StringReader(params)).getRootElement().getChild("parametros");
		assertEquals("TESTE & FILHOS", parametros.getChild("descEmp").getAttributeValue("value"));
	}
}
