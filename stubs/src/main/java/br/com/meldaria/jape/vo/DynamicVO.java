// Stand-in for the platform interface br.com.meldaria.jape.vo.DynamicVO: an entity row as named properties,
// with the relations of the data dictionary (TDDLGC) followed by name.
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.util.Collection;

public interface DynamicVO extends EntityVO {

	Object getProperty(String name);

	void setProperty(String name, Object value);

	BigDecimal asBigDecimal(String name);

	/** A field, or "Relation.FIELD" through a link from this entity. */
	String asString(String path) throws Exception;

	/** The row that a link field of this entity points to. */
	DynamicVO asDymamicVO(String relation) throws Exception;

	/** The rows of the named entity whose link field points to this row. */
	Collection asCollection(String relation) throws Exception;

	EntityVO buildClone();

	void setPrimaryKey(Object key);

	/** The properties seen through an interface of getters: getXXX() reads XXX. */
	<T> T wrapInterface(Class<T> type);
}
