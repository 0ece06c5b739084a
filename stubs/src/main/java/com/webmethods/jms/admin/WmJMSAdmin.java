// Stand-in of the messaging broker admin API: an open admin connection to one broker.
package com.webmethods.jms.admin;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Checks and creates topics and records client-group send or receive rights on a shared in-memory
 * broker; once closed, every call throws.
 */
public class WmJMSAdmin {

	private WmJMSBroker broker;
	private final String where;

	WmJMSAdmin(WmJMSBroker broker, String where) {
		this.broker = broker;
		this.where = where;
	}

	private WmJMSBroker broker() throws WmJMSAdminException {
		if (broker == null) {
			throw new WmJMSAdminException("Admin connection to " + where + " is closed");
		}
		return broker;
	}

	public boolean topicExists(String topic) throws WmJMSAdminException {
		WmJMSBroker b = broker();
		synchronized (b) {
			return b.topics.contains(topic);
		}
	}

	public void createTopic(String topic) throws WmJMSAdminException {
		WmJMSBroker b = broker();
		if (topic == null || topic.trim().isEmpty()) {
			throw new WmJMSAdminException("Cannot create a topic without a name on " + where);
		}
		synchronized (b) {
			if (!b.topics.add(topic)) {
				throw new WmJMSAdminException("Topic " + topic + " already exists on " + where);
			}
		}
	}

	public void addReceivePermission(String clientGroup, String topic) throws WmJMSAdminException {
		grant(clientGroup, topic, "receive");
	}

	public void addSendPermission(String clientGroup, String topic) throws WmJMSAdminException {
		grant(clientGroup, topic, "send");
	}

	private void grant(String clientGroup, String topic, String right) throws WmJMSAdminException {
		WmJMSBroker b = broker();
		if (clientGroup == null || clientGroup.trim().isEmpty()) {
			throw new WmJMSAdminException("No client group given for the " + right + " permission on topic " + topic + " on " + where);
		}
		synchronized (b) {
			if (!b.topics.contains(topic)) {
				throw new WmJMSAdminException("Topic " + topic + " does not exist on " + where);
			}
			b.rights.computeIfAbsent(clientGroup, g -> new HashMap<>()).computeIfAbsent(topic, t -> new LinkedHashSet<>()).add(right);
		}
	}

	public void close() {
		broker = null;
	}
}
