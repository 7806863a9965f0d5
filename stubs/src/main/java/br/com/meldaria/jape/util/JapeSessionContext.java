// Stand-in for the platform class br.com.meldaria.jape.util.JapeSessionContext: properties of the calling
// thread's session.
package br.com.meldaria.jape.util;

import java.util.HashMap;
import java.util.Map;

public class JapeSessionContext {
	private static final ThreadLocal<Map<String, Object>> PROPERTIES = ThreadLocal.withInitial(HashMap::new);

	public static void putProperty(String name, Object value) {
		PROPERTIES.get().put(name, value);
	}
}
