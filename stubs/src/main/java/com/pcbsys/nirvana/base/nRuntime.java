// Stand-in of the messaging server client library: runtime switches of the client.
package com.pcbsys.nirvana.base;

public class nRuntime {

	/** True when the client runtime runs with clustering enabled. */
	public static boolean sEnableClustering = false;
}
