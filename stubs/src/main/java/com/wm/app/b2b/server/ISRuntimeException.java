// Stand-in of the host application server: unchecked exception for an unavailable host resource.
package com.wm.app.b2b.server;

public class ISRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ISRuntimeException(String message) {
		super(message);
	}

	public ISRuntimeException(Throwable cause) {
		super(cause == null ? null : cause.toString(), cause);
	}
}
