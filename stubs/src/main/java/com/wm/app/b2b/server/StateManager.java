// Stand-in of the host application server: keeps the sessions and their stored contexts by id.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StateManager {

	private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

	private StateManager() {
	}

	static void register(Session session) {
		sessions.put(session.getSessionID(), session);
	}

	/** Forgets the session with this id and the values stored for it. */
	public static void deleteContext(String sessionId) {
		Session s = sessionId == null ? null : sessions.remove(sessionId);
		if (s != null)
			s.getContext().clear();
	}
}
