// Stand-in of the host application server: read access to the JDBC pool settings.
package com.wm.jdbc;

import java.sql.SQLException;

public interface IJDBCConnPoolAdmin {
	/** Null when the function is not defined. */
	IJDBCFunctionConfig getFunctionConfig(String functionalAlias) throws SQLException;
	/** Null when the pool is not defined. */
	IJDBCConnPoolConfig getConnPoolConfig(String poolAlias) throws SQLException;
	/** Null when the driver is not defined. */
	IJDBCDriverConfig getDriverConfig(String driverAlias) throws SQLException;
}
