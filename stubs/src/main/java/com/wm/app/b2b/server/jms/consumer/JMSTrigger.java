// Stand-in of the host application server: a JMS trigger. It listens on one destination through a
// JMS connection alias and hands each message to the service of its first routing rule whose
// filter matches the message.
package com.wm.app.b2b.server.jms.consumer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSTrigger;
import com.wm.msg.JMSRoutingRule;

public class JMSTrigger extends NSTrigger {

	private final String aliasName;
	private final String destinationName;
	private final List<JMSRoutingRule> rules = new CopyOnWriteArrayList<>();

	public JMSTrigger(NSName name, String aliasName, String destinationName) {
		super(name);
		this.aliasName = aliasName;
		this.destinationName = destinationName;
	}

	public String getAliasName() {
		return aliasName;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void addRoutingRule(JMSRoutingRule rule) {
		rules.add(rule);
	}

	/** The routing rules in declaration order. */
	public List getRoutingRules() {
		return Collections.unmodifiableList(rules);
	}

	/** The first rule whose filter passes the message (the whole JMSMessage document), or null. */
	public JMSRoutingRule route(IData message) {
		for (JMSRoutingRule r : rules)
			if (r.getFilter().matches(message))
				return r;
		return null;
	}
}
