// Stand-in of the host application server: base of message bundles (product group, component, facility).
package com.wm.util;

import java.util.ListResourceBundle;

public abstract class B2BListResourceBundle extends ListResourceBundle {

	public abstract String getProdGroup();

	public abstract String getProdComponent();

	public abstract int getFacility();
}
