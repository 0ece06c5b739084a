// Stand-in of the messaging server client library: per-channel properties.
package com.pcbsys.nirvana.client;

public class nChannelProperties {

	private boolean performAutomaticMaintenance;

	public void setPerformAutomaticMaintenance(boolean on) {
		performAutomaticMaintenance = on;
	}

	public boolean getPerformAutomaticMaintenance() {
		return performAutomaticMaintenance;
	}
}
