// Stand-in of the document exchange server: the flags set before a document is routed.
package com.wm.app.tn.route;

public class PreRoutingFlags {

	/** "no" would mean the document is not stored; the stand-in's routing always stores it: "yes". */
	public String getPersist() {
		return "yes";
	}
}
