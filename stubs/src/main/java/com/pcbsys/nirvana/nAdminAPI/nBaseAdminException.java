// Stand-in of the messaging server admin API: base of the admin exceptions.
package com.pcbsys.nirvana.nAdminAPI;

public class nBaseAdminException extends Exception {

	public nBaseAdminException(String message) {
		super(message);
	}
}
