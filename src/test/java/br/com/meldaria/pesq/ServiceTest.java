/*
 * Supplies the shared test harness: a single boot of the service container on an H2 in-memory
 * database, plus static helpers that call services, run SQL and pick values out of JDOM responses.
 * The boot must run before any helper, and JUnit ensures this by running @BeforeAll before each
 * subclass's tests. State is static and lives for the whole JVM, so every test class sees the same
 * database and the changes earlier tests left in it.
 */
package br.com.meldaria.pesq;

import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceDispatcher;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;

import org.h2.tools.RunScript;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;

/** Boots the container once, as the start does, on a new in-memory database holding dados.sql. */
abstract class ServiceTest {
	/**
	 * Names the same in-memory database set in the pesq.db property, so the SQL helpers read and
	 * write the data the services see.
	 */
	private static final String URL = "jdbc:h2:mem:pesqtest";
	private static Context context;

	@BeforeAll
	static void boot() throws Exception {
		// @BeforeAll runs once per subclass, so the null check keeps the container from booting
		// and dados.sql from loading more than once.
		if (context == null) {
			// DB_CLOSE_DELAY=-1 makes H2 keep the in-memory database after its last connection
			// closes; without it the data would vanish between helper calls.
			System.setProperty("pesq.db", "mem:pesqtest;DB_CLOSE_DELAY=-1");
			context = ServiceDispatcher.boot();
			try (Connection con = DriverManager.getConnection(URL, "sa", "")) {
				RunScript.execute(con, new InputStreamReader(ServiceTest.class.getResourceAsStream("/dados.sql"),
						StandardCharsets.UTF_8));
			}
		}
	}

	/** Calls Service.method with the request body and name=value parameters; gives the response body. */
	static Element call(String serviceMethod, String xml, String... params) throws Throwable {
		// params are "name=value" strings. The request text is parsed with SAXBuilder, and only
		// its root element is passed to the dispatcher.
		return ServiceDispatcher.run(context, serviceMethod, new SAXBuilder().build(new StringReader(xml)).getRootElement(),
				params);
	}

	/**
	 * Fails the test unless the call throws MGEModelException or a subclass, and returns that
	 * exception's message so callers can compare it.
	 */
	static String fails(String serviceMethod, String xml, String... params) {
		return assertThrows(MGEModelException.class, () -> call(serviceMethod, xml, params)).getMessage();
	}

	/** Each row's columns joined by a space. */
	static List<String> rows(String sql, Object... params) throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "sa", ""); PreparedStatement pst = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pst.setObject(i + 1, params[i]);
			}
			List<String> rows = new ArrayList<String>();
			// execute returns false for INSERT, UPDATE and DELETE, so these give an empty list;
			// exec relies on this.
			if (pst.execute()) {
				ResultSet rs = pst.getResultSet();
				while (rs.next()) {
					StringBuilder row = new StringBuilder();
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
						// Columns are separated by single spaces and nulls print as "null"; for
						// example a row (2, NULL) becomes "2 null".
						row.append(c > 1 ? " " : "").append(rs.getObject(c));
					}
					rows.add(row.toString());
				}
			}
			return rows;
		}
	}

	/**
	 * Runs a statement that changes data, discarding the empty row list.
	 */
	static void exec(String sql, Object... params) throws Exception {
		rows(sql, params);
	}

	static String value(String sql, Object... params) throws Exception {
		List<String> rows = rows(sql, params);
		// Returns the first row, or null when the query finds none. For COUNT(*) that row is the
		// count as text.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The texts of the elements so named under root, in document order. */
	static List<String> texts(Element root, String name) {
		List<String> texts = new ArrayList<String>();
		for (Object e : iterable(root, name)) {
			texts.add(((Element) e).getText());
		}
		return texts;
	}

	static List<String> attrs(Element root, String name, String attribute) {
		List<String> values = new ArrayList<String>();
		for (Object e : iterable(root, name)) {
			values.add(((Element) e).getAttributeValue(attribute));
		}
		return values;
	}

	private static List<Object> iterable(Element root, String name) {
		List<Object> elements = new ArrayList<Object>();
		// getDescendants walks depth first below root, excluding root itself, so matches come back
		// in document order at any depth.
		root.getDescendants(new ElementFilter(name)).forEachRemaining(elements::add);
		return elements;
	}
}
