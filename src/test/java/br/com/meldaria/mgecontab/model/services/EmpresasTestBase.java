/*
 * Builds the shared accounting fixture and offers helpers for adding entries and reading error
 * messages. dados inserts companies 1 to 4, accounting settings for 1, 2 and 4 only, a chart of
 * fifteen accounts for company 1, and eight entries. lote writes one lot plus a debit/credit row
 * pair, and erro extracts the status message from a service reply. The subclasses shown call dados
 * from their setup.
 */
package br.com.meldaria.mgecontab.model.services;

import java.math.BigDecimal;

import org.jdom.Element;

import br.com.meldaria.mgecontab.model.ServiceTestSupport;

/** Companies 1 (owns the chart, mask 9.9.99) and 2 (uses it), entries of Jan-Mar 2024 and their balances. */
public abstract class EmpresasTestBase extends ServiceTestSupport {

	protected void dados() throws Exception {
		// Company 3 gets a TSIEMP row only, which the destination check in the consolidation tests
		// uses as an existing company that is not a consolidation company.
		for (int e = 1; e <= 4; e++) {
			sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL, COREMPRESA) VALUES (?, ?, ?, ?)", e, "Empresa " + e, "Empresa " + e + " Ltda", e);
		}
		sql("INSERT INTO TCBEMP (CODEMP, REFERENCIA, DTINICPERCTB, DTFIMPERCTB, DTABERTURA, CODEMPPLACTA, MASCCTA, CODCTACTBENCRES, UTILCENCUS, PERALTQDCOM)"
				+ " VALUES (1, DATE '2024-03-01', DATE '2024-01-01', DATE '2024-12-31', DATE '2020-01-01', 1, '9\\.9\\.99', 9, 'S', 'S')");
		sql("INSERT INTO TCBEMP (CODEMP, REFERENCIA, DTINICPERCTB, DTFIMPERCTB, DTABERTURA, CODEMPPLACTA, MASCCTA)"
				+ " VALUES (2, DATE '2024-03-01', DATE '2024-01-01', DATE '2024-12-31', DATE '2021-06-01', 1, '9\\.9\\.99')");
		// Company 4 owns its own chart (CODEMPPLACTA 4), and its reference equals its period
		// start.
		sql("INSERT INTO TCBEMP (CODEMP, REFERENCIA, DTINICPERCTB, DTFIMPERCTB, DTABERTURA, CODEMPPLACTA, MASCCTA)"
				+ " VALUES (4, DATE '2024-01-01', DATE '2024-01-01', DATE '2024-12-31', DATE '2024-01-01', 4, '9\\.9\\.99')");
		// Each item is "code:parent", where parent is the 1-based position of another item,
		// because CODCTACTB is i + 1. For example, "1.1.01:2" is account 3 under account 2, "1.1".
		// Items without a parent are roots.
		String[] contas = { "1", "1.1:1", "1.1.01:2", "1.1.02:2", "2", "2.1:5", "2.1.01:6", "2.1.02:6", "2.1.03:6", "3", "3.1:10", "3.1.01:11", "3.2:10",
				"3.2.01:13", "3.2.02:13" };
		for (int i = 0; i < contas.length; i++) {
			String[] c = contas[i].split(":");
			sql("INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, DESCRCTA, CODCTACTBPAI, CENCUSOBRIG) VALUES (?, 1, ?, ?, ?, ?)", i + 1, c[0], "CONTA " + c[0],
					c.length > 1 ? new BigDecimal(c[1]) : null, i == 14 ? "S" : "N");
		}
		// Account numbers used below: 3 is 1.1.01, 4 is 1.1.02, 12 is 3.1.01, 14 is 3.2.01 and 15
		// is 3.2.02.
		lote(1, "2024-01-01", 1, "10/01/2024", 1, 3, 12, 1000, 0);
		lote(1, "2024-01-01", 1, "10/01/2024", 2, 14, 3, 300, 0);
		lote(1, "2024-02-01", 1, "10/02/2024", 1, 4, 12, 500, 0);
		lote(1, "2024-02-01", 1, "10/02/2024", 2, 15, 4, 200, 10101);
		lote(1, "2024-03-01", 1, "10/03/2024", 1, 3, 12, 800, 0);
		lote(1, "2024-03-01", 1, "20/03/2024", 2, 14, 3, 100, 0);
		lote(2, "2024-01-01", 1, "05/01/2024", 1, 3, 12, 400, 0);
		lote(2, "2024-03-01", 2, "05/03/2024", 1, 14, 3, 50, 0);
	}

	/** One entry: debit deb (cost centre cc), credit cred, in lot numLote (created when missing). */
	protected void lote(int emp, String ref, int numLote, String dtMov, int numLanc, int deb, int cred, double vlr, int cc) throws Exception {
		// H2's MERGE ... KEY inserts the lot once and updates it on later calls with the same
		// company, reference and number. So DTMOV ends as the last call's date, e.g. 20/03/2024
		// for company 1's March lot. ref is concatenated into a DATE literal and must be
		// yyyy-mm-dd, while dtMov is DD/MM/YYYY.
		sql("MERGE INTO TCBLOT (CODEMP, REFERENCIA, NUMLOTE, DTMOV) KEY (CODEMP, REFERENCIA, NUMLOTE) VALUES (?, DATE '" + ref + "', ?, TO_DATE(?, 'DD/MM/YYYY'))",
				emp, numLote, dtMov);
		String ins = "INSERT INTO TCBLAN (CODEMP, REFERENCIA, NUMLOTE, NUMLANC, TIPLANC, CODCTACTB, CODCONPAR, CODCENCUS, VLRLANC, DTMOV) VALUES (?, DATE '" + ref
				+ "', ?, ?, ?, ?, ?, ?, ?, TO_DATE(?, 'DD/MM/YYYY'))";
		// The D row carries the debited account, the credited one as counterpart, and cost centre
		// cc. The R row swaps the accounts, uses cost centre 0 and repeats the value, so each call
		// balances.
		sql(ins, emp, numLote, numLanc, "D", deb, cred, cc, vlr, dtMov);
		sql(ins, emp, numLote, numLanc, "R", cred, deb, 0, vlr, dtMov);
	}


	protected static String erro(Element resp) {
		// Returns null when the reply has no statusMessage child.
		return resp.getChildText("statusMessage");
	}
}
