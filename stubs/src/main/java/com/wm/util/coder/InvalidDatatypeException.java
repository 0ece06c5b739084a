// Stand-in of the host application server: a coded value could not be decoded.
package com.wm.util.coder;

public class InvalidDatatypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidDatatypeException(String message) {
		super(message);
	}
}
