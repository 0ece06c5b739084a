// Stand-in of the host application server: a password could not be read or stored.
package com.wm.passman;

public class PasswordManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public PasswordManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
