package it.calsalix.manicomix.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state map shared by activities, fragments and adapters. A key stored with a null
 * value still counts as contained.
 */
public class SessionManager {
	private static SessionManager instance = null;

	private final Map<String, Object> states = new HashMap<String, Object>();

	private SessionManager() {
	}

	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public synchronized void addState(String key, Object value) {
		states.put(key, value);
	}

	public synchronized Object getState(String key) {
		return states.get(key);
	}

	public synchronized boolean contains(String key) {
		return states.containsKey(key);
	}

	public synchronized void removeState(String key) {
		states.remove(key);
	}

	public synchronized void clear() {
		states.clear();
	}
}
