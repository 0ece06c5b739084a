// Stand-in of the host application server: cluster configuration; the stand-in runs one server.
package com.wm.app.b2b.server.cluster;

public class ClusterManager {

	private ClusterManager() {
	}

	/** True when the server is configured as a member of a cluster; a single server is not. */
	public static boolean isConfigForCluster() {
		// Always false here; the server's own class reports its actual cluster configuration.
		return false;
	}
}
