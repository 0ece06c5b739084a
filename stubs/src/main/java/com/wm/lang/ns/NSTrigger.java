// Stand-in of the host application server: common type of native and JMS triggers.
package com.wm.lang.ns;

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
}
