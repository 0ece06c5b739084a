// Stand-in of the host application server: the loader of the server's and the packages' classes
// (the class path first, then the code/classes folders and code/jars of the loaded packages).
package com.wm.app.b2b.server;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class ServerClassLoader extends URLClassLoader {

	static {
		ClassLoader.registerAsParallelCapable();
	}

	private static final ServerClassLoader current = new ServerClassLoader(ServerClassLoader.class.getClassLoader());

	private ServerClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	public static ClassLoader getCurrent() {
		return current;
	}

	/** Adds a class folder or a jar of a package. */
	static void addCode(File f) {
		try {
			current.addURL(f.toURI().toURL());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(f.toString(), e);
		}
	}
}
