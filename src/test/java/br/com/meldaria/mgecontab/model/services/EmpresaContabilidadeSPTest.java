/*
 * Tests the company accounting services: copying block and register settings between companies
 * (TCBECB/TCBECR and TCBEFB/TCBEFR), rebuilding monthly balances from a reference date, and saving
 * and deleting RTF attachments in a file repository. Each test starts from the fixture loaded by
 * dados. It then checks table contents or the status message the service returns.
 */
package br.com.meldaria.mgecontab.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;


public class EmpresaContabilidadeSPTest extends EmpresasTestBase {

	@Before
	public void setUp() throws Exception {
		dados();
	}

	@Test
	public void copiaBlocosDeOutraEmpresa() throws Exception {
		sql("INSERT INTO TCBECB (CODEMP, BLOCO, DESCRICAO) VALUES (1, 'I', 'I da 1'), (1, 'J', 'J da 1'), (2, 'I', 'I da 2')");
		sql("INSERT INTO TCBECR (CODEMP, BLOCO, REGISTRO, DESCRICAO) VALUES (1, 'I', 'I010', 'I010 da 1'), (1, 'J', 'J100', 'J100 da 1'), (2, 'I', 'I010', 'I010 da 2')");
		String req = "<params%s><empOrigem>1</empOrigem><empDestino>2</empDestino></params>";
		call("EmpresaContabilidadeSP.copiaBlocosDeOutraEmpresa", String.format(req, ""));
		assertEquals("I I da 2 null;J J da 1 0", q("SELECT BLOCO, DESCRICAO, CODUSU FROM TCBECB WHERE CODEMP = 2 ORDER BY 1"));
		assertEquals("I010 I010 da 2;J100 J100 da 1", q("SELECT REGISTRO, DESCRICAO FROM TCBECR WHERE CODEMP = 2 ORDER BY 1"));
		// With sobreporConfig="S", company 2's blocks and registers are replaced by company 1's
		// texts.
		call("EmpresaContabilidadeSP.copiaBlocosDeOutraEmpresa", String.format(req, " sobreporConfig=\"S\""));
		assertEquals("I I da 1;J J da 1", q("SELECT BLOCO, DESCRICAO FROM TCBECB WHERE CODEMP = 2 ORDER BY 1"));
		assertEquals("I010 I010 da 1;J100 J100 da 1", q("SELECT REGISTRO, DESCRICAO FROM TCBECR WHERE CODEMP = 2 ORDER BY 1"));
	}

	@Test
	public void copiaBlocosEFBDeOutraEmpresa() throws Exception {
		sql("INSERT INTO TCBEFB (CODEMP, BLOCO, DESCRICAO) VALUES (1, 'L', 'L da 1'), (1, 'M', 'M da 1'), (2, 'L', 'L da 2'), (2, 'N', 'N da 2')");
		sql("INSERT INTO TCBEFR (CODEMP, BLOCO, REGISTRO, GERARREGISTRO) VALUES (1, 'L', 'L100', 'N'), (1, 'M', 'M300', 'S'), (2, 'N', 'N500', 'S')");
		String req = "<params%s><empOrigem>1</empOrigem><empDestino>2</empDestino></params>";
		call("EmpresaContabilidadeSP.copiaBlocosEFBDeOutraEmpresa", String.format(req, ""));
		// Blocks follow the same add-what-is-missing rule, but registers are matched on their own.
		// L100 is added under company 2's existing block L, and N500 stays because company 1 has
		// no N.
		assertEquals("L L da 2;M M da 1;N N da 2", q("SELECT BLOCO, DESCRICAO FROM TCBEFB WHERE CODEMP = 2 ORDER BY 1"));
		assertEquals("L100 N;M300 S;N500 S", q("SELECT REGISTRO, GERARREGISTRO FROM TCBEFR WHERE CODEMP = 2 ORDER BY 1"));
		call("EmpresaContabilidadeSP.copiaBlocosEFBDeOutraEmpresa", String.format(req, " sobreporConfig=\"S\""));
		// Overwriting also removes what only the destination had: block N and register N500
		// disappear.
		assertEquals("L L da 1;M M da 1", q("SELECT BLOCO, DESCRICAO FROM TCBEFB WHERE CODEMP = 2 ORDER BY 1"));
		assertEquals("L100;M300", q("SELECT REGISTRO FROM TCBEFR WHERE CODEMP = 2 ORDER BY 1"));
		assertEquals("Valor obrigatório não informado: empDestino.", erro(call("EmpresaContabilidadeSP.copiaBlocosEFBDeOutraEmpresa", "<params><empOrigem>1</empOrigem></params>")));
	}

	@Test
	public void copiasSobrepondoAMesmaEmpresaMantemAConfiguracao() throws Exception {
		sql("INSERT INTO TCBECB (CODEMP, BLOCO, DESCRICAO) VALUES (1, 'I', 'I da 1'); INSERT INTO TCBECR (CODEMP, BLOCO, REGISTRO, DESCRICAO) VALUES (1, 'I', 'I010', 'I010 da 1')");
		sql("INSERT INTO TCBEFB (CODEMP, BLOCO, DESCRICAO) VALUES (1, 'L', 'L da 1'); INSERT INTO TCBEFR (CODEMP, BLOCO, REGISTRO, GERARREGISTRO) VALUES (1, 'L', 'L100', 'N')");
		String req = "<params sobreporConfig=\"S\"><empOrigem>1</empOrigem><empDestino>1</empDestino></params>";
		for (String servico : new String[] { "copiaBlocosDeOutraEmpresa", "copiaBlocosEFBDeOutraEmpresa" }) {
			// Both copy services refuse an equal origin and destination even with overwrite on.
			// The joins below confirm that company 1's settings survive.
			assertEquals("A empresa de destino deve ser diferente da empresa de origem.", erro(call("EmpresaContabilidadeSP." + servico, req)));
		}
		assertEquals("I I da 1 I010", q("SELECT B.BLOCO, B.DESCRICAO, R.REGISTRO FROM TCBECB B JOIN TCBECR R ON R.CODEMP = B.CODEMP AND R.BLOCO = B.BLOCO"));
		assertEquals("L L da 1 L100 N", q("SELECT B.BLOCO, B.DESCRICAO, R.REGISTRO, R.GERARREGISTRO FROM TCBEFB B JOIN TCBEFR R ON R.CODEMP = B.CODEMP AND R.BLOCO = B.BLOCO"));
	}

	@Test
	public void recomposicaoSaldo() throws Exception {
		// Corrupts the balances from February on and drops account 3's March row, so only a
		// recomputation from the entries can restore the expected figures.
		sql("UPDATE TCBSAL SET DEBMES = 999, SALDOINICMES = 5 WHERE CODEMP = 1 AND REFERENCIA >= DATE '2024-02-01'");
		sql("DELETE FROM TCBSAL WHERE CODEMP = 1 AND CODCTACTB = 3 AND REFERENCIA = DATE '2024-03-01'");
		call("EmpresaContabilidadeSP.recomposicaoSaldo", "<params CODEMP=\"1\" REFERENCIA=\"15/02/2024\"/>");
		// Account 3 has January debits of 1000 and credits of 300. So February opens at 700 with
		// no movement, and the recreated March row opens at 700 with an 800 debit and a 100
		// credit. The January row was never corrupted.
		assertEquals("01 0 1000 300;02 700 0 0;03 700 800 100", q("SELECT TO_CHAR(REFERENCIA, 'MM'), SALDOINICMES, DEBMES, CREDMES FROM TCBSAL WHERE CODEMP = 1 AND CODCTACTB = 3 ORDER BY 1"));
		// Account 12 is credited 1000 in January and 500 in February, giving openings of -1000 and
		// -1500.
		assertEquals("02 -1000 0 500;03 -1500 0 800", q("SELECT TO_CHAR(REFERENCIA, 'MM'), SALDOINICMES, DEBMES, CREDMES FROM TCBSAL WHERE CODEMP = 1 AND CODCTACTB = 12 AND REFERENCIA > DATE '2024-01-01' ORDER BY 1"));
		// Company 1's period ends on 31/12/2024, so a 2025 reference is refused.
		assertEquals("A referência para recomposição deve estar dentro do período contábil da empresa.",
				erro(call("EmpresaContabilidadeSP.recomposicaoSaldo", "<params CODEMP=\"1\" REFERENCIA=\"01/01/2025\"/>")));
	}

	@Test
	public void salvarEDeletarAnexo() throws Exception {
		File repo = Files.createTempDirectory("repo").toFile();
		// The repository root is pointed at a fresh temporary folder through this system property,
		// which is cleared at the end of the test.
		System.setProperty("mgecontab.repositorio", repo.getPath());
		// Type 010 is registered for company 1 beforehand, which is what makes the later insert of
		// 010 fail.
		sql("INSERT INTO TCBAAECD (CODEMP, TIPODOC) VALUES (1, '010')");
		// Stored names follow the pattern name_company_type plus the extension. In mode N, the
		// existing 010 record does not block saving.
		assertEquals("notas_1_011.rtf", anexo("notas.rtf", "011", "S").getChild("responseBody").getAttributeValue("NOMEARQUIVOSKW"));
		assertEquals("notas_1_010.rtf", anexo("notas.rtf", "010", "N").getChild("responseBody").getAttributeValue("NOMEARQUIVOSKW"));
		File pasta = new File(repo, "Contabilidade/arquivoJ800/empresa1");
		assertEquals("{\\rtf1 x}", new String(Files.readAllBytes(new File(pasta, "notas_1_011.rtf").toPath())));
		assertEquals("Já existe um anexo no Repositório de Arquivos para o tipo informado: 010 - Notas Explicativas.", erro(anexo("notas.rtf", "010", "S")));
		// A .txt name is refused for type 012, which has no record.
		assertEquals("O arquivo deve ter a extensão .rtf.", erro(anexo("notas.txt", "012", "S")));
		// Deleting by file name removes only that file; the 010 file in the same folder remains.
		call("EmpresaContabilidadeSP.deletarAnexo", "<params><CODEMP>1</CODEMP><NOMEARQUIVO>notas_1_011.rtf</NOMEARQUIVO></params>");
		assertFalse(new File(pasta, "notas_1_011.rtf").exists());
		assertTrue(new File(pasta, "notas_1_010.rtf").exists());
		System.clearProperty("mgecontab.repositorio");
	}

	private Element anexo(String nome, String tipoDoc, String insercao) throws Exception {
		// Sends the upload under the session key anexo, the value given in CHAVESESSAO, with the
		// chosen file name. The body is a short RTF text whose bytes are later compared with the
		// stored file.
		return call("EmpresaContabilidadeSP.salvarAnexo", "<params><CHAVESESSAO>anexo</CHAVESESSAO><CODEMP>1</CODEMP><TIPODOC>" + tipoDoc
				+ "</TIPODOC><ISMODOINSERCAO>" + insercao + "</ISMODOINSERCAO></params>", "anexo", nome, "{\\rtf1 x}".getBytes());
	}
}
