// Stand-in of the messaging broker admin API: opens admin connections to a broker.
package com.webmethods.jms.admin;

import java.io.File;

/**
 * Every overload checks the host format and that any given store file exists, then opens the
 * shared in-memory broker; client ids, groups, credentials and encrypt go unused.
 */
public class WmJMSAdminFactory {

	public static WmJMSAdmin create(String brokerHost, String brokerName) throws WmJMSAdminException {
		return open(brokerHost, brokerName, null, null);
	}

	public static WmJMSAdmin create(String brokerHost, String brokerName, String clientId, String clientGroup,
			String user, String password) throws WmJMSAdminException {
		return open(brokerHost, brokerName, null, null);
	}

	public static WmJMSAdmin create(String brokerHost, String brokerName, String clientId, String clientGroup,
			String user, String password, String trustStore, boolean encrypt) throws WmJMSAdminException {
		return open(brokerHost, brokerName, null, trustStore);
	}

	public static WmJMSAdmin create(String brokerHost, String brokerName, String clientId, String clientGroup,
			String keyStore, String trustStore, boolean encrypt, String user, String password) throws WmJMSAdminException {
		return open(brokerHost, brokerName, keyStore, trustStore);
	}

	private static WmJMSAdmin open(String host, String name, String keyStore, String trustStore) throws WmJMSAdminException {
		if (host == null || !host.trim().matches("[A-Za-z0-9._-]+(:\\d+)?")) {
			throw new WmJMSAdminException("Cannot connect to broker host '" + host + "'");
		}
		String where = "broker " + (name == null ? "(default)" : name) + " on " + host;
		for (String store : new String[] { keyStore, trustStore }) {
			if (store != null && !new File(store).isFile()) {
				throw new WmJMSAdminException("Cannot connect to " + where + ": key store " + store + " not found");
			}
		}
		return new WmJMSAdmin(WmJMSBroker.get(host, name), where);
	}
}
