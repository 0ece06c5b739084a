// Stand-in of the host application server: JDBC pool administration services (folder wm.server.jdbcpool).
package wm.server;

import java.sql.SQLException;
import java.util.List;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCFunctionConfig;

public final class jdbcpool {

	private jdbcpool() {
	}

	/** Output functions: {function.name, function.pool} for every functional alias. */
	public static void getFunctionalDefinitions(IData pipeline) throws ServiceException {
		List<String> names = JDBCConnectionManager.getFunctionAliases();
		IData[] functions = new IData[names.size()];
		try {
			for (int i = 0; i < functions.length; i++) {
				IJDBCFunctionConfig f = JDBCConnectionManager.getConnPoolAdmin().getFunctionConfig(names.get(i));
				functions[i] = IDataFactory.create(new Object[][] {
					{ "function.name", names.get(i) }, { "function.pool", f == null ? null : f.getConnPoolAlias() } });
			}
		} catch (SQLException e) {
			throw new ServiceException(e);
		}
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put(c, "functions", functions);
		c.destroy();
	}

	/**
	 * The settings of the pool alias "pool": pool.url, pool.user, pool.mincon, pool.maxcon,
	 * pool.idle (idle timeout in ms; "0", since the pools keep idle connections without limit) and
	 * pool.idleConnections.
	 */
	public static void getPoolAlias(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String alias = IDataUtil.getString(c, "pool");
		try {
			IJDBCConnPoolConfig p = alias == null ? null : JDBCConnectionManager.getConnPoolAdmin().getConnPoolConfig(alias);
			if (p == null)
				throw new ServiceException("JDBC pool alias " + alias + " does not exist");
			IDataUtil.put(c, "pool.url", p.getURL());
			IDataUtil.put(c, "pool.user", p.getUserid());
			IDataUtil.put(c, "pool.mincon", String.valueOf(p.getMinConnections()));
			IDataUtil.put(c, "pool.maxcon", String.valueOf(p.getMaxConnections()));
			IDataUtil.put(c, "pool.idle", "0");
			IDataUtil.put(c, "pool.idleConnections", String.valueOf(JDBCConnectionManager.getIdleConnections(alias)));
		} catch (SQLException e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}
}
