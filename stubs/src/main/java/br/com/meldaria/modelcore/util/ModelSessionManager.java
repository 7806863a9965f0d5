// Stand-in for the platform class br.com.meldaria.modelcore.util.ModelSessionManager: one model session (its
// attributes) per authentication.
package br.com.meldaria.modelcore.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModelSessionManager {
	private static final ModelSessionManager SINGLETON = new ModelSessionManager();

	private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();

	public static ModelSessionManager getSingleton() {
		return SINGLETON;
	}

	public Map<String, Object> getSession(String authenticationID) {
		return sessions.computeIfAbsent(authenticationID, id -> new ConcurrentHashMap<String, Object>());
	}
}
