// Stand-in of the messaging broker: one in-memory broker per (host, name), holding topics, the
// rights of client groups on them, and optionally the users it accepts.
package com.webmethods.jms.admin;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class WmJMSBroker {

	private static final Map<String, WmJMSBroker> BROKERS = new HashMap<>();

	final Set<String> topics = new LinkedHashSet<>();
	/** client group to topic to rights ("send", "receive") */
	final Map<String, Map<String, Set<String>>> rights = new HashMap<>();
	final Map<String, String> users = new HashMap<>();
	boolean refusing;

	/** The broker named brokerName on brokerHost ("host" or "host:port"); created on first use. */
	public static WmJMSBroker get(String brokerHost, String brokerName) {
		String key = brokerHost.trim().toLowerCase() + "#" + (brokerName == null ? "" : brokerName);
		synchronized (BROKERS) {
			return BROKERS.computeIfAbsent(key, k -> new WmJMSBroker());
		}
	}

	/** Test hook: the broker refuses connections. */
	public synchronized void setRefusing(boolean refusing) {
		this.refusing = refusing;
	}

	/** Test hook: once a user is added, only the listed users with their passwords may connect. */
	public synchronized void addUser(String user, String password) {
		users.put(user, password);
	}

	public synchronized Set<String> getTopics() {
		return new LinkedHashSet<>(topics);
	}

	/** The rights ("send", "receive") of a client group on a topic. */
	public synchronized Set<String> getRights(String clientGroup, String topic) {
		Map<String, Set<String>> byTopic = rights.get(clientGroup);
		Set<String> r = byTopic == null ? null : byTopic.get(topic);
		return r == null ? new LinkedHashSet<>() : new LinkedHashSet<>(r);
	}
}
