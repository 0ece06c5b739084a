// Stand-in of the host application server: the messaging connection aliases of the server. The
// stand-in publishes inside the server, through its one alias IS_LOCAL_CONNECTION.
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RuntimeConfiguration {

	private final Map<String, ConnectionAlias> aliases = new ConcurrentHashMap<>();
	private volatile String defaultAlias;

	public RuntimeConfiguration() {
		addConnectionAlias(new ConnectionAlias("IS_LOCAL_CONNECTION", ConnectionAlias.TYPE.LOCAL));
		defaultAlias = "IS_LOCAL_CONNECTION";
	}

	public void addConnectionAlias(ConnectionAlias alias) {
		aliases.put(alias.getName(), alias);
	}

	public ConnectionAlias getDefaultConnectionAlias() {
		return aliases.get(defaultAlias);
	}

	/** The alias of that name, or null. */
	public ConnectionAlias getConnectionAlias(String name) {
		return name == null ? null : aliases.get(name);
	}
}
