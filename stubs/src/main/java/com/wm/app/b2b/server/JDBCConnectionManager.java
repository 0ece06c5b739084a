// Stand-in of the host application server: JDBC connection pools addressed by function alias.
package com.wm.app.b2b.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Config;

/**
 * Settings: config/jdbc.cnf of the host home, a properties file with
 * {@code function.<alias>.pool}, {@code pool.<alias>.url|user|password|driver|mincon|maxcon}
 * and {@code driver.<alias>.class}. Without it (or for what it leaves out) the functions
 * ProcessAudit, ProcessEngine, ISCoreAudit and CentralUsers use the pool "Default":
 * MariaDB at 127.0.0.1:3306/prt as root with an empty password.
 */
public class JDBCConnectionManager {

	static final String DEFAULT_POOL = "Default";
	static final String[] DEFAULT_FUNCTIONS = { "ProcessAudit", "ProcessEngine", "ISCoreAudit", "CentralUsers" };
	private static final long BORROW_WAIT_MS = 30000;

	private static final Map<String, Pool> pools = new HashMap<>();
	private static Properties settings;

	// ---- settings

	private static synchronized Properties settings() {
		if (settings == null) {
			Properties p = new Properties();
			for (String f : DEFAULT_FUNCTIONS)
				p.setProperty("function." + f + ".pool", DEFAULT_POOL);
			p.setProperty("pool." + DEFAULT_POOL + ".url", "jdbc:mariadb://127.0.0.1:3306/prt");
			p.setProperty("pool." + DEFAULT_POOL + ".user", "root");
			p.setProperty("pool." + DEFAULT_POOL + ".password", "");
			p.setProperty("pool." + DEFAULT_POOL + ".driver", "MariaDB");
			p.setProperty("pool." + DEFAULT_POOL + ".mincon", "1");
			p.setProperty("pool." + DEFAULT_POOL + ".maxcon", "20");
			p.setProperty("driver.MariaDB.class", "org.mariadb.jdbc.Driver");
			p.putAll(Config.load(Config.getConfigFile("jdbc.cnf")));
			settings = p;
		}
		return settings;
	}

	/** The defined function aliases, sorted. */
	public static List<String> getFunctionAliases() {
		TreeSet<String> names = new TreeSet<>();
		for (String k : settings().stringPropertyNames())
			if (k.startsWith("function.") && k.endsWith(".pool"))
				names.add(k.substring(9, k.length() - 5));
		return new ArrayList<>(names);
	}

	/** The number of idle connections of a pool (by pool alias). */
	public static synchronized int getIdleConnections(String poolAlias) {
		Pool p = pools.get(poolAlias);
		return p == null ? 0 : p.idle.size();
	}

	private static final IJDBCConnPoolAdmin ADMIN = new IJDBCConnPoolAdmin() {
		public IJDBCFunctionConfig getFunctionConfig(String fn) {
			String pool = settings().getProperty("function." + fn + ".pool");
			return pool == null ? null : () -> pool;
		}

		public IJDBCConnPoolConfig getConnPoolConfig(String alias) {
			Properties s = settings();
			String pre = "pool." + alias + ".";
			if (alias == null || s.getProperty(pre + "url") == null)
				return null;
			return new IJDBCConnPoolConfig() {
				public String getDriverAlias() { return s.getProperty(pre + "driver"); }
				public String getURL() { return s.getProperty(pre + "url"); }
				public String getUserid() { return s.getProperty(pre + "user", ""); }
				public String getPassword() { return s.getProperty(pre + "password", ""); }
				public int getMinConnections() { return Integer.parseInt(s.getProperty(pre + "mincon", "0").trim()); }
				public int getMaxConnections() { return Integer.parseInt(s.getProperty(pre + "maxcon", "10").trim()); }
			};
		}

		public IJDBCDriverConfig getDriverConfig(String alias) {
			String cls = alias == null ? null : settings().getProperty("driver." + alias + ".class");
			return cls == null ? null : () -> cls;
		}
	};

	public static IJDBCConnPoolAdmin getConnPoolAdmin() {
		return ADMIN;
	}

	// ---- pools

	/** Connections of one pool; statements are cached per connection. */
	static final class Pool {
		final String alias;
		final IJDBCConnPoolConfig config;
		final Deque<Connection> idle = new ArrayDeque<>();
		final Map<Connection, Map<String, PreparedStatement>> members = new IdentityHashMap<>();

		Pool(String alias, IJDBCConnPoolConfig config) {
			this.alias = alias;
			this.config = config;
		}

		Connection open() throws SQLException {
			IJDBCDriverConfig d = ADMIN.getDriverConfig(config.getDriverAlias());
			if (d != null) {
				try {
					Class.forName(d.getDriverClass());
				} catch (ClassNotFoundException e) {
					throw new SQLException("JDBC driver class not found: " + d.getDriverClass(), e);
				}
			}
			return DriverManager.getConnection(config.getURL(), config.getUserid(), config.getPassword());
		}
	}

	private static Pool pool(String functionalAlias) throws SQLException {
		IJDBCFunctionConfig fc = ADMIN.getFunctionConfig(functionalAlias);
		String alias = fc == null ? null : fc.getConnPoolAlias();
		if (alias == null || alias.isEmpty())
			throw new SQLException("No connection pool is assigned to function " + functionalAlias);
		synchronized (JDBCConnectionManager.class) {
			Pool p = pools.get(alias);
			if (p == null) {
				IJDBCConnPoolConfig pc = ADMIN.getConnPoolConfig(alias);
				if (pc == null)
					throw new SQLException("Connection pool " + alias + " is not defined");
				p = new Pool(alias, pc);
				pools.put(alias, p);
			}
			return p;
		}
	}

	/** Borrows a connection of the function's pool; waits while the pool is at its maximum. */
	public static Connection getConnection(String functionalAlias) throws SQLException {
		Pool p = pool(functionalAlias);
		long until = System.currentTimeMillis() + BORROW_WAIT_MS;
		synchronized (p) {
			while (true) {
				while (!p.idle.isEmpty()) {
					Connection c = p.idle.pop();
					boolean closed;
					try {
						closed = c.isClosed();
					} catch (SQLException e) {
						closed = true;
					}
					if (!closed)
						return c;
					p.members.remove(c);
				}
				if (p.members.size() < Math.max(1, p.config.getMaxConnections())) {
					Connection c = p.open();
					p.members.put(c, new HashMap<>());
					return c;
				}
				long left = until - System.currentTimeMillis();
				if (left <= 0)
					throw new SQLException("No free connection in pool " + p.alias + " after " + BORROW_WAIT_MS + " ms");
				try {
					p.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SQLException("Interrupted while waiting for pool " + p.alias);
				}
			}
		}
	}

	/** Returns a connection; one no longer in the pool (removed, or of a rebuilt pool) is closed. */
	public static void releaseConnection(String functionalAlias, Connection conn) {
		if (conn == null)
			return;
		Pool p;
		try {
			p = pool(functionalAlias);
		} catch (SQLException e) {
			closeQuietly(conn);
			return;
		}
		synchronized (p) {
			if (p.members.containsKey(conn)) {
				if (!p.idle.contains(conn))
					p.idle.push(conn);
				p.notifyAll();
				return;
			}
		}
		closeQuietly(conn);
	}

	/** Discards a connection and its cached statements. */
	public static void removeConnection(String functionalAlias, Connection conn) throws SQLException {
		Pool p = pool(functionalAlias);
		Map<String, PreparedStatement> cached;
		synchronized (p) {
			cached = p.members.remove(conn);
			p.idle.remove(conn);
			p.notifyAll();
		}
		if (cached != null)
			for (PreparedStatement s : cached.values())
				closeQuietly(s);
		closeQuietly(conn);
	}

	/** Drops every connection of the pool and opens the pool's minimum anew. */
	public static void reinitPool(String functionalAlias) throws SQLException {
		Pool p = pool(functionalAlias);
		List<Connection> idle;
		synchronized (p) {
			idle = new ArrayList<>(p.idle);
			for (Connection c : idle)
				for (PreparedStatement s : p.members.remove(c).values())
					closeQuietly(s);
			p.idle.clear();
			// connections still borrowed are closed when they come back
			p.members.clear();
			p.notifyAll();
		}
		for (Connection c : idle)
			closeQuietly(c);
		int min = p.config.getMinConnections();
		for (int i = 0; i < min; i++) {
			Connection c = p.open();
			synchronized (p) {
				p.members.put(c, new HashMap<>());
				p.idle.push(c);
				p.notifyAll();
			}
		}
	}

	/** The statement cached for (pool, handle, connection), or null. */
	public static Object getCacheStatement(String functionalAlias, String handle, Connection conn) {
		try {
			Pool p = pool(functionalAlias);
			synchronized (p) {
				Map<String, PreparedStatement> m = p.members.get(conn);
				return m == null ? null : m.get(handle);
			}
		} catch (SQLException e) {
			return null;
		}
	}

	public static void addCacheStatement(String functionalAlias, String handle, Connection conn, PreparedStatement stmt) {
		try {
			Pool p = pool(functionalAlias);
			synchronized (p) {
				Map<String, PreparedStatement> m = p.members.get(conn);
				if (m != null)
					m.put(handle, stmt);
			}
		} catch (SQLException e) {
			// not pooled: the statement lives as long as its connection
		}
	}

	private static void closeQuietly(AutoCloseable c) {
		try {
			c.close();
		} catch (Exception e) {
			// already broken
		}
	}
}
