// Stand-in of the host application server: a function alias and the pool it uses.
package com.wm.jdbc;

public interface IJDBCFunctionConfig {
	/** Null or empty when no pool is assigned. */
	String getConnPoolAlias();
}
