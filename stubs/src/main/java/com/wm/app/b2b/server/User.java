// Stand-in of the host application server: a user known to the server.
package com.wm.app.b2b.server;

public class User {

	private final String name;

	public User(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
