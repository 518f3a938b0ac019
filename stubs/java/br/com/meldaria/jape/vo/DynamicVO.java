// Stand-in for the ERP host's DynamicVO: the properties of one entity row by column name, with
// reference paths (PlanoConta.DESCRCTA) read through the entity dictionary.
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import br.com.meldaria.jape.core.EntityDictionary;

public class DynamicVO implements EntityVO {

	private final String entityName;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	private Object[] primaryKey;
	private boolean deleted;
	private boolean acceptTransientProperties;

	public DynamicVO(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperty(String name, Object value) {
		properties.put(name.toUpperCase(), value);
	}

	public Object getProperty(String name) {
		String key = name.toUpperCase();
		if (properties.containsKey(key) || name.indexOf('.') < 0) {
			return properties.get(key);
		}
		try {
			return EntityDictionary.resolveReference(this, name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public Object get(String name) {
		return getProperty(name);
	}

	public boolean containsProperty(String name) {
		return properties.containsKey(name.toUpperCase());
	}

	public boolean isEmpty() {
		return properties.isEmpty();
	}

	public String asString(String name) {
		Object value = getProperty(name);
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof char[]) {
			return new String((char[]) value);
		}
		return value.toString();
	}

	public BigDecimal asBigDecimal(String name) {
		Object value = getProperty(name);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		String text = value.toString().trim();
		return text.isEmpty() ? null : new BigDecimal(text);
	}

	public BigDecimal asBigDecimalOrZero(String name) {
		BigDecimal value = asBigDecimal(name);
		return value == null ? BigDecimal.ZERO : value;
	}

	public int asInt(String name) {
		BigDecimal value = asBigDecimal(name);
		return value == null ? 0 : value.intValue();
	}

	public boolean asBoolean(String name) {
		Object value = getProperty(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && ("S".equalsIgnoreCase(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	public Timestamp asTimestamp(String name) {
		Object value = getProperty(name);
		if (value == null || value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) value).getTime());
		}
		if (value instanceof java.time.LocalDate) {
			return Timestamp.valueOf(((java.time.LocalDate) value).atStartOfDay());
		}
		if (value instanceof java.time.LocalDateTime) {
			return Timestamp.valueOf((java.time.LocalDateTime) value);
		}
		throw new IllegalArgumentException("Propriedade " + name + " não é uma data: " + value);
	}

	public char[] asClob(String name) {
		Object value = getProperty(name);
		try {
			if (value instanceof Clob) {
				Clob clob = (Clob) value;
				return clob.getSubString(1, (int) clob.length()).toCharArray();
			}
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
		return value == null ? null : (value instanceof char[] ? (char[]) value : value.toString().toCharArray());
	}

	public DynamicVO buildClone() {
		DynamicVO clone = new DynamicVO(entityName);
		clone.properties.putAll(properties);
		clone.primaryKey = primaryKey;
		return clone;
	}

	/** Drops the reference values read into this VO (properties named Reference.COLUMN). */
	public void clearReferences() {
		properties.keySet().removeIf(name -> name.indexOf('.') >= 0);
	}

	public Object[] getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(Object pk) {
		this.primaryKey = pk == null ? null : (pk instanceof Object[] ? (Object[]) pk : new Object[] { pk });
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isAceptTransientProperties() {
		return acceptTransientProperties;
	}

	public void setAceptTransientProperties(boolean accept) {
		this.acceptTransientProperties = accept;
	}

	@Override
	public String toString() {
		return entityName + properties;
	}
}
