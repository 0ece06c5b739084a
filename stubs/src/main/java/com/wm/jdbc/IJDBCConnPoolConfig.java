// Stand-in of the host application server: the settings of one JDBC pool.
package com.wm.jdbc;

public interface IJDBCConnPoolConfig {
	String getDriverAlias();
	String getURL();
	String getUserid();
	/** The password in clear text. */
	String getPassword();
	int getMinConnections();
	int getMaxConnections();
}
