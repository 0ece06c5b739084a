// Stand-in of the host application server: the checked exception of services.
package com.wm.app.b2b.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause == null ? null : cause.toString(), cause);
	}

	/** The message is the bundle's pattern for the key, formatted with the arguments. */
	public ServiceException(Class bundleClass, String key, String prodGroup, Object[] args) {
		super(format(bundleClass, key, args));
	}

	static String format(Class bundleClass, String key, Object[] args) {
		try {
			ResourceBundle rb = (ResourceBundle) bundleClass.getDeclaredConstructor().newInstance();
			String pattern = rb.getString(key);
			return args == null ? pattern : MessageFormat.format(pattern, args);
		} catch (Exception e) {
			return key;
		}
	}
}
