// Stand-in of the messaging server client library: A channel of that name exists.
package com.pcbsys.nirvana.client;

public class nChannelAlreadyExistsException extends nBaseClientException {

	public nChannelAlreadyExistsException(String message) {
		super(message);
	}
}
