// Stand-in of the host application server: the messaging connection aliases of the server. The
// stand-in publishes inside the server, through its one alias IS_LOCAL_CONNECTION.
package com.wm.app.b2b.server.dispatcher.wmmessaging;

public class RuntimeConfiguration {

	private final ConnectionAlias local = new ConnectionAlias("IS_LOCAL_CONNECTION", ConnectionAlias.TYPE.LOCAL);

	public ConnectionAlias getDefaultConnectionAlias() {
		return local;
	}

	/** The alias of that name, or null. */
	public ConnectionAlias getConnectionAlias(String name) {
		return local.getName().equals(name) ? local : null;
	}
}
