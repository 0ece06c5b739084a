package com.wm.app.prt;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.dispatcher.Dispatcher;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

/**
 * Starts the host stand-in once per test run, as README's start command does: a fresh host home
 * holding WmPRT and the test model packages (src/test/resources/packages), its JDBC pool on the
 * MariaDB database named by the system property prt.test.db (default prt).
 */
public final class TestHost {

	private static File home;

	private TestHost() {
	}

	/**
	 * The method is synchronized, and home is set only after Server.start returns. Later callers
	 * get the same home, and a start that threw is tried again by the next caller.
	 */
	public static synchronized File start() throws Exception {
		if (home != null)
			return home;
		File dir = Files.createTempDirectory("prt-home").toFile();
		// Every "packages" directory on the class path is merged into one tree, and a later file
		// replaces an earlier one of the same name. Path.of needs the resources on the file
		// system, not inside a jar.
		for (URL url : Collections.list(TestHost.class.getClassLoader().getResources("packages")))
			copy(Path.of(url.toURI()), dir.toPath().resolve("packages"));
		String db = System.getProperty("prt.test.db", "prt");
		// The URL names no database, because the test database may not exist yet.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE IF NOT EXISTS " + db);
		}
		File config = new File(dir, "config");
		config.mkdirs();
		// The pool must be configured before Server.start, so that the engine connects to the test
		// database.
		Files.writeString(new File(config, "jdbc.cnf").toPath(),
				"pool.Default.url=jdbc:mariadb://127.0.0.1:3306/" + db + "\n");
		Server.start(dir);
		home = dir;
		return home;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> walk = Files.walk(from)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				// Resolving the relative path as a string lets the source and target lie on
				// different file systems.
				Path target = to.resolve(from.relativize(p).toString());
				// Files.walk lists a directory before its contents, so the target directories
				// exist before their files are copied.
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Invokes a service by name on the given pipeline, as the host's system session. */
	public static IData invoke(String service, IData pipe) throws Exception {
		start();
		InvokeState state = new InvokeState();
		state.setSession(Server.getSystemSession());
		InvokeState.setCurrentState(state);
		return Service.doInvoke(NSName.create(service), pipe);
	}

	/** Publishes a document as the host's publish command does. */
	public static String publish(String docType, IData doc) throws Exception {
		start();
		return Dispatcher.publish(docType, doc);
	}

	/** A pipeline of the given key/value pairs. */
	public static IData pipe(Object... kv) {
		IData p = IDataFactory.create();
		IDataCursor c = p.getCursor();
		// The arguments alternate key and value. An odd count fails on the last key, and a key
		// that is not a String fails the cast.
		for (int i = 0; i < kv.length; i += 2)
			c.insertAfter((String) kv[i], kv[i + 1]);
		c.destroy();
		return p;
	}

	/** Waits up to ten seconds for the condition; false if it never held. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked at least once, and once more after the deadline before giving
		// up, polling every 50 ms.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}

	/** A connection to the test database, for reading what the engine stored. */
	public static Connection db() throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + System.getProperty("prt.test.db", "prt"),
				"root", "");
	}

	/** The rows of a query on the test database, the columns of each joined by "|". */
	public static List<String> rows(String sql, Object... args) {
		List<String> rows = new ArrayList<>();
		try (Connection c = db(); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				s.setObject(i + 1, args[i]);
			try (ResultSet rs = s.executeQuery()) {
				while (rs.next()) {
					StringBuilder b = new StringBuilder();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
						b.append(i > 1 ? "|" : "").append(rs.getString(i));
					rows.add(b.toString());
				}
			}
		} catch (SQLException e) {
			// Wrapped unchecked so that rows can be called inside a BooleanSupplier passed to
			// await.
			throw new IllegalStateException(e);
		}
		return rows;
	}
}
