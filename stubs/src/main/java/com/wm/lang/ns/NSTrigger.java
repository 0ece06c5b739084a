// Stand-in of the host application server: common type of native and JMS triggers.
package com.wm.lang.ns;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.data.IData;

public class NSTrigger extends NSNode {

	private volatile boolean enabled = true;

	protected NSTrigger(NSName name) {
		super(name);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Runs the service with the pipeline on a server thread, under the system session, with this
	 * trigger's name in the invoke state; a failure is reported on standard error.
	 */
	public void deliver(NSName service, IData pipeline) {
		String triggerName = getNSName().getFullName();
		ThreadManager.runTarget(() -> {
			InvokeState state = new InvokeState();
			state.setSession(Server.getSystemSession());
			state.setTriggerName(triggerName);
			InvokeState.setCurrentState(state);
			try {
				Service.doInvoke(service, pipeline);
			} catch (Exception e) {
				System.err.println("Trigger " + triggerName + ": service " + service + " failed:");
				e.printStackTrace();
			}
		});
	}
}
