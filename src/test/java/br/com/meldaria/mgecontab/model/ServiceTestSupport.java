package br.com.meldaria.mgecontab.model;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.After;
import org.junit.Before;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeDataSource;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.ServiceRunner;

/** Each test class gets its own in-memory database; each call runs through the start's dispatcher. */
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

	protected Element call(String service, String requestBody) throws Exception {
		Element body = new SAXBuilder().build(new StringReader("<requestBody>" + requestBody + "</requestBody>")).getRootElement();
		return ServiceRunner.call(new ServiceContext(service, (Element) body.detach()));
	}

	protected static String xml(Element e) {
		return new XMLOutputter().outputString(e);
	}
}
