// Stand-in of the host application server: the store of outbound passwords (config/passwords.cnf of the host home).
package com.wm.security;

import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.util.Config;

public class OutboundPasswordStore {

	private static PasswordManager manager;

	public static synchronized PasswordManager getSCPasswordManager() {
		if (manager == null)
			manager = new PasswordManager(Config.getConfigFile("passwords.cnf"));
		return manager;
	}
}
