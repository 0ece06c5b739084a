// Stand-in of the host application server: a routing rule of a JMS trigger (filter -> service).
package com.wm.msg;

import com.wm.lang.ns.NSName;

public class JMSRoutingRule {

	private final String name;
	private final NSName serviceName;
	private final Filter filter;

	public JMSRoutingRule(String name, NSName serviceName, String filterSource) {
		this.name = name;
		this.serviceName = serviceName;
		this.filter = new Filter(filterSource);
	}

	public String getName() {
		return name;
	}

	/** The service the matching messages go to; may be null. */
	public NSName getServiceName() {
		return serviceName;
	}

	/** Never null; the source may be null (no filter: every message matches). */
	public Filter getFilter() {
		return filter;
	}
}
