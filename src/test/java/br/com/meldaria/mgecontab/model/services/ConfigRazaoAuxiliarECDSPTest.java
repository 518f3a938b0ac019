/*
 * Checks the SQL validation service for the auxiliary ledger setting. validar sends a query with
 * company 1, the year 2024 and an account code, and the test reads the status or the message from
 * the reply.
 */
package br.com.meldaria.mgecontab.model.services;

import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Test;

import br.com.meldaria.mgecontab.model.ServiceTestSupport;

public class ConfigRazaoAuxiliarECDSPTest extends ServiceTestSupport {

	private Element validar(String sql, String codCtaCtb) throws Exception {
		return call("ConfigRazaoAuxiliarECDSP.validarSql", "<params><SQL>" + sql + "</SQL><CODEMP>1</CODEMP><DTINICIAL>01/01/2024</DTINICIAL>"
				+ "<DTFINAL>31/12/2024</DTFINAL><CODCTACTB>" + codCtaCtb + "</CODCTACTB></params>");
	}

	@Test
	public void validarSqlAceitaConsultaComLinhasERecusaOrderBy() throws Exception {
		sql("INSERT INTO TCBLAN (CODEMP, REFERENCIA, NUMLOTE, NUMLANC, TIPLANC, CODCTACTB, DTMOV, VLRLANC, COMPLHIST) "
				+ "VALUES (1, DATE '2024-01-01', 1, 1, 'D', 3, DATE '2024-01-15', 100, 'Venda')");
		// The named parameters line up with the CODEMP, CODCTACTB, DTINICIAL and DTFINAL fields
		// that validar sends. The one entry inserted above is on account 3, dated 15/01/2024.
		String sql = "select l.dtmov as data, l.complhist as historico, l.vlrlanc as valor from tcblan l"
				+ " where l.codemp = :codemp and l.codctactb = :codctactb and l.dtmov between :dtini and :dtfim";
		assertEquals("1", validar(sql, "3").getAttributeValue("status"));
		// Account 4 has no entries, so the same query returns no rows and is refused.
		assertEquals("Erro de validação da instrução SQL: A instrução SQL não retornou valores.", validar(sql, "4").getChildText("statusMessage"));
		assertEquals("Erro de validação da instrução SQL: A instrução SQL não pode conter a cláusula 'ORDER BY'.",
				validar(sql + " order by 1", "3").getChildText("statusMessage"));
	}
}
