// Stand-in for the platform class br.com.meldaria.ws.ServiceContext: one service call's request body, response
// body, caller, HTTP parameters and session attributes.
package br.com.meldaria.ws;

import java.util.Map;

import org.jdom.Element;

public class ServiceContext {
	private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<ServiceContext>();

	private final Element requestBody;
	private final Element bodyElement = new Element("responseBody");
	private final Object autentication;
	private final HttpRequest httpRequest;
	private final Map<String, Object> attributes;

	/** The context built for a call is the current one of its thread. */
	public ServiceContext(Element requestBody, Object autentication, Map<String, String> parameters,
			Map<String, Object> attributes) {
		this.requestBody = requestBody;
		this.autentication = autentication;
		this.httpRequest = new HttpRequest(parameters);
		this.attributes = attributes;
		CURRENT.set(this);
	}

	public static ServiceContext getCurrent() {
		return CURRENT.get();
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public Element getBodyElement() {
		return bodyElement;
	}

	public Object getAutentication() {
		return autentication;
	}

	public HttpRequest getHttpRequest() {
		return httpRequest;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/** The HTTP request the call came with: its parameters. */
	public static class HttpRequest {
		private final Map<String, String> parameters;

		HttpRequest(Map<String, String> parameters) {
			this.parameters = parameters;
		}

		public String getParameter(String name) {
			return parameters.get(name);
		}
	}
}
