// Stand-in of the host application server: server settings (system properties, then config/server.cnf).
package com.wm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.wm.app.b2b.server.Server;

/**
 * Settings come from system properties, then from config/server.cnf of the host home
 * (a properties file, read once for each home); the home is the host server's.
 */
public class Config {

	private static Properties settings;
	private static File settingsFile;

	/** A file under the host's config folder. */
	public static File getConfigFile(String name) {
		return new File(Server.getResources().getConfigDir(), name);
	}

	/** The value of key, or dflt when it is not set; note the default comes first. */
	public static String getProperty(String dflt, String key) {
		String v = System.getProperty(key);
		if (v == null)
			v = settings().getProperty(key);
		return v == null ? dflt : v;
	}

	private static synchronized Properties settings() {
		File f = getConfigFile("server.cnf");
		if (!f.equals(settingsFile)) {
			settings = load(f);
			settingsFile = f;
		}
		return settings;
	}

	/** The properties in f; empty when the file is missing or unreadable. */
	public static Properties load(File f) {
		Properties p = new Properties();
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException e) {
				System.err.println("Cannot read " + f + ": " + e);
			}
		}
		return p;
	}
}
