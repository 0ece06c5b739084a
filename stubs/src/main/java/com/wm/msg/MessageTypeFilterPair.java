// Stand-in of the host application server: a subscribed document type with its filter.
package com.wm.msg;

public class MessageTypeFilterPair {

	private final String messageType;
	private final Filter filter;

	public MessageTypeFilterPair(String messageType, String filterSource) {
		this.messageType = messageType;
		this.filter = new Filter(filterSource);
	}

	public String getMessageType() {
		return messageType;
	}

	/** Never null; its source is "" when the type is subscribed without a filter. */
	public Filter getFilter() {
		return filter;
	}
}
