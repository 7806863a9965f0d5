// Stand-in for the platform class br.com.meldaria.jape.dao.EntityDAO: an entity's table, key and field types.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityKeyMetadata;
import br.com.meldaria.jape.metadata.EntityMetadata;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.meldaria.util.StringUtils;

public class EntityDAO {
	private final String tableName;
	private final Map<String, Integer> columnTypes;
	private final EntityMetadata entity;

	public EntityDAO(String tableName, Map<String, Integer> columnTypes, List<String> keyColumns) {
		this.tableName = tableName;
		this.columnTypes = columnTypes;
		List<EntityKeyMember> members = new ArrayList<EntityKeyMember>();
		for (String column : keyColumns) {
			members.add(new EntityKeyMember(column));
		}
		this.entity = new EntityMetadata(new EntityKeyMetadata(members));
	}

	public EntityMetadata getEntity() {
		return entity;
	}

	/** The text converted to the field's column type: numbers, dates (dd/MM/yyyy [HH:mm:ss]) or text. */
	public Object getFieldTypedValue(String text, String fieldName) throws Exception {
		Integer type = columnTypes.get(fieldName);
		if (type == null) {
			throw new IllegalArgumentException("Campo '" + fieldName + "' não existe em " + tableName + ".");
		}
		if (StringUtils.getEmptyAsNull(text) == null) {
			return null;
		}
		switch (type) {
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.BIGINT:
			return new BigDecimal(text.trim());
		case Types.TIMESTAMP:
		case Types.DATE:
			String pattern = text.trim().length() > 10 ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy";
			return new Timestamp(new SimpleDateFormat(pattern).parse(text.trim()).getTime());
		default:
			return text;
		}
	}

	/** The expression as a where over this entity's table ("this." written as the table name). */
	public CompiledCriteria buildCompiledCriteria(String expression, String orderBy, Object[] params, boolean usePrefix) {
		return new CompiledCriteria(expression.replace("this.", tableName + "."), params);
	}

	public static class CompiledCriteria {
		private final String where;
		private final Object[] params;

		CompiledCriteria(String where, Object[] params) {
			this.where = where;
			this.params = params;
		}

		/** No table beyond the entity's own is needed. */
		public String getFrom() {
			return null;
		}

		public String getWhere() {
			return where;
		}

		public Object[] getParams() {
			return params;
		}
	}
}
