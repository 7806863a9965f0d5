// Stand-in for the platform class br.com.meldaria.jape.sql.NativeSql: SQL built in a buffer or read from a
// resource, with ":NAME" parameters (a name may repeat) and "?" parameters bound in order.
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

public class NativeSql {
	private final JdbcWrapper jdbc;
	private final StringBuffer sqlBuf = new StringBuffer();
	private final List<Object> parameters = new ArrayList<Object>();
	private final Map<String, Object> namedParameters = new HashMap<String, Object>();
	private boolean reuseStatements;
	private PreparedStatement statement;
	private String statementSql;

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	/** Reads the SQL from the resource of that name beside the class. */
	public NativeSql(JdbcWrapper jdbc, Class<?> base, String resource) throws IOException {
		this(jdbc);
		try (InputStream in = base.getResourceAsStream(resource)) {
			if (in == null) {
				throw new IOException("SQL '" + resource + "' não encontrado junto a " + base.getName());
			}
			sqlBuf.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public void appendSql(String sql) {
		sqlBuf.append(sql);
	}

	public StringBuffer getSqlBuf() {
		return sqlBuf;
	}

	/** Adds "?" parameters in order; an array adds each of its items. */
	public void addParameter(Object... values) {
		if (values != null) {
			for (Object value : values) {
				parameters.add(value);
			}
		}
	}

	public void setNamedParameter(String name, Object value) {
		namedParameters.put(name, value);
	}

	public void setReuseStatements(boolean reuse) {
		this.reuseStatements = reuse;
	}

	/** Makes the section "/*NAME ... *&#47;" live SQL; a query without one stays as it is. */
	public void removeSQLComment(String name) {
		int start = sqlBuf.indexOf("/*" + name);
		if (start >= 0) {
			int end = sqlBuf.indexOf("*/", start);
			sqlBuf.replace(start, end + 2, sqlBuf.substring(start + 2 + name.length(), end));
		}
	}

	public ResultSet executeQuery() throws SQLException, NamingException {
		List<Object> values = new ArrayList<Object>();
		String sql = toJdbc(values);
		if (!reuseStatements || statement == null || !sql.equals(statementSql)) {
			statement = jdbc.getPreparedStatement(sql);
			statementSql = sql;
		}
		for (int i = 0; i < values.size(); i++) {
			statement.setObject(i + 1, values.get(i));
		}
		return statement.executeQuery();
	}

	/** Writes every parameter as "?" and collects the values in the order they appear. */
	private String toJdbc(List<Object> values) throws SQLException {
		StringBuilder out = new StringBuilder(sqlBuf.length());
		int positional = 0;
		int i = 0;
		int n = sqlBuf.length();
		while (i < n) {
			char c = sqlBuf.charAt(i);
			if (c == '\'') {
				int end = sqlBuf.indexOf("'", i + 1);
				end = end < 0 ? n : end + 1;
				out.append(sqlBuf, i, end);
				i = end;
			} else if (c == '/' && i + 1 < n && sqlBuf.charAt(i + 1) == '*') {
				int end = sqlBuf.indexOf("*/", i + 2);
				end = end < 0 ? n : end + 2;
				out.append(sqlBuf, i, end);
				i = end;
			} else if (c == '-' && i + 1 < n && sqlBuf.charAt(i + 1) == '-') {
				int end = sqlBuf.indexOf("\n", i);
				end = end < 0 ? n : end;
				out.append(sqlBuf, i, end);
				i = end;
			} else if (c == '?') {
				if (positional >= parameters.size()) {
					throw new SQLException("Parâmetro " + (positional + 1) + " não informado.");
				}
				values.add(parameters.get(positional++));
				out.append('?');
				i++;
			} else if (c == ':' && i + 1 < n && Character.isJavaIdentifierStart(sqlBuf.charAt(i + 1))) {
				int end = i + 1;
				while (end < n && Character.isJavaIdentifierPart(sqlBuf.charAt(end))) {
					end++;
				}
				String name = sqlBuf.substring(i + 1, end);
				if (!namedParameters.containsKey(name)) {
					throw new SQLException("Parâmetro '" + name + "' não informado.");
				}
				values.add(namedParameters.get(name));
				out.append('?');
				i = end;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}
}
