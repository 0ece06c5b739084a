// Stand-in of the messaging server client library: Base of the client exceptions.
package com.pcbsys.nirvana.client;

public class nBaseClientException extends Exception {

	public nBaseClientException(String message) {
		super(message);
	}
}
