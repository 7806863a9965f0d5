// Stand-in for the platform class br.com.meldaria.jape.dao.EntityPrimaryKey: key values in key order.
package br.com.meldaria.jape.dao;

public class EntityPrimaryKey {
	private final Object[] values;

	public EntityPrimaryKey(Object[] values) {
		this.values = values;
	}

	public Object[] getValues() {
		return values;
	}
}
