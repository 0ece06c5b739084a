// Stand-in of the host application server: facts about the running server.
package com.wm.app.b2b.server;

import java.net.InetAddress;

public class ServerAPI {

	private static volatile String serverName;

	private ServerAPI() {
	}

	/** The host name of this machine (stable across restarts). */
	public static String getServerName() {
		if (serverName == null) {
			String n;
			try {
				n = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				n = "localhost";
			}
			serverName = n;
		}
		return serverName;
	}
}
