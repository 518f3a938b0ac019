// Stand-in for the ERP host's MGECoreParameter: system parameters read from the parameters table
// (entity ParametroSistema, CODUSU 0) by key; the column read follows TIPO (T text, I integer,
// D date, L logical S/N, else NUMDEC). Some parameters are asked for under a dotted name whose
// table key differs; those names are mapped to the key.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import br.com.meldaria.jape.vo.DynamicVO;

public class MGECoreParameter {

	private static final Map<String, String> KEYS = new HashMap<String, String>();
	private static final Map<String, String> COLUMNS = new HashMap<String, String>();

	static {
		KEYS.put("contab.data.ult.atualiza.tabela.ecf", "DTULTATUAECF");
		KEYS.put("mge.mascara.centro.resultado", "MASCCENCUS");
		KEYS.put("mge.mascara.projeto", "MASCPROJETO");
		COLUMNS.put("T", "TEXTO");
		COLUMNS.put("I", "INTEIRO");
		COLUMNS.put("D", "DATA");
		COLUMNS.put("L", "LOGICO");
	}

	/** The parameter's value (String, BigDecimal, Timestamp or Boolean), or null when it is not set. */
	public static Object getParameter(String name) throws Exception {
		String key = KEYS.containsKey(name) ? KEYS.get(name) : name;
		DynamicVO vo = EntityFacadeFactory.getDWFFacade().findByPrimaryKeyOrNull("ParametroSistema", new Object[] { key, BigDecimal.ZERO });
		if (vo == null) {
			return null;
		}
		String column = COLUMNS.get(vo.asString("TIPO") == null ? "" : vo.asString("TIPO").trim());
		if ("LOGICO".equals(column)) {
			return vo.getProperty("LOGICO") == null ? null : Boolean.valueOf(vo.asBoolean("LOGICO"));
		}
		return vo.getProperty(column != null ? column : "NUMDEC");
	}

	/** True when the parameter is set to S (or true); false when it is not set. */
	public static boolean getParameterAsBoolean(String name) throws Exception {
		Object value = getParameter(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && ("S".equalsIgnoreCase(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
	}
}
