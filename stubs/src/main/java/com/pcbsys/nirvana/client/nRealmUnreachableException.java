// Stand-in of the messaging server client library: The realm could not be reached.
package com.pcbsys.nirvana.client;

public class nRealmUnreachableException extends nBaseClientException {

	public nRealmUnreachableException(String message) {
		super(message);
	}
}
