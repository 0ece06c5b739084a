// Stand-in of the messaging broker: one in-memory broker per (host, name), holding topics and the
// rights of client groups on them.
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

	/** The broker named brokerName on brokerHost ("host" or "host:port"); created on first use. */
	public static WmJMSBroker get(String brokerHost, String brokerName) {
		String key = brokerHost.trim().toLowerCase() + "#" + (brokerName == null ? "" : brokerName);
		synchronized (BROKERS) {
			return BROKERS.computeIfAbsent(key, k -> new WmJMSBroker());
		}
	}
}
