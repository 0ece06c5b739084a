// Stand-in of the messaging broker admin API: opens admin connections to a broker.
package com.webmethods.jms.admin;

import java.io.File;

public class WmJMSAdminFactory {

	public static WmJMSAdmin create(String brokerHost, String brokerName) throws WmJMSAdminException {
		return open(brokerHost, brokerName, null, null, null, null);
	}

	public static WmJMSAdmin create(String brokerHost, String brokerName, String clientId, String clientGroup,
			String user, String password) throws WmJMSAdminException {
		return open(brokerHost, brokerName, user, password, null, null);
	}

	public static WmJMSAdmin create(String brokerHost, String brokerName, String clientId, String clientGroup,
			String user, String password, String trustStore, boolean encrypt) throws WmJMSAdminException {
		return open(brokerHost, brokerName, user, password, null, trustStore);
	}

	public static WmJMSAdmin create(String brokerHost, String brokerName, String clientId, String clientGroup,
			String keyStore, String trustStore, boolean encrypt, String user, String password) throws WmJMSAdminException {
		return open(brokerHost, brokerName, user, password, keyStore, trustStore);
	}

	private static WmJMSAdmin open(String host, String name, String user, String password, String keyStore,
			String trustStore) throws WmJMSAdminException {
		if (host == null || !host.trim().matches("[A-Za-z0-9._-]+(:\\d+)?")) {
			throw new WmJMSAdminException("Cannot connect to broker host '" + host + "'");
		}
		String where = "broker " + (name == null ? "(default)" : name) + " on " + host;
		for (String store : new String[] { keyStore, trustStore }) {
			if (store != null && !new File(store).isFile()) {
				throw new WmJMSAdminException("Cannot connect to " + where + ": key store " + store + " not found");
			}
		}
		WmJMSBroker broker = WmJMSBroker.get(host, name);
		synchronized (broker) {
			if (broker.refusing) {
				throw new WmJMSAdminException("Cannot connect to " + where + ": connection refused");
			}
			if (!broker.users.isEmpty() && (user == null || password == null || !password.equals(broker.users.get(user)))) {
				throw new WmJMSAdminException("Cannot connect to " + where + ": user " + user + " not accepted");
			}
		}
		return new WmJMSAdmin(broker, where);
	}
}
