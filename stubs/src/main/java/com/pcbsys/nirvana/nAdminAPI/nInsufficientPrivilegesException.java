// Stand-in of the messaging server admin API: the admin connection lacks the rights.
package com.pcbsys.nirvana.nAdminAPI;

public class nInsufficientPrivilegesException extends nBaseAdminException {

	public nInsufficientPrivilegesException(String message) {
		super(message);
	}
}
