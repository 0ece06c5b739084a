// Stand-in of the host application server: a service node; toString() gives its full name.
package com.wm.lang.ns;

public class NSService extends NSNode {

	public NSService(NSName name) {
		super(name);
	}
}
