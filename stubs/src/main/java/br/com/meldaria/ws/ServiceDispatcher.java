// Stand-in for the platform's service dispatcher: boots the embedded EJB container on the H2 database and
// calls one service:  Service.method request.xml [name=value | name=@file ...]
package br.com.meldaria.ws;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ServiceDispatcher {
	private static final String FACADES = "br.com.meldaria.pesq.model.facades.";
	private static final Logger QUIET = Logger.getLogger("OpenEJB");

	public static void main(String[] args) {
		try {
			Element request = args.length > 1 ? readRequest(new File(args[1])) : new Element("requestBody");
			Element body = run(boot(), args[0], request, Arrays.copyOfRange(args, Math.min(2, args.length), args.length));
			new XMLOutputter(Format.getPrettyFormat()).output(body, System.out);
			System.out.println();
			System.exit(0);
		} catch (Throwable e) {
			System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
			System.exit(1);
		}
	}

	/**
	 * Calls Service.method with the request body and name=value HTTP parameters (name=@file puts the file in
	 * the session attributes as an uploaded DiskFileItem); returns the response body.
	 */
	public static Element run(Context context, String serviceMethod, Element request, String... args) throws Throwable {
		Map<String, String> parameters = new HashMap<String, String>();
		Map<String, Object> attributes = new HashMap<String, Object>();
		for (String arg : args) {
			String name = arg.substring(0, arg.indexOf('='));
			String value = arg.substring(name.length() + 1);
			if (value.startsWith("@")) {
				attributes.put(name, upload(name, new File(value.substring(1))));
			} else {
				parameters.put(name, value);
			}
		}
		ServiceContext ctx = new ServiceContext(request, user(), parameters, attributes);
		call(context, serviceMethod, ctx);
		return ctx.getBodyElement();
	}

	/**
	 * Starts the container with the DataSource pesqDS on the H2 database of the setting pesq.db (what follows
	 * "jdbc:h2:", a file under target/ by default), running the schema and the data dictionary on a new one.
	 */
	public static Context boot() throws Exception {
		String url = "jdbc:h2:" + System.getProperty("pesq.db", new File("target/pesq").getAbsolutePath());
		try (Connection con = DriverManager.getConnection(url, "sa", "");
				ResultSet rs = con.getMetaData().getTables(null, "PUBLIC", "TDDINS", null)) {
			if (!rs.next()) {
				for (String script : new String[] { "/db/schema.sql", "/db/dicionario.sql" }) {
					org.h2.tools.RunScript.execute(con, new InputStreamReader(
							ServiceDispatcher.class.getResourceAsStream(script), StandardCharsets.UTF_8));
				}
			}
		}
		QUIET.setLevel(Level.WARNING);
		Properties p = new Properties();
		p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		p.put("openejb.localcopy", "false");
		p.put("pesqDS", "new://Resource?type=DataSource");
		p.put("pesqDS.JdbcDriver", "org.h2.Driver");
		p.put("pesqDS.JdbcUrl", url);
		p.put("pesqDS.UserName", "sa");
		p.put("pesqDS.Password", "");
		p.put("pesqDS.JtaManaged", "true");
		return new InitialContext(p);
	}

	/** The caller: the user of the setting pesq.codusu (0 by default). */
	private static AuthenticationInfo user() {
		String codUsu = System.getProperty("pesq.codusu", "0");
		return new AuthenticationInfo(new BigDecimal(codUsu), "pesq-" + codUsu);
	}

	/** Reads the request body, ignoring whitespace between elements. */
	public static Element readRequest(File file) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		builder.setIgnoringBoundaryWhitespace(true);
		return (Element) builder.build(file).getRootElement().detach();
	}

	private static DiskFileItem upload(String name, File file) throws Exception {
		DiskFileItem item = new DiskFileItem(name, "application/octet-stream", false, file.getName(), 1 << 20, null);
		try (OutputStream out = item.getOutputStream()) {
			Files.copy(file.toPath(), out);
		}
		return item;
	}

	/** Calls Service.method with the context; EnviaQuestionarioJob.onSchedule calls the local job. */
	private static void call(Context context, String serviceMethod, ServiceContext ctx) throws Throwable {
		String service = serviceMethod.substring(0, serviceMethod.indexOf('.'));
		String method = serviceMethod.substring(service.length() + 1);
		boolean job = "EnviaQuestionarioJob".equals(service);
		Class<?> home = Class.forName(FACADES + service + (job ? "LocalHome" : "Home"));
		Object homeObject = context.lookup((String) home.getField("JNDI_NAME").get(null));
		Class<?> remote = Class.forName(FACADES + service + (job ? "Local" : ""));
		try {
			Object bean = home.getMethod("create").invoke(homeObject);
			if (job) {
				remote.getMethod(method).invoke(bean);
			} else {
				remote.getMethod(method, ServiceContext.class).invoke(bean, ctx);
			}
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
