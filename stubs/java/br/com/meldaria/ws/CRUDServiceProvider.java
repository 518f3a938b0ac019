// Stand-in for the ERP host's CRUD service: loads the rows of an entity for a grid, through the
// listeners registered for it in META-INF/crud-listeners.properties (Entity=class,class...).
// Service CRUDServiceProvider.loadRecords; request body:
//   <dataSet rootEntity="Lancamento">
//     <criteria><expression>this.CODEMP = ? AND this.REFERENCIA = ?</expression>
//       <parameter type="N">1</parameter><parameter type="D">01/01/2020</parameter></criteria>
//     <orderBy>NUMLOTE, TIPLANC</orderBy>  (plain column names, as the grid sends them)
//     <property name="JapeSession property">value</property>
//   </dataSet>
// Without an expression (or with an empty one) the where is 1 = 1. Parameter types: N number, D date dd/MM/yyyy
// [HH:mm:ss], S text (default). Each property is put in the JapeSession for the load (e.g. the
// page a listener reads). The first listener whose loadCustomData answers non-null gives the
// rows, else the finder runs; then every listener's afterResult. Answer:
// <entities><entity><COL>value</COL>...</entity>...</entities> with each row's properties and the
// listeners' standAloneColumns (dates dd/MM/yyyy [HH:mm:ss]).
package br.com.meldaria.ws;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jdom.Element;

import com.meldaria.util.XMLUtils;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class CRUDServiceProvider {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void loadRecords(ServiceContext ctx) throws Exception {
		Element dataSet = ctx.getRequestBody().getChild("dataSet");
		String entity = dataSet.getAttributeValue("rootEntity");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			for (Object o : dataSet.getChildren("property")) {
				Element p = (Element) o;
				JapeSession.putProperty(p.getAttributeValue("name"), p.getText());
			}
			Element criteria = dataSet.getChild("criteria");
			List<Object> values = new ArrayList<Object>();
			String where = "1 = 1";
			if (criteria != null) {
				String expression = criteria.getChildTextTrim("expression");
				where = expression != null && !expression.isEmpty() ? expression : where;
				for (Object o : criteria.getChildren("parameter")) {
					values.add(parameter((Element) o));
				}
			}
			FinderWrapper finder = new FinderWrapper(entity, where, values.toArray());
			String orderBy = dataSet.getChildTextTrim("orderBy");
			finder.setOrderBy(orderBy == null || orderBy.isEmpty() ? null : orderBy);

			List<CRUDServiceListenerAdapter> listeners = listeners(entity);
			Collection rows = null;
			for (CRUDServiceListenerAdapter listener : listeners) {
				rows = listener.loadCustomData(finder);
				if (rows != null) {
					break;
				}
			}
			List result = new ArrayList(rows != null ? rows : EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder));
			Set<String> extra = new LinkedHashSet<String>();
			for (CRUDServiceListenerAdapter listener : listeners) {
				listener.afterResult(result);
				if (listener.getStandAloneColumns() != null) {
					extra.addAll(listener.getStandAloneColumns());
				}
			}
			Element entities = new Element("entities");
			for (Object row : result) {
				DynamicVO vo = (DynamicVO) row;
				Set<String> columns = new LinkedHashSet<String>(vo.getProperties().keySet());
				columns.addAll(extra);
				Element el = new Element("entity");
				for (String column : columns) {
					el.addContent(new Element(column).setText(text(vo.getProperty(column))));
				}
				entities.addContent(el);
			}
			ctx.getBodyElement().addContent(entities);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private static Object parameter(Element p) throws Exception {
		String type = p.getAttributeValue("type");
		String text = p.getTextTrim();
		if ("N".equals(type)) {
			return new BigDecimal(text);
		}
		if ("D".equals(type)) {
			return XMLUtils.toTimestamp(text);
		}
		return text;
	}

	private static List<CRUDServiceListenerAdapter> listeners(String entity) throws Exception {
		List<CRUDServiceListenerAdapter> list = new ArrayList<CRUDServiceListenerAdapter>();
		Properties props = new Properties();
		try (InputStream in = CRUDServiceProvider.class.getClassLoader().getResourceAsStream("META-INF/crud-listeners.properties")) {
			if (in != null) {
				props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		}
		String names = props.getProperty(entity);
		if (names != null) {
			for (String name : names.split(",")) {
				if (!name.trim().isEmpty()) {
					list.add((CRUDServiceListenerAdapter) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
				}
			}
		}
		return list;
	}

	private static String text(Object value) {
		return value instanceof char[] ? new String((char[]) value) : XMLUtils.toText(value);
	}
}
