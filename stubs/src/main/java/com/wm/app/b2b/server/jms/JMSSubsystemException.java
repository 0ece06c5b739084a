// Stand-in of the host application server: a failure of the JMS subsystem.
package com.wm.app.b2b.server.jms;

public class JMSSubsystemException extends Exception {

	public JMSSubsystemException(String message) {
		super(message);
	}
}
