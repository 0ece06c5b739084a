// Stand-in of the portal server library: initialisation against the portal database named by the
// system properties com.webmethods.sc.mws.db.driver, .url, .user and .password.
package com.webmethods.sc.mws;

import java.sql.Connection;
import java.sql.DriverManager;

public class MWSLibrary {

	private static boolean initialized;

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	/** Loads the driver and opens and closes one connection to check the settings. */
	public static synchronized void init() throws Exception {
		String prefix = "com.webmethods.sc.mws.db.";
		String driver = System.getProperty(prefix + "driver");
		String url = System.getProperty(prefix + "url");
		String user = System.getProperty(prefix + "user");
		String password = System.getProperty(prefix + "password");
		if (driver == null || driver.isEmpty()) {
			throw new Exception("MWS library: system property " + prefix + "driver is not set");
		}
		if (url == null || url.isEmpty()) {
			throw new Exception("MWS library: system property " + prefix + "url is not set");
		}
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new Exception("MWS library: JDBC driver " + driver + " not found", e);
		}
		try (Connection c = DriverManager.getConnection(url, user, password)) {
			initialized = true;
		} catch (Exception e) {
			throw new Exception("MWS library: cannot connect to " + url + ": " + e.getMessage(), e);
		}
	}
}
