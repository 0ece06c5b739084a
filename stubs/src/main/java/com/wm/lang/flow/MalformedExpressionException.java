// Stand-in of the host application server: an expression that cannot be parsed.
package com.wm.lang.flow;

public class MalformedExpressionException extends Exception {

	private static final long serialVersionUID = 1L;

	public MalformedExpressionException(String message) {
		super(message);
	}
}
