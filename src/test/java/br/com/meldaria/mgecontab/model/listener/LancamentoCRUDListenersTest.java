/*
 * Exercises the paged loading of Lancamento records through CRUDServiceProvider.loadRecords. carga
 * builds the request and flattens each returned entity into a short text. The tests change TSIPAR
 * settings, insert entries with lanc and compare the flattened pages with the expected strings.
 */
package br.com.meldaria.mgecontab.model.listener;

import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Test;

import br.com.meldaria.mgecontab.model.services.LancamentosTestSupport;

public class LancamentoCRUDListenersTest extends LancamentosTestSupport {

	private String carga(String filtro, int pagina) throws Exception {
		// A null filter sends an empty expression. Any other value, even the empty string, is
		// appended after a CODEMP = 1 condition, so carga("", 1) and carga(null, 1) differ only in
		// that restriction.
		String criteria = filtro == null ? "<expression></expression>" : "<expression>this.CODEMP = ? " + filtro + "</expression><parameter type=\"N\">1</parameter>";
		Element r = call("CRUDServiceProvider.loadRecords", "<dataSet rootEntity=\"Lancamento\"><criteria>" + criteria + "</criteria><orderBy>NUMLOTE</orderBy>"
				+ "<property name=\"br.com.meldaria.mov.lancamentos.contabeis.paginaRequisitada\">" + pagina + "</property></dataSet>");
		StringBuilder sb = new StringBuilder();
		// Each entity becomes NUMLOTE, TIPLANC and SEQUENCIA run together, then debit/credit, then
		// the credit account code and its description, with rows separated by semicolons. So "1D1
		// 80/0 " is lot 1, D, sequence 1, 80 debited, with empty credit-account fields.
		for (Object o : r.getChild("responseBody").getChild("entities").getChildren()) {
			Element e = (Element) o;
			sb.append(sb.length() > 0 ? ";" : "").append(e.getChildText("NUMLOTE") + e.getChildText("TIPLANC") + e.getChildText("SEQUENCIA") + " " + n(e.getChildText("VLRDEB"))
					+ "/" + n(e.getChildText("VLRCRED")) + " " + e.getChildText("CODCTACTBCRED") + e.getChildText("DESCRCODCTACTBCRED"));
		}
		return sb.toString();
	}

	private static String n(String v) {
		// Normalises the scale so the expected strings don't depend on it: "80.00" becomes "80"
		// and "0.00" becomes "0". It throws on null or non-numeric text.
		return new java.math.BigDecimal(v).stripTrailingZeros().toPlainString();
	}

	@Test
	public void consultaAnswersOnePageAtATime() throws Exception {
		sql("UPDATE TSIPAR SET INTEIRO = 2 WHERE CHAVE = 'mge.configuracoes.tamanho.pagina'");
		lanc("10/01/2024", 1, 1, "D", 1, 10, 80);
		lanc("10/01/2024", 1, 1, "R", 2, 20, 80);
		lanc("10/01/2024", 2, 1, "D", 1, 10, 5);
		lanc("10/01/2024", 2, 1, "R", 2, 20, 5);
		// With a page size of 2, page 1 holds three rows and page 2 repeats 2D1 before 2R2, so
		// these assertions pin the exact rows of each page.
		assertEquals("1D1 80/0 ;1R2 0/80 ;2D1 5/0 ", carga("", 1));
		assertEquals("2D1 5/0 ;2R2 0/5 ", carga("", 2));
		assertEquals("1D1 80/0 ;1R2 0/80 ;2D1 5/0 ", carga(null, 1));
	}

	@Test
	public void partidaDobradaFoldsTheCreditRow() throws Exception {
		sql("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'contab.usa.lancamento.partida.dobrada'");
		lanc("10/01/2024", 1, 1, "D", 0, 10, 80);
		lanc("10/01/2024", 1, 1, "R", 0, 20, 80);
		lanc("10/01/2024", 2, 1, "D", 1, 10, 5);
		// With double-entry on, the R row of lot 1, which shares sequence 0, is not returned on
		// its own. Instead its account 20 and the description BANCO appear on the D row. Lot 2 has
		// no matching credit row, so its tail stays empty.
		assertEquals("1D0 80/0 20BANCO", carga("AND this.NUMLOTE = 1", 1));
		assertEquals("2D1 5/0 ", carga("AND this.NUMLOTE = 2", 1));
	}
}
