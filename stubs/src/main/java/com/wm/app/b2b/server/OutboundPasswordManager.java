// Stand-in of the host application server: reads outbound passwords by handle.
package com.wm.app.b2b.server;

import java.io.IOException;

import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.security.WmSecureString;

public class OutboundPasswordManager {

	/** The password stored under the handle, or null when none is stored. */
	public static WmSecureString retrievePassword(String handle) throws PasswordManagerException {
		try {
			com.webmethods.sc.WmSecureString s = OutboundPasswordStore.getSCPasswordManager().retrievePassword(handle);
			char[] chars = s == null ? null : s.getChars();
			return chars == null ? null : new WmSecureString(chars);
		} catch (IOException e) {
			throw new PasswordManagerException("Cannot read the password of " + handle, e);
		}
	}
}
