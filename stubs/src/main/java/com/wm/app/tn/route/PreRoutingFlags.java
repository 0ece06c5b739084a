// Stand-in of the document exchange server: the flags set before a document is routed.
package com.wm.app.tn.route;

public class PreRoutingFlags {

	private String persist = "yes";

	/** "no" means the document is not stored; any other value means it is. */
	public String getPersist() {
		return persist;
	}

	public void setPersist(String persist) {
		this.persist = persist;
	}
}
