// Stand-in of the messaging broker admin API: a failed admin request.
package com.webmethods.jms.admin;

public class WmJMSAdminException extends Exception {

	public WmJMSAdminException(String message) {
		super(message);
	}
}
