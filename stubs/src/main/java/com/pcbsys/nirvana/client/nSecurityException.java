// Stand-in of the messaging server client library: The request is not permitted as made.
package com.pcbsys.nirvana.client;

public class nSecurityException extends nBaseClientException {

	public nSecurityException(String message) {
		super(message);
	}
}
