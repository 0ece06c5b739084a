// Stand-in of the messaging server client library: creates sessions (not yet initialised).
package com.pcbsys.nirvana.client;

public class nSessionFactory {

	public static nSession create(nSessionAttributes attributes) {
		return new nSession(attributes);
	}
}
