// Stand-in of the messaging server admin API: a node cannot be used as asked.
package com.pcbsys.nirvana.nAdminAPI;

public class nNodeException extends nBaseAdminException {

	public nNodeException(String message) {
		super(message);
	}
}
