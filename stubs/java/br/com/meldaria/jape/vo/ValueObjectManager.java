// Stand-in for the ERP host's ValueObjectManager: copies request XML into a value object.
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

import br.com.meldaria.jape.core.EntityDictionary;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ValueObjectManager {

	private static final ValueObjectManager SINGLETON = new ValueObjectManager();

	public static ValueObjectManager getSingleton() {
		return SINGLETON;
	}

	/**
	 * Sets each column of the dao's entity named by an attribute or a child of elem (children win)
	 * from its text: numbers as BigDecimal, dates as dd/MM/yyyy [HH:mm[:ss]], others as text; empty
	 * text is null.
	 */
	public void updateValueObject(DynamicVO vo, Element elem, EntityDAO dao) throws Exception {
		Map<String, Integer> cols = EntityDictionary.get(dao.getEntityName())
				.getColumns(EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getConnection());
		for (Object a : elem.getAttributes()) {
			set(vo, cols, ((Attribute) a).getName(), ((Attribute) a).getValue());
		}
		for (Object c : elem.getChildren()) {
			set(vo, cols, ((Element) c).getName(), ((Element) c).getText());
		}
	}

	private static void set(DynamicVO vo, Map<String, Integer> cols, String name, String text) throws Exception {
		Integer type = cols.get(name.toUpperCase());
		if (type == null) {
			return;
		}
		String t = text == null ? "" : text.trim();
		Object value;
		if (t.isEmpty()) {
			value = null;
		} else if (type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER || type == Types.BIGINT
				|| type == Types.SMALLINT || type == Types.TINYINT || type == Types.DOUBLE || type == Types.FLOAT || type == Types.REAL) {
			value = new BigDecimal(t.replace(',', '.'));
		} else if (type == Types.DATE || type == Types.TIMESTAMP) {
			String pattern = t.length() > 16 ? "dd/MM/yyyy HH:mm:ss" : t.length() > 10 ? "dd/MM/yyyy HH:mm" : "dd/MM/yyyy";
			SimpleDateFormat fmt = new SimpleDateFormat(pattern);
			fmt.setLenient(false);
			value = new Timestamp(fmt.parse(t).getTime());
		} else {
			value = text;
		}
		vo.setProperty(name, value);
	}
}
