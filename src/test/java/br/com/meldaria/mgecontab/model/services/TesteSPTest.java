/*
 * Checks three TesteSP services: listing TSIEXE rows, an empty transactional call, and the next
 * entry number.
 */
package br.com.meldaria.mgecontab.model.services;

import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Test;

import br.com.meldaria.mgecontab.model.ServiceTestSupport;

public class TesteSPTest extends ServiceTestSupport {

	@Test
	public void testeServicoListsTheCallingUsersRows() throws Exception {
		// The table is emptied first so the only rows are one for user 0 and one for user 1. Only
		// the user-0 row is expected back, which matches the test's name: the calling user's rows.
		sql("DELETE FROM TSIEXE");
		sql("INSERT INTO TSIEXE (CODIGO, NOME, CODUSU) VALUES (1, 'Meu', 0)");
		sql("INSERT INTO TSIEXE (CODIGO, NOME, CODUSU) VALUES (2, 'Outro', 1)");
		Element resp = call("TesteSP.testeServico", "");
		assertEquals("<responseBody><registros><registro><CODIGO>1</CODIGO><NOME>Meu</NOME></registro></registros></responseBody>",
				xml(resp.getChild("responseBody")));
	}

	@Test
	public void servicoTransacionalAnswersEmpty() throws Exception {
		// Success is status 1 with an empty response body.
		Element resp = call("TesteSP.servicoTransacional", "");
		assertEquals("1", resp.getAttributeValue("status"));
		assertEquals(0, resp.getChild("responseBody").getContentSize());
	}

	@Test
	public void proximoNumeroLancamentoFollowsTheHighestEntry() throws Exception {
		// With no entries the next number is 1. After an entry with NUMLANC 41 it becomes 42, one
		// past the highest.
		assertEquals("1", call("TesteSP.proximoNumeroLancamento", "").getChild("responseBody").getChild("lancamento").getAttributeValue("numero"));
		sql("INSERT INTO TCBLAN (CODEMP, REFERENCIA, NUMLOTE, NUMLANC, TIPLANC, SEQUENCIA, CODCTACTB, VLRLANC, DTMOV) "
				+ "VALUES (1, DATE '2024-01-01', 1, 41, 'D', 0, 1, 10, DATE '2024-01-05')");
		assertEquals("42", call("TesteSP.proximoNumeroLancamento", "").getChild("responseBody").getChild("lancamento").getAttributeValue("numero"));
	}
}
