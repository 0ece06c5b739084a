// Stand-in of the host application server: a JDBC driver alias.
package com.wm.jdbc;

public interface IJDBCDriverConfig {
	String getDriverClass();
}
