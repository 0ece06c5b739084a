// Stand-in of the host application server: a node of the namespace (service, document type, trigger).
package com.wm.lang.ns;

public class NSNode {

	private final NSName nsName;

	protected NSNode(NSName nsName) {
		this.nsName = nsName;
	}

	/** The node's name; null for a field inside a document type. */
	public NSName getNSName() {
		return nsName;
	}

	public String toString() {
		return nsName == null ? super.toString() : nsName.getFullName();
	}
}
