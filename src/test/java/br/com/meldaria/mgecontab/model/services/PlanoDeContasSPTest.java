/*
 * Exercises the PlanoDeContasSP chart-of-accounts services against the companies and accounts that
 * dados() loads. Each test sends an XML params body through call(). It then checks the response
 * XML, the database rows read back by q(), or the failure message that erro() gives. In the q()
 * expectations, rows are separated by ';' and columns by single spaces.
 */
package br.com.meldaria.mgecontab.model.services;

import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

public class PlanoDeContasSPTest extends EmpresasTestBase {

	/**
	 * Reloads the shared fixture before every test, because several tests below write to the
	 * tables.
	 */
	@Before
	public void setUp() throws Exception {
		dados();
	}

	@Test
	public void findEmpresasComMesmaMascara() throws Exception {
		// In the Java literal each dot of the mask is escaped as "\\.", so the XML carries
		// 9\.9\.99. Asking from company 4 is expected to return company 1 as the first match, and
		// company code 0 is refused.
		Element resp = call("PlanoDeContasSP.findEmpresasComMesmaMascara", "<params><codEmp>4</codEmp><mascara>9\\.9\\.99</mascara></params>");
		assertEquals("1", resp.getChild("responseBody").getChild("empresas").getChild("empresa").getChildText("CODEMP"));
		assertEquals("Selecione uma empresa (código 0).", erro(call("PlanoDeContasSP.findEmpresasComMesmaMascara", "<params><codEmp>0</codEmp><mascara>x</mascara></params>")));
	}

	@Test
	public void copiarPlanoDeContas() throws Exception {
		// Copying company 1's chart into company 4 should create 15 new rows with codes above 15.
		// The join below checks that copied accounts 1.1.02 and 3.2.02 hang under parents that
		// also belong to company 4, not under company 1's rows.
		call("PlanoDeContasSP.copiarPlanoDeContas", "<params><codEmpOrigem>1</codEmpOrigem><codEmpDestino>4</codEmpDestino></params>");
		assertEquals("15", q("SELECT COUNT(*) FROM TCBPLA WHERE CODEMP = 4 AND CODCTACTB > 15"));
		assertEquals("1.1.02 1.1 4;3.2.02 3.2 4", q("SELECT A.CTACTB, P.CTACTB, P.CODEMP FROM TCBPLA A JOIN TCBPLA P ON P.CODCTACTB = A.CODCTACTBPAI"
				+ " WHERE A.CODEMP = 4 AND A.CTACTB IN ('1.1.02', '3.2.02') ORDER BY 1"));
		assertEquals("A empresa de destino deve ser diferente da empresa de origem.",
				erro(call("PlanoDeContasSP.copiarPlanoDeContas", "<params><codEmpOrigem>1</codEmpOrigem><codEmpDestino>1</codEmpDestino></params>")));
	}

	@Test
	public void getSaldos() throws Exception {
		// Each returned entity becomes "REFERENCIA SALDOINICMES DEBMES SALDOFINAL CODCENCUS;". In
		// the expected text, March opens with February's 300,00D and ends at 400,00D after a
		// 100,00 debit. The final balance carries a D suffix, and a missing cost center leaves an
		// empty field.
		Element resp = call("PlanoDeContasSP.getSaldos", "<params><ctactb>3.2</ctactb><codemp>1</codemp><codempplacta>1</codempplacta></params>");
		StringBuilder sb = new StringBuilder();
		for (Object o : resp.getChild("responseBody").getChild("entities").getChildren()) {
			Element e = (Element) o;
			sb.append(e.getChildText("REFERENCIA")).append(' ').append(e.getChildText("SALDOINICMES")).append(' ').append(e.getChildText("DEBMES")).append(' ')
					.append(e.getChildText("SALDOFINAL")).append(' ').append(e.getChildText("CODCENCUS")).append(';');
		}
		assertEquals("01/2024 0,00 300,00 300,00D ;02/2024 0,00 200,00 200,00D 1.01.01;03/2024 300,00D 100,00 400,00D ;", sb.toString());
	}

	@Test
	public void getSaldosDeFimDeDezembroMostraOAnoDoCalendario() throws Exception {
		// A balance dated 30 December must still be labelled 12/2024, keeping the calendar year
		// rather than rolling into the next year.
		sql("INSERT INTO TCBSAL (CODEMP, CODCTACTB, CODCENCUS, CODPROJ, REFERENCIA, SALDOINICMES, DEBMES, CREDMES) VALUES (1, 8, 0, 0, DATE '2024-12-30', 0, 10, 0)");
		Element resp = call("PlanoDeContasSP.getSaldos", "<params><ctactb>2.1.02</ctactb><codemp>1</codemp><codempplacta>1</codempplacta></params>");
		assertEquals("12/2024", resp.getChild("responseBody").getChild("entities").getChild("entity").getChildText("REFERENCIA"));
	}

	@Test
	public void atualizaLancamentos() throws Exception {
		// Only account 3's four entries should be flagged S. Account 4's two entries keep N, which
		// shows the update is limited to the requested account.
		call("PlanoDeContasSP.atualizaLancamentos", "<params><CODEMP>1</CODEMP><CODCTACTB>3</CODCTACTB></params>");
		assertEquals("3 S 4;4 N 2", q("SELECT CODCTACTB, PARTLALUR_A, COUNT(*) FROM TCBLAN WHERE CODEMP = 1 AND CODCTACTB IN (3, 4) GROUP BY CODCTACTB, PARTLALUR_A ORDER BY 1"));
	}

	@Test
	public void getNextContaContabil() throws Exception {
		// Under the full mask, the next child of parent 5 at grade 2 is padded to 2.2.00. Once the
		// reduced-mask parameter is S, the same call yields 2.2. Parent 1 at grade 4 fails because
		// the mask has no room for that level.
		assertEquals("1.1.03", next(2, 3).getChild("responseBody").getChildText("contaContabil"));
		assertEquals("2.2.00", next(5, 2).getChild("responseBody").getChildText("contaContabil"));
		sql("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'mascara.reduzida.plano.contas'");
		assertEquals("2.2", next(5, 2).getChild("responseBody").getChildText("contaContabil"));
		assertEquals("A máscara não comporta um novo código para esse grau.", erro(next(1, 4)));
	}

	/**
	 * Builds the getNextContaContabil request for company 1 with the given parent code and grade.
	 */
	private Element next(int pai, int grau) throws Exception {
		return call("PlanoDeContasSP.getNextContaContabil", "<params><CODEMP>1</CODEMP><CODCTACTBPAI>" + pai + "</CODCTACTBPAI><GRAU>" + grau + "</GRAU></params>");
	}
}
