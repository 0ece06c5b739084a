// Stand-in of the host application server: a messaging connection alias used to publish documents.
package com.wm.app.b2b.server.dispatcher.wmmessaging;

public class ConnectionAlias {

	/** UM: a messaging-server connection; LOCAL: delivery inside this server only. */
	public enum TYPE { UM, LOCAL }

	private final String name;
	private final TYPE type;

	public ConnectionAlias(String name, TYPE type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public TYPE getType() {
		return type;
	}
}
