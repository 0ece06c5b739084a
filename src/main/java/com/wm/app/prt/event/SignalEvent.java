package com.wm.app.prt.event;

import com.wm.data.IData;

/**
 * A signal thrown inside a called or sub process that no boundary event there catches; it is
 * handed up to the parent instance like a message.
 */
public class SignalEvent extends MessageEvent {

	/**
	 * It has the same fields and stored form as MessageEvent; only the class tells a signal from a
	 * message.
	 */
	public SignalEvent() {
	}

	public SignalEvent(IData docPipe, String docName, String docType, boolean usesJms, String jmsDestination) {
		super(docPipe, docName, docType, usesJms, jmsDestination);
	}
}
