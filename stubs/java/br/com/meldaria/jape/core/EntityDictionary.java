// Stand-in for the ERP host's entity metadata: reads /db/entities.txt (entity, table, key columns,
// references) and the table's columns from the database.
package br.com.meldaria.jape.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class EntityDictionary {

	public static class Entity {
		public String name;
		public String table;
		public final List<String> keys = new ArrayList<String>();
		public final List<String> generated = new ArrayList<String>();
		public final Map<String, String> refEntity = new HashMap<String, String>();
		public final Map<String, String[]> refColumns = new HashMap<String, String[]>();
		private Map<String, Integer> columns;
		private Map<String, Object> defaults;

		/** Column name to java.sql.Types, in table order; the columns' default values are read with them. */
		public synchronized Map<String, Integer> getColumns(Connection conn) throws Exception {
			if (columns == null) {
				Map<String, Integer> cols = new LinkedHashMap<String, Integer>();
				Map<String, String> defs = new HashMap<String, String>();
				try (ResultSet rs = conn.getMetaData().getColumns(null, null, table, null)) {
					while (rs.next()) {
						cols.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
						if (rs.getString("COLUMN_DEF") != null) {
							defs.put(rs.getString("COLUMN_NAME"), rs.getString("COLUMN_DEF"));
						}
					}
				}
				Map<String, Object> values = new HashMap<String, Object>();
				for (Map.Entry<String, String> def : defs.entrySet()) {
					try (java.sql.Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT " + def.getValue() + " FROM DUAL")) {
						rs.next();
						values.put(def.getKey(), br.com.meldaria.jape.EntityFacade.readValue(rs, 1));
					}
				}
				defaults = values;
				if (cols.isEmpty()) {
					throw new IllegalStateException("Tabela " + table + " da entidade " + name + " não existe.");
				}
				columns = cols;
			}
			return columns;
		}
	}

	/** A VO holding every column of the entity's table, each at its default value or null. */
	public static DynamicVO newDefaultVO(String name, Connection conn) throws Exception {
		Entity e = get(name);
		DynamicVO vo = new DynamicVO(name);
		for (String col : e.getColumns(conn).keySet()) {
			vo.setProperty(col, e.defaults.get(col));
		}
		return vo;
	}

	private static Map<String, Entity> entities;

	public static synchronized Entity get(String name) {
		if (entities == null) {
			entities = load();
		}
		Entity entity = entities.get(name);
		if (entity == null) {
			throw new IllegalArgumentException("Entidade não cadastrada: " + name);
		}
		return entity;
	}

	private static Map<String, Entity> load() {
		Map<String, Entity> map = new HashMap<String, Entity>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				EntityDictionary.class.getResourceAsStream("/db/entities.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] parts = line.split("\\|", -1);
				Entity e = new Entity();
				e.name = parts[0].trim();
				e.table = parts[1].trim().toUpperCase();
				for (String key : parts[2].split(",")) {
					key = key.trim().toUpperCase();
					if (key.endsWith("*")) {
						key = key.substring(0, key.length() - 1);
						e.generated.add(key);
					}
					if (!key.isEmpty()) {
						e.keys.add(key);
					}
				}
				if (parts.length > 3 && !parts[3].trim().isEmpty()) {
					for (String ref : parts[3].split(",")) {
						String refName = ref.substring(0, ref.indexOf('=')).trim();
						String target = ref.substring(ref.indexOf('=') + 1, ref.indexOf('(')).trim();
						String cols = ref.substring(ref.indexOf('(') + 1, ref.indexOf(')'));
						e.refEntity.put(refName.toUpperCase(), target);
						e.refColumns.put(refName.toUpperCase(), cols.toUpperCase().split("\\s*;\\s*"));
					}
				}
				map.put(e.name, e);
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Dicionário de entidades ilegível", ex);
		}
		return map;
	}

	/** Reads a path such as PlanoConta.DESCRCTA through the entity's reference to PlanoConta. */
	public static Object resolveReference(DynamicVO vo, String path) throws Exception {
		int dot = path.indexOf('.');
		String refName = path.substring(0, dot).toUpperCase();
		Entity entity = get(vo.getEntityName());
		String target = entity.refEntity.get(refName);
		if (target == null) {
			throw new IllegalArgumentException("Entidade " + entity.name + " sem referência " + refName);
		}
		String[] cols = entity.refColumns.get(refName);
		Object[] pk = new Object[cols.length];
		for (int i = 0; i < cols.length; i++) {
			pk[i] = vo.getProperty(cols[i]);
			if (pk[i] == null) {
				return null;
			}
		}
		DynamicVO ref = EntityFacadeFactory.getDWFFacade().findByPrimaryKeyOrNull(target, pk);
		return ref == null ? null : ref.getProperty(path.substring(dot + 1));
	}
}
