// Stand-in for the platform class br.com.meldaria.jape.dao.JdbcWrapper: a connection of the container's
// DataSource, taken when first used and given back, with its statements, on closeSession.
package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class JdbcWrapper {
	private static final String DATASOURCE = "java:openejb/Resource/pesqDS";

	private Connection connection;
	private final List<Statement> statements = new ArrayList<Statement>();

	public void openSession() throws SQLException, NamingException {
		connection();
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException, NamingException {
		PreparedStatement pst = connection().prepareStatement(sql);
		statements.add(pst);
		return pst;
	}

	private Connection connection() throws SQLException, NamingException {
		if (connection == null) {
			connection = ((DataSource) new InitialContext().lookup(DATASOURCE)).getConnection();
		}
		return connection;
	}

	public void closeSession() {
		try {
			for (Statement st : statements) {
				st.close();
			}
			statements.clear();
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException ignored) {
		} finally {
			connection = null;
		}
	}

	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc != null) {
			jdbc.closeSession();
		}
	}
}
