// Stand-in of the portal server configuration library: configuration files kept under one base
// folder (the WmPRT package config folder of the host); URIs are names relative to it.
package com.webmethods.sc.config.api;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class ConfigurationAgent {

	private static ConfigurationAgent instance;

	private final File base;

	private ConfigurationAgent(File base) {
		this.base = base;
	}

	public static synchronized ConfigurationAgent getInstance() {
		if (instance == null) {
			instance = new ConfigurationAgent(Server.getResources().getPackageConfigDir("WmPRT"));
		}
		return instance;
	}

	/** The file of a URI; a URI that leads outside the base folder is refused. */
	private File resolve(String uri) throws IOException {
		if (uri == null || uri.isEmpty()) {
			throw new IOException("No configuration URI given");
		}
		String basePath = base.getCanonicalPath();
		File f = new File(basePath, uri).getCanonicalFile();
		if (!f.getPath().startsWith(basePath + File.separator)) {
			throw new IOException("Configuration URI " + uri + " is outside " + basePath);
		}
		return f;
	}

	public synchronized byte[] read(String uri) throws IOException {
		File f = resolve(uri);
		if (!f.isFile()) {
			throw new FileNotFoundException("No configuration " + uri);
		}
		return Files.readAllBytes(f.toPath());
	}

	public synchronized void write(String uri, byte[] bytes) throws IOException {
		File f = resolve(uri);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes == null ? new byte[0] : bytes);
	}

	public synchronized void delete(String uri) throws IOException {
		File f = resolve(uri);
		if (!f.isFile()) {
			throw new FileNotFoundException("No configuration " + uri);
		}
		Files.delete(f.toPath());
	}
}
