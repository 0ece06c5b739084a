// Stand-in of the host application server: a client session (user, locale, stored context).
package com.wm.app.b2b.server;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Session {

	private final String sessionID;
	private final User user;
	private final Locale locale;
	/** Values kept for the session between invocations; cleared when the context is deleted. */
	private final Map<String, Object> context = new ConcurrentHashMap<>();

	public Session(User user, Locale locale) {
		this.sessionID = UUID.randomUUID().toString().replace("-", "");
		this.user = user;
		this.locale = locale == null ? Locale.getDefault() : locale;
		StateManager.register(this);
	}

	public Session(User user) {
		this(user, null);
	}

	public String getSessionID() {
		return sessionID;
	}

	public User getUser() {
		return user;
	}

	public Locale getLocale() {
		return locale;
	}

	public Map<String, Object> getContext() {
		return context;
	}

	public String toString() {
		return sessionID + "(" + user + ")";
	}
}
