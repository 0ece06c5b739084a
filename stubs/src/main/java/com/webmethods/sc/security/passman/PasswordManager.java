// Stand-in of the portal server common library: a store of secrets by handle, kept in a file so
// that it lasts across restarts. Storing under a handle replaces what it held.
package com.webmethods.sc.security.passman;

import com.webmethods.sc.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;

public class PasswordManager {

	private final File file;

	/** A manager whose secrets live in this file (created on the first store). */
	public PasswordManager(File file) {
		this.file = file;
	}

	private Properties load() throws IOException {
		Properties p = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
		}
		return p;
	}

	/** Stores the secret under the handle; a null secret removes the handle. */
	public synchronized void storePassword(String handle, WmSecureString secret) throws IOException {
		if (handle == null) {
			throw new IllegalArgumentException("No password handle given");
		}
		Properties p = load();
		byte[] bytes = secret == null ? null : secret.toByteArray();
		if (bytes == null) {
			p.remove(handle);
		} else {
			p.setProperty(handle, Base64.getEncoder().encodeToString(bytes));
		}
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, "password handles");
		}
	}

	/** The secret stored under the handle, or null when there is none. */
	public synchronized WmSecureString retrievePassword(String handle) throws IOException {
		String v = load().getProperty(handle);
		return v == null ? null : new WmSecureString(Base64.getDecoder().decode(v));
	}
}
