/*
 * Seeds the shared fixture for the entry and lot tests before each test, and gives subclasses lanc
 * to insert entry rows straight into TCBLAN without going through any service.
 */
package br.com.meldaria.mgecontab.model.services;


import org.junit.Before;

import br.com.meldaria.mgecontab.model.ServiceTestSupport;

/** Company 1 (January 2024 open), accounts 10, 20, 30 (no manual entries), 40 (project required), lots 1, 2 and closed 9. */
public abstract class LancamentosTestSupport extends ServiceTestSupport {

	@Before
	public void dados() throws Exception {
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (1, 'UM')");
		// The company's current month is January 2024, its period is the whole year, and it uses
		// projects and cost centres.
		sql("INSERT INTO TCBEMP (CODEMP, REFERENCIA, DTINICPERCTB, DTFIMPERCTB, UTILPROJ, UTILCENCUS) VALUES (1, DATE '2024-01-01', DATE '2024-01-01', DATE '2024-12-31', 'S', 'S')");
		sql("INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, DESCRCTA) VALUES (10, 1, '1.1.01', 'CAIXA')");
		sql("INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, DESCRCTA) VALUES (20, 1, '1.1.02', 'BANCO')");
		sql("INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, DESCRCTA, PODELANCTOMANUAL) VALUES (30, 1, '3.1.01', 'RECEITA', 'N')");
		sql("INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, DESCRCTA, PROJOBRIG) VALUES (40, 1, '4.1.01', 'DESPESA', 'S')");
		sql("INSERT INTO TCBHIS (CODHISTCTB, HISTORICO) VALUES (1, 'PAGAMENTO')");
		for (int lote : new int[] { 1, 2, 9 }) {
			// Lot 9 is created closed (F) and lots 1 and 2 open (A), all dated 31/01/2024.
			sql("INSERT INTO TCBLOT (CODEMP, REFERENCIA, NUMLOTE, DTMOV, SITUACAO) VALUES (1, DATE '2024-01-01', ?, DATE '2024-01-31', ?)", lote, lote == 9 ? "F" : "A");
		}
	}

	/** Inserts one entry row of company 1. */
	protected void lanc(String ref, int lote, int lanc, String tip, int seq, int cta, double vlr) throws Exception {
		// The reference is the first day of the month of ref: "31/01/2024" becomes "01/01/2024",
		// while DTMOV keeps ref itself. User 0 is recorded.
		sql("INSERT INTO TCBLAN (CODEMP, REFERENCIA, NUMLOTE, NUMLANC, TIPLANC, SEQUENCIA, CODCTACTB, VLRLANC, DTMOV, CODUSU) "
				+ "VALUES (1, TO_DATE('01' || SUBSTR(?, 3), 'DD/MM/YYYY'), ?, ?, ?, ?, ?, ?, TO_DATE(?, 'DD/MM/YYYY'), 0)", ref, lote, lanc, tip, seq, cta, vlr, ref);
	}

}
