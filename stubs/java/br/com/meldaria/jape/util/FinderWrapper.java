// Stand-in for the ERP host's FinderWrapper: an entity name, a where text over alias "this" with
// positional "?" values, an order and a row limit.
package br.com.meldaria.jape.util;

public class FinderWrapper {

	private String entityName;
	private String where;
	private Object[] values;
	private String orderBy;
	private int maxResults = -1;

	public FinderWrapper(String entityName, String where) {
		this(entityName, where, new Object[0]);
	}

	public FinderWrapper(String entityName, String where, Object[] values) {
		this.entityName = entityName;
		this.where = where;
		this.values = values == null ? new Object[0] : values;
	}

	public FinderWrapper(String entityName, String where, Object value) {
		this(entityName, where, new Object[] { value });
	}

	public String getEntityName() {
		return entityName;
	}

	public String getWhere() {
		return where;
	}

	public Object[] getValues() {
		return values;
	}

	public void setFinderArguments(Object[] values) {
		this.values = values == null ? new Object[0] : values;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
}
