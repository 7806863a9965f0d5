// Stand-in for the platform class br.com.meldaria.jape.EntityFacade: the entity layer, driven by the data
// dictionary. TDDINS names each entity's table, the table's primary key is the entity's key, and TDDLGC links
// give the relations between entities.
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.ejb.CreateException;
import javax.ejb.ObjectNotFoundException;

public class EntityFacade {
	private static final Map<String, Table> TABLES = new ConcurrentHashMap<String, Table>();

	private final Function<DynamicVO, Object> view;

	/** view turns each row found by a finder into what the caller reads. */
	public EntityFacade(Function<DynamicVO, Object> view) {
		this.view = view;
	}

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}

	public EntityDAO getDAOInstance(String entityName) throws Exception {
		Table table = table(entityName);
		return new EntityDAO(table.name, table.columns, table.keys);
	}

	public EntityVO getDefaultValueObjectInstance(String entityName) throws Exception {
		table(entityName);
		return new VO(entityName);
	}

	public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
		List<Object> result = new ArrayList<Object>();
		for (VO vo : find(finder.getEntityName(), finder)) {
			result.add(view.apply(vo));
		}
		return result;
	}

	public Collection findByDynamicFinder(String entityName, FinderWrapper finder) throws Exception {
		List<Object> result = new ArrayList<Object>();
		for (VO vo : find(entityName, finder)) {
			result.add(new Entity(vo));
		}
		return result;
	}

	/** The key is one value, an Object[] or an EntityPrimaryKey; a key that finds no row throws. */
	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object key) throws Exception {
		return new Entity(findByKey(entityName, keyValues(key)));
	}

	public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object key) throws Exception {
		return findByKey(entityName, keyValues(key));
	}

	/**
	 * Inserts the VO's non-null properties that are columns of the table, so column defaults apply. A null
	 * last key field is generated: 1 + the highest value among rows sharing the other key fields.
	 */
	public PersistentLocalEntity createEntity(String entityName, EntityVO entityVO) throws CreateException {
		try {
			Table table = table(entityName);
			VO vo = (VO) entityVO;
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (String column : table.columns.keySet()) {
				if (vo.properties.get(column) != null) {
					values.put(column, vo.properties.get(column));
				}
			}
			String generated = table.keys.get(table.keys.size() - 1);
			if (values.get(generated) == null) {
				List<String> others = table.keys.subList(0, table.keys.size() - 1);
				List<Object> params = new ArrayList<Object>();
				for (String column : others) {
					params.add(values.get(column));
				}
				String sql = "SELECT COALESCE(MAX(" + generated + "), 0) + 1 AS NEXTVAL FROM " + table.name
						+ where(others);
				values.put(generated, query(sql, params.toArray()).get(0).get("NEXTVAL"));
			}
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < values.size(); i++) {
				marks.append(i == 0 ? "?" : ", ?");
			}
			update("INSERT INTO " + table.name + " (" + String.join(", ", values.keySet()) + ") VALUES (" + marks + ")",
					values.values().toArray());
			Object[] key = new Object[table.keys.size()];
			for (int i = 0; i < key.length; i++) {
				key[i] = values.get(table.keys.get(i));
			}
			return new Entity(findByKey(entityName, key));
		} catch (Exception e) {
			CreateException ce = new CreateException(e.getMessage());
			ce.initCause(e);
			throw ce;
		}
	}

	/** Throws ObjectNotFoundException (a FinderException) when no row has that key. */
	public void removeEntity(String entityName, Object key) throws Exception {
		Table table = table(entityName);
		if (update("DELETE FROM " + table.name + where(table.keys), keyValues(key)) == 0) {
			throw new ObjectNotFoundException(notFound(entityName, keyValues(key)));
		}
	}

	public int removeByCriteria(FinderWrapper finder) throws Exception {
		Table table = table(finder.getEntityName());
		return update("DELETE FROM " + table.name + " this WHERE " + finder.getWhere(), finder.getArguments());
	}

	private List<VO> find(String entityName, FinderWrapper finder) throws Exception {
		Table table = table(entityName);
		String sql = "SELECT this.* FROM " + table.name + " this WHERE " + finder.getWhere()
				+ (finder.getOrderBy() == null ? "" : " ORDER BY " + finder.getOrderBy());
		List<VO> result = new ArrayList<VO>();
		for (Map<String, Object> row : query(sql, finder.getArguments())) {
			result.add(new VO(entityName, row, table.keys));
		}
		return result;
	}

	private VO findByKey(String entityName, Object[] key) throws Exception {
		Table table = table(entityName);
		List<Map<String, Object>> rows = key.length == table.keys.size()
				? query("SELECT * FROM " + table.name + where(table.keys), key)
				: new ArrayList<Map<String, Object>>();
		if (rows.isEmpty()) {
			throw new ObjectNotFoundException(notFound(entityName, key));
		}
		return new VO(entityName, rows.get(0), table.keys);
	}

	private static String notFound(String entityName, Object[] key) {
		return "Registro de " + entityName + " não encontrado: " + java.util.Arrays.toString(key) + ".";
	}

	private static Object[] keyValues(Object key) {
		if (key instanceof EntityPrimaryKey) {
			return ((EntityPrimaryKey) key).getValues();
		}
		return key instanceof Object[] ? (Object[]) key : new Object[] { key };
	}

	private static String where(List<String> columns) {
		StringBuilder where = new StringBuilder();
		for (String column : columns) {
			where.append(where.length() == 0 ? " WHERE " : " AND ").append(column).append(" = ?");
		}
		return where.toString();
	}

	/** The entity's table from TDDINS, with its columns and key read once from the database. */
	private Table table(String entityName) throws Exception {
		List<Map<String, Object>> rows = query("SELECT NOMETAB FROM TDDINS WHERE NOMEINSTANCIA = ?", entityName);
		if (rows.isEmpty()) {
			throw new IllegalArgumentException("Entidade '" + entityName + "' não encontrada no dicionário de dados.");
		}
		String name = (String) rows.get(0).get("NOMETAB");
		Table table = TABLES.get(name);
		if (table == null) {
			JdbcWrapper jdbc = getJdbcWrapper();
			try {
				PreparedStatement pst = jdbc.getPreparedStatement("SELECT * FROM " + name + " WHERE 1 = 0");
				ResultSetMetaData md = pst.getMetaData();
				Map<String, Integer> columns = new LinkedHashMap<String, Integer>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					columns.put(md.getColumnName(i), md.getColumnType(i));
				}
				Map<Short, String> keys = new TreeMap<Short, String>();
				try (ResultSet rs = pst.getConnection().getMetaData().getPrimaryKeys(null, null, name)) {
					while (rs.next()) {
						keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
					}
				}
				table = new Table(name, columns, new ArrayList<String>(keys.values()));
				TABLES.put(name, table);
			} finally {
				jdbc.closeSession();
			}
		}
		return table;
	}

	/** The field of origin that a TDDLGC link points at the key of dest with. */
	private String linkField(String origin, String dest) throws Exception {
		List<Map<String, Object>> rows = query("SELECT CAM.NOMECAMPO FROM TDDLGC LGC"
				+ " INNER JOIN TDDINS ORI ON (ORI.NUINSTANCIA = LGC.NUINSTORIG)"
				+ " INNER JOIN TDDINS DES ON (DES.NUINSTANCIA = LGC.NUINSTDEST)"
				+ " INNER JOIN TDDCAM CAM ON (CAM.NUCAMPO = LGC.NUCAMPOORIG)"
				+ " WHERE ORI.NOMEINSTANCIA = ? AND DES.NOMEINSTANCIA = ?", origin, dest);
		if (rows.isEmpty()) {
			throw new IllegalArgumentException("Relação de " + origin + " com " + dest + " não encontrada no dicionário de dados.");
		}
		return (String) rows.get(0).get("NOMECAMPO");
	}

	private List<Map<String, Object>> query(String sql, Object... params) throws Exception {
		JdbcWrapper jdbc = getJdbcWrapper();
		try {
			PreparedStatement pst = prepare(jdbc, sql, params);
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			try (ResultSet rs = pst.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnLabel(i), rs.getObject(i));
					}
					rows.add(row);
				}
			}
			return rows;
		} finally {
			jdbc.closeSession();
		}
	}

	private int update(String sql, Object... params) throws Exception {
		JdbcWrapper jdbc = getJdbcWrapper();
		try {
			return prepare(jdbc, sql, params).executeUpdate();
		} finally {
			jdbc.closeSession();
		}
	}

	private static PreparedStatement prepare(JdbcWrapper jdbc, String sql, Object[] params) throws Exception {
		PreparedStatement pst = jdbc.getPreparedStatement(sql);
		for (int i = 0; i < params.length; i++) {
			pst.setObject(i + 1, params[i]);
		}
		return pst;
	}

	private static class Table {
		final String name;
		final Map<String, Integer> columns;
		final List<String> keys;

		Table(String name, Map<String, Integer> columns, List<String> keys) {
			this.name = name;
			this.columns = columns;
			this.keys = keys;
		}
	}

	private class VO implements DynamicVO {
		final String entityName;
		final Map<String, Object> properties = new LinkedHashMap<String, Object>();
		Object primaryKey;

		VO(String entityName) {
			this.entityName = entityName;
		}

		VO(String entityName, Map<String, Object> row, List<String> keyColumns) {
			this(entityName);
			properties.putAll(row);
			List<Object> key = new ArrayList<Object>();
			for (String column : keyColumns) {
				key.add(row.get(column));
			}
			primaryKey = key.toArray();
		}

		public Object getProperty(String name) {
			return properties.get(name);
		}

		public void setProperty(String name, Object value) {
			properties.put(name, value);
		}

		public BigDecimal asBigDecimal(String name) {
			return (BigDecimal) properties.get(name);
		}

		public String asString(String path) throws Exception {
			int dot = path.indexOf('.');
			if (dot > 0) {
				DynamicVO related = asDymamicVO(path.substring(0, dot));
				return related == null ? null : related.asString(path.substring(dot + 1));
			}
			Object value = properties.get(path);
			if (value instanceof BigDecimal) {
				return ((BigDecimal) value).toPlainString();
			}
			return value == null ? null : value.toString();
		}

		public DynamicVO asDymamicVO(String relation) throws Exception {
			Object key = properties.get(linkField(entityName, relation));
			return key == null ? null : findByKey(relation, new Object[] { key });
		}

		public Collection asCollection(String relation) throws Exception {
			String field = linkField(relation, entityName);
			Object key = properties.get(table(entityName).keys.get(0));
			return new ArrayList<VO>(find(relation, new FinderWrapper(relation, "this." + field + " = ?", new Object[] { key })));
		}

		public EntityVO buildClone() {
			VO clone = new VO(entityName);
			clone.properties.putAll(properties);
			return clone;
		}

		public void setPrimaryKey(Object key) {
			primaryKey = key;
		}

		public <T> T wrapInterface(Class<T> type) {
			return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
					(proxy, method, args) -> properties.get(method.getName().substring(3))));
		}
	}

	private class Entity implements PersistentLocalEntity {
		final VO vo;
		final Object[] key;

		Entity(VO vo) {
			this.vo = vo;
			this.key = (Object[]) vo.primaryKey;
		}

		public EntityVO getValueObject() {
			return vo;
		}

		public void setValueObject(EntityVO entityVO) throws Exception {
			VO value = (VO) entityVO;
			Table table = table(vo.entityName);
			List<String> sets = new ArrayList<String>();
			List<Object> params = new ArrayList<Object>();
			for (Map.Entry<String, Object> property : value.properties.entrySet()) {
				if (table.columns.containsKey(property.getKey()) && !table.keys.contains(property.getKey())) {
					sets.add(property.getKey() + " = ?");
					params.add(property.getValue());
				}
			}
			for (Object k : key) {
				params.add(k);
			}
			if (!sets.isEmpty()) {
				update("UPDATE " + table.name + " SET " + String.join(", ", sets) + where(table.keys), params.toArray());
			}
			for (Map.Entry<String, Object> property : value.properties.entrySet()) {
				if (property.getValue() instanceof Collection) {
					replaceRelation(property.getKey(), (Collection) property.getValue());
				}
			}
		}

		/** Each new child gets this row's key in its link field and a generated key of its own. */
		private void replaceRelation(String relation, Collection children) throws Exception {
			String field = linkField(relation, vo.entityName);
			List<String> childKeys = table(relation).keys;
			String generated = childKeys.get(childKeys.size() - 1);
			removeByCriteria(new FinderWrapper(relation, "this." + field + " = ?", new Object[] { key[0] }));
			for (Object child : children) {
				DynamicVO childVO = (DynamicVO) child;
				childVO.setProperty(field, key[0]);
				if (!generated.equals(field)) {
					childVO.setProperty(generated, null);
				}
				createEntity(relation, (EntityVO) childVO);
			}
		}
	}
}
