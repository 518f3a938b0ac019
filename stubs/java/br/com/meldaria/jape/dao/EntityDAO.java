// Stand-in for the ERP host's EntityDAO: the data-access object of one entity.
package br.com.meldaria.jape.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.EntityDictionary;
import br.com.meldaria.jape.vo.DynamicVO;

public class EntityDAO {

	/** A finder where made SQL: tables to add to FROM (null if none), where (null if empty), values. */
	public static class CompiledCriteria {
		private final String from;
		private final String where;
		private final List<Object> params;

		CompiledCriteria(String from, String where, List<Object> params) {
			this.from = from;
			this.where = where;
			this.params = params;
		}

		public String getFrom() {
			return from;
		}

		public String getWhere() {
			return where;
		}

		public List<Object> getParams() {
			return params;
		}
	}

	private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|(\\.?)([A-Za-z_][A-Za-z0-9_]*)(\\.[A-Za-z_][A-Za-z0-9_]*)?(\\s*\\()?");

	protected final EntityFacade facade;
	protected final String entityName;

	public EntityDAO(EntityFacade facade, String entityName) {
		this.facade = facade;
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	/**
	 * Rewrites a finder where for SQL on the entity's table: "this.X" and the entity's bare columns
	 * become TABLE.X, "Ref.X" becomes ALIAS.X with the alias given for Ref; a reference with no
	 * alias given is joined here under its upper-case name (table in getFrom, join in getWhere).
	 */
	public CompiledCriteria buildCompiledCriteria(String where, Map<String, String> aliases, Object[] values) throws Exception {
		EntityDictionary.Entity e = EntityDictionary.get(entityName);
		Set<String> columns = e.getColumns(facade.getJdbcWrapper().getConnection()).keySet();
		List<Object> params = new ArrayList<Object>(values == null ? List.of() : Arrays.asList(values));
		if (where == null || where.trim().isEmpty()) {
			return new CompiledCriteria(null, null, params);
		}
		StringBuilder from = new StringBuilder();
		StringBuilder joins = new StringBuilder();
		StringBuilder sql = new StringBuilder();
		Matcher m = TOKEN.matcher(where);
		while (m.find()) {
			String text = m.group();
			String word = m.group(2);
			if (word == null || !m.group(1).isEmpty() || m.group(4) != null) {
				m.appendReplacement(sql, Matcher.quoteReplacement(text));
				continue;
			}
			String ref = m.group(3) == null ? null : word;
			String column = m.group(3) == null ? word : m.group(3).substring(1);
			if (ref == null) {
				text = columns.contains(column.toUpperCase()) ? e.table + "." + column : word;
			} else if ("this".equalsIgnoreCase(ref)) {
				text = e.table + "." + column;
			} else if (e.refEntity.containsKey(ref.toUpperCase()) || aliasOf(aliases, ref) != null) {
				String alias = aliasOf(aliases, ref);
				if (alias == null) {
					alias = ref.toUpperCase();
					if (from.indexOf(" " + alias + ",") < 0 && !from.toString().endsWith(" " + alias)) {
						EntityDictionary.Entity target = EntityDictionary.get(e.refEntity.get(alias));
						String[] refCols = e.refColumns.get(alias);
						from.append(from.length() == 0 ? "" : ", ").append(target.table).append(' ').append(alias);
						for (int i = 0; i < refCols.length; i++) {
							joins.append(e.table).append('.').append(refCols[i]).append(" = ").append(alias).append('.')
									.append(target.keys.get(i)).append(" AND ");
						}
					}
				}
				text = alias + "." + column;
			}
			m.appendReplacement(sql, Matcher.quoteReplacement(text));
		}
		m.appendTail(sql);
		String compiled = joins.length() == 0 ? sql.toString() : joins + "(" + sql + ")";
		return new CompiledCriteria(from.length() == 0 ? null : from.toString(), compiled, params);
	}

	private static String aliasOf(Map<String, String> aliases, String ref) {
		if (aliases != null) {
			for (Map.Entry<String, String> a : aliases.entrySet()) {
				if (a.getKey().equalsIgnoreCase(ref)) {
					return a.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Fills a VO built outside the entity layer with the rows it references: each column of each
	 * named reference (all when null) as property "Ref.COLUMN"; properties already set are kept
	 * unless overwrite.
	 */
	public void populateDeattachedValueObject(DynamicVO vo, String[] references, boolean overwrite) throws Exception {
		EntityDictionary.Entity e = EntityDictionary.get(entityName);
		for (String refName : references == null ? e.refEntity.keySet().toArray(new String[0]) : references) {
			String ref = refName.toUpperCase();
			String[] cols = e.refColumns.get(ref);
			if (cols == null) {
				throw new IllegalArgumentException("Entidade " + entityName + " sem referência " + refName);
			}
			Object[] pk = new Object[cols.length];
			for (int i = 0; i < cols.length; i++) {
				pk[i] = vo.getProperty(cols[i]);
			}
			DynamicVO target = Arrays.asList(pk).contains(null) ? null : facade.findByPrimaryKeyOrNull(e.refEntity.get(ref), pk);
			if (target != null) {
				for (Map.Entry<String, Object> p : target.getProperties().entrySet()) {
					if (overwrite || !vo.containsProperty(refName + "." + p.getKey())) {
						vo.setProperty(refName + "." + p.getKey(), p.getValue());
					}
				}
			}
		}
	}
}
