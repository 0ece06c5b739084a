// Stand-in of the host application server: entry to the publish/subscribe dispatcher settings.
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;

public class DispatchFacade {

	private static final RuntimeConfiguration config = new RuntimeConfiguration();

	private DispatchFacade() {
	}

	public static RuntimeConfiguration getRuntimeConfiguration() {
		return config;
	}
}
