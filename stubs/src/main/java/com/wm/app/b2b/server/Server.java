// Stand-in of the host application server: the server itself. main(home) loads the packages of
// the home folder (WmPRT first) and then reads commands from standard input, one a line:
//   invoke <folder:service> [<pipeline.xml>]   runs the service, prints the output pipeline as XML
//   publish <documentType> <document.xml>      publishes the document
//   quit                                       runs the packages' shutdown services and exits
// (the end of the input counts as quit). Pipelines and documents are IDataXMLCoder files.
package com.wm.app.b2b.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import com.wm.app.b2b.server.dispatcher.Dispatcher;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

public class Server {

	/** Folders of the home and its packages. */
	public static class Resources {

		public File getPackagesDir() {
			return new File(home, "packages");
		}

		public File getPackageDir(String pkg) {
			return new File(getPackagesDir(), pkg);
		}

		/** The package's config folder, created when missing. */
		public File getPackageConfigDir(String pkg) {
			return dir(new File(getPackageDir(pkg), "config"));
		}

		/** The package's pub folder, created when missing. */
		public File getPackagePubDir(String pkg) {
			return dir(new File(getPackageDir(pkg), "pub"));
		}

		/** The server's own config folder. */
		public File getConfigDir() {
			return new File(home, "config");
		}

		private static File dir(File d) {
			d.mkdirs();
			return d;
		}
	}

	private static volatile File home = new File(System.getProperty("watt.home", ".")).getAbsoluteFile();
	private static final Resources resources = new Resources();
	private static final CountDownLatch started = new CountDownLatch(1);
	private static volatile Session systemSession;

	private Server() {
	}

	/** The host home folder (args[0] of main, also set as the system property watt.home
	 * for com.wm.util.Config; before main, that property or "."). */
	public static File getHomeDir() {
		return home;
	}

	public static Resources getResources() {
		return resources;
	}

	/** The session of the server's own work (package start-up, trigger deliveries). */
	public static Session getSystemSession() {
		if (systemSession == null) {
			synchronized (Server.class) {
				if (systemSession == null)
					systemSession = new Session(new User("Administrator"));
			}
		}
		return systemSession;
	}

	/** Blocks until the server has loaded its packages; returns at once after that. */
	public static void waitForStartup() {
		try {
			started.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Sets the home folder and loads its packages, on the calling thread as the system session. */
	public static void start(File homeDir) {
		home = homeDir.getAbsoluteFile();
		System.setProperty("watt.home", home.getPath());
		InvokeState state = new InvokeState();
		state.setSession(getSystemSession());
		InvokeState.setCurrentState(state);
		PackageManager.loadAll();
		started.countDown();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: Server <home folder>");
			System.exit(2);
		}
		start(new File(args[0]));

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		IDataXMLCoder coder = new IDataXMLCoder();
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+");
			try {
				if (w[0].isEmpty()) {
					continue;
				} else if (w[0].equals("quit")) {
					break;
				} else if (w[0].equals("invoke") && (w.length == 2 || w.length == 3)) {
					IData pipe = w.length == 3 ? coder.readFromFile(new File(w[2])) : IDataFactory.create();
					IData out = Service.doInvoke(NSName.create(w[1]), pipe);
					coder.encode(System.out, out);
				} else if (w[0].equals("publish") && w.length == 3) {
					Dispatcher.publish(w[1], coder.readFromFile(new File(w[2])));
				} else {
					System.err.println("unknown command: " + line);
				}
			} catch (Exception e) {
				System.err.println(line + ": failed:");
				e.printStackTrace();
			}
			System.out.flush();
		}
		PackageManager.stopAll();
		System.out.flush();
		System.exit(0);
	}
}
