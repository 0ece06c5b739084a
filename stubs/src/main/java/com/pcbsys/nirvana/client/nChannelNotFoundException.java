// Stand-in of the messaging server client library: No channel of that name.
package com.pcbsys.nirvana.client;

public class nChannelNotFoundException extends nBaseClientException {

	public nChannelNotFoundException(String message) {
		super(message);
	}
}
