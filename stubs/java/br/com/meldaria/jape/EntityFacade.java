// Stand-in for the ERP host's EntityFacade: entity reads and writes as plain SQL on the tables
// that the entity dictionary (/db/entities.txt) names.
package br.com.meldaria.jape;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.EntityDictionary;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

public class EntityFacade {

	public static class DSDescriptor {
		public int getDialect() {
			return JdbcWrapper.DIALECT_ORACLE;
		}
	}

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}

	public DSDescriptor getDSDescriptor() {
		return new DSDescriptor();
	}

	public EntityDAO getDAOInstance(String entityName) {
		return new EntityDAO(this, entityName);
	}

	public void clearSessionCache(String entityName) {
		// reads always go to the database: there is no cache to clear
	}

	private Connection conn() throws Exception {
		return getJdbcWrapper().getConnection();
	}

	public EntityVO getDefaultValueObjectInstance(String entityName) throws Exception {
		return EntityDictionary.newDefaultVO(entityName, conn());
	}

	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object pk) throws Exception {
		Object[] key = toKey(pk);
		findEntityByPrimaryKeyAsVO(entityName, key);
		return new PersistentLocalEntity(this, entityName, key);
	}

	public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object pk) throws Exception {
		DynamicVO vo = findByPrimaryKeyOrNull(entityName, pk);
		if (vo == null) {
			throw new FinderException("Registro não encontrado em " + entityName + ": " + java.util.Arrays.toString(toKey(pk)));
		}
		return vo;
	}

	public DynamicVO findByPrimaryKeyOrNull(String entityName, Object pk) throws Exception {
		EntityDictionary.Entity e = EntityDictionary.get(entityName);
		List<DynamicVO> rows = select(e, keyWhere(e), toKey(pk), null, -1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Collection<DynamicVO> findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
		EntityDictionary.Entity e = EntityDictionary.get(finder.getEntityName());
		return select(e, finder.getWhere(), finder.getValues(), finder.getOrderBy(), finder.getMaxResults());
	}

	public Collection<PersistentLocalEntity> findByDynamicFinder(FinderWrapper finder) throws Exception {
		return toEntities(finder.getEntityName(), findByDynamicFinderAsVO(finder));
	}

	public Collection<PersistentLocalEntity> findByDynamicFilter(String entityName, String where) throws Exception {
		return findByDynamicFinder(new FinderWrapper(entityName, where));
	}

	private Collection<PersistentLocalEntity> toEntities(String entityName, Collection<DynamicVO> vos) {
		List<PersistentLocalEntity> list = new ArrayList<PersistentLocalEntity>();
		for (DynamicVO vo : vos) {
			list.add(new PersistentLocalEntity(this, entityName, vo.getPrimaryKey()));
		}
		return list;
	}

	public PersistentLocalEntity createEntity(String entityName, EntityVO entityVO) throws Exception {
		DynamicVO vo = (DynamicVO) entityVO;
		EntityDictionary.Entity e = EntityDictionary.get(entityName);
		Map<String, Integer> cols = e.getColumns(conn());
		for (String key : e.generated) {
			if (vo.getProperty(key) == null) {
				try (PreparedStatement ps = conn().prepareStatement("SELECT NVL(MAX(" + key + "), 0) + 1 FROM " + e.table);
						ResultSet rs = ps.executeQuery()) {
					rs.next();
					vo.setProperty(key, rs.getBigDecimal(1));
				}
			}
		}
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<String> used = new ArrayList<String>();
		for (String prop : vo.getProperties().keySet()) {
			if (cols.containsKey(prop)) {
				names.append(names.length() == 0 ? "" : ", ").append(prop);
				marks.append(marks.length() == 0 ? "?" : ", ?");
				used.add(prop);
			}
		}
		try (PreparedStatement ps = conn().prepareStatement("INSERT INTO " + e.table + " (" + names + ") VALUES (" + marks + ")")) {
			for (int i = 0; i < used.size(); i++) {
				bind(ps, i + 1, vo.getProperty(used.get(i)), cols.get(used.get(i)));
			}
			ps.executeUpdate();
		}
		Object[] pk = new Object[e.keys.size()];
		for (int i = 0; i < pk.length; i++) {
			pk[i] = vo.getProperty(e.keys.get(i));
		}
		vo.setPrimaryKey(pk);
		return new PersistentLocalEntity(this, entityName, pk);
	}

	/** Writes the VO's columns to the row of the given key; answers the row's key afterwards. */
	public Object[] updateRow(String entityName, Object[] pk, DynamicVO vo) throws Exception {
		EntityDictionary.Entity e = EntityDictionary.get(entityName);
		Map<String, Integer> cols = e.getColumns(conn());
		StringBuilder sets = new StringBuilder();
		List<String> used = new ArrayList<String>();
		for (String prop : vo.getProperties().keySet()) {
			if (cols.containsKey(prop)) {
				sets.append(sets.length() == 0 ? "" : ", ").append(prop).append(" = ?");
				used.add(prop);
			}
		}
		if (!used.isEmpty()) {
			try (PreparedStatement ps = conn().prepareStatement("UPDATE " + e.table + " this SET " + sets + " WHERE " + keyWhere(e))) {
				int i = 1;
				for (String prop : used) {
					bind(ps, i++, vo.getProperty(prop), cols.get(prop));
				}
				for (Object k : pk) {
					bind(ps, i++, k, Types.OTHER);
				}
				ps.executeUpdate();
			}
		}
		Object[] newPk = new Object[e.keys.size()];
		for (int i = 0; i < newPk.length; i++) {
			newPk[i] = vo.containsProperty(e.keys.get(i)) ? vo.getProperty(e.keys.get(i)) : pk[i];
		}
		return newPk;
	}

	public void removeEntity(String entityName, Object pk) throws Exception {
		EntityDictionary.Entity e = EntityDictionary.get(entityName);
		if (delete(e, keyWhere(e), toKey(pk)) == 0) {
			throw new FinderException("Registro não encontrado em " + entityName + ": " + java.util.Arrays.toString(toKey(pk)));
		}
	}

	public int removeByCriteria(FinderWrapper finder) throws Exception {
		return delete(EntityDictionary.get(finder.getEntityName()), finder.getWhere(), finder.getValues());
	}

	private int delete(EntityDictionary.Entity e, String where, Object[] values) throws Exception {
		try (PreparedStatement ps = conn().prepareStatement(JdbcWrapper.translate("DELETE FROM " + e.table + " this" + whereClause(where)))) {
			bindAll(ps, values);
			return ps.executeUpdate();
		}
	}

	private List<DynamicVO> select(EntityDictionary.Entity e, String where, Object[] values, String orderBy, int max) throws Exception {
		String sql = "SELECT this.* FROM " + e.table + " this" + whereClause(where)
				+ (orderBy == null || orderBy.trim().isEmpty() ? "" : " ORDER BY " + orderBy);
		List<DynamicVO> list = new ArrayList<DynamicVO>();
		Object sessionMax = br.com.meldaria.jape.core.JapeSession.getProperty(br.com.meldaria.jape.core.JapeSession.FINDERS_MAX_ROWS);
		if (max < 0 && sessionMax instanceof Integer) {
			max = (Integer) sessionMax;
		}
		try (PreparedStatement ps = conn().prepareStatement(JdbcWrapper.translate(sql))) {
			bindAll(ps, values);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next() && (max < 0 || list.size() < max)) {
					DynamicVO vo = new DynamicVO(e.name);
					for (int i = 1; i <= md.getColumnCount(); i++) {
						vo.setProperty(md.getColumnLabel(i), readValue(rs, i));
					}
					Object[] pk = new Object[e.keys.size()];
					for (int i = 0; i < pk.length; i++) {
						pk[i] = vo.getProperty(e.keys.get(i));
					}
					vo.setPrimaryKey(pk);
					list.add(vo);
				}
			}
		}
		return list;
	}

	private static String whereClause(String where) {
		return where == null || where.trim().isEmpty() ? "" : " WHERE " + where;
	}

	private static String keyWhere(EntityDictionary.Entity e) {
		StringBuilder sb = new StringBuilder();
		for (String key : e.keys) {
			sb.append(sb.length() == 0 ? "" : " AND ").append("this.").append(key).append(" = ?");
		}
		return sb.toString();
	}

	private static Object[] toKey(Object pk) {
		if (pk instanceof Object[]) {
			return (Object[]) pk;
		}
		if (pk instanceof Collection) {
			return ((Collection<?>) pk).toArray();
		}
		return new Object[] { pk };
	}

	/** A column value as the host hands it on: numbers as BigDecimal, dates as Timestamp. */
	public static Object readValue(ResultSet rs, int i) throws Exception {
		Object value = rs.getObject(i);
		if (value instanceof BigDecimal || value == null || value instanceof String) {
			return value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof java.util.Date || value instanceof java.time.temporal.Temporal) {
			return rs.getTimestamp(i);
		}
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			return clob.getSubString(1, (int) clob.length());
		}
		return value;
	}

	public static void bindAll(PreparedStatement ps, Object[] values) throws Exception {
		for (int i = 0; values != null && i < values.length; i++) {
			bind(ps, i + 1, values[i], Types.OTHER);
		}
	}

	/** Binds a value as the host does: Boolean as S/N, dd/MM/yyyy text as a date on date columns. */
	public static void bind(PreparedStatement ps, int index, Object value, int sqlType) throws Exception {
		if (value == null) {
			ps.setNull(index, sqlType == Types.OTHER ? Types.VARCHAR : sqlType);
		} else if (value instanceof Boolean) {
			ps.setString(index, ((Boolean) value) ? "S" : "N");
		} else if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
			ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
		} else if (value instanceof String && (sqlType == Types.DATE || sqlType == Types.TIMESTAMP)
				&& ((String) value).matches("\\d{2}/\\d{2}/\\d{4}.*")) {
			ps.setTimestamp(index, com.meldaria.util.XMLUtils.toTimestamp((String) value));
		} else if (value instanceof char[]) {
			ps.setString(index, new String((char[]) value));
		} else {
			ps.setObject(index, value);
		}
	}
}
