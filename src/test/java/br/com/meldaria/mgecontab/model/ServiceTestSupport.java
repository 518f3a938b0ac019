package br.com.meldaria.mgecontab.model;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.After;
import org.junit.Before;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeDataSource;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.ServiceRunner;

/** Each test gets its own in-memory database; each call runs through the start's dispatcher. */
public abstract class ServiceTestSupport {

	@Before
	public void openDatabase() throws Exception {
		System.setProperty("mgecontab.db.url", "jdbc:h2:mem:" + getClass().getSimpleName() + System.nanoTime()
				+ ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		System.setProperty("mgecontab.user", "0");
	}

	@After
	public void closeDatabase() throws Exception {
		JapeDataSource.release(false);
	}

	/** Runs the statement and commits it, as data put in the database before a call. */
	protected void sql(String sql, Object... values) throws Exception {
		Connection conn = JapeDataSource.getConnection();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			EntityFacade.bindAll(ps, values);
			ps.executeUpdate();
		}
		conn.commit();
	}

	protected static ServiceContext request(String service, String requestBody) throws Exception {
		Element body = new SAXBuilder().build(new StringReader("<requestBody>" + requestBody + "</requestBody>")).getRootElement();
		return new ServiceContext(service, (Element) body.detach());
	}

	protected Element call(String service, String requestBody) throws Exception {
		return ServiceRunner.call(request(service, requestBody));
	}

	/** The call with an upload stored in the session under chave. */
	protected Element call(String service, String requestBody, String chave, String nome, byte[] conteudo) throws Exception {
		ServiceContext ctx = request(service, requestBody);
		ctx.getSessionAttributes().put(chave, ServiceRunner.fileItem(nome, conteudo));
		return ServiceRunner.call(ctx);
	}

	/** Rows of the query, columns separated by spaces, rows by ';' (numbers without trailing zeros). */
	protected String q(String sql, Object... values) throws Exception {
		try (PreparedStatement ps = JapeDataSource.getConnection().prepareStatement(sql)) {
			EntityFacade.bindAll(ps, values);
			try (ResultSet rs = ps.executeQuery()) {
				StringBuilder sb = new StringBuilder();
				while (rs.next()) {
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						Object v = rs.getObject(i);
						sb.append(i > 1 ? " " : sb.length() > 0 ? ";" : "").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
					}
				}
				return sb.toString();
			}
		}
	}

	protected static String xml(Element e) {
		return new XMLOutputter().outputString(e);
	}
}
