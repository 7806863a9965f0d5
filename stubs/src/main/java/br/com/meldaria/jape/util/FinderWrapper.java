// Stand-in for the platform class br.com.meldaria.jape.util.FinderWrapper: an entity name, a where text over
// its table aliased "this", the arguments bound to its "?" in order, and an optional order by.
package br.com.meldaria.jape.util;

public class FinderWrapper {
	private final String entityName;
	private final String where;
	private Object[] arguments;
	private String orderBy;

	public FinderWrapper(String entityName, String where) {
		this(entityName, where, null);
	}

	public FinderWrapper(String entityName, String where, Object[] arguments) {
		this.entityName = entityName;
		this.where = where;
		this.arguments = arguments;
	}

	public void setFinderArguments(Object[] arguments) {
		this.arguments = arguments;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getWhere() {
		return where;
	}

	public Object[] getArguments() {
		return arguments == null ? new Object[0] : arguments;
	}

	public String getOrderBy() {
		return orderBy;
	}
}
