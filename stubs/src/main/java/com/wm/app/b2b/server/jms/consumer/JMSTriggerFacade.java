// Stand-in of the host application server: administration handle of a JMS trigger, by name.
package com.wm.app.b2b.server.jms.consumer;

import java.util.List;

import com.wm.app.b2b.server.jms.JMSManager;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSNode;

public class JMSTriggerFacade {

	private final JMSTrigger trigger;

	public JMSTriggerFacade(String triggerName) throws JMSSubsystemException {
		NSNode node = triggerName == null ? null : Namespace.current().getNode(triggerName);
		if (!(node instanceof JMSTrigger))
			throw new JMSSubsystemException("JMS trigger " + triggerName + " does not exist");
		trigger = (JMSTrigger) node;
	}

	public List getRoutingRules() throws JMSSubsystemException {
		return trigger.getRoutingRules();
	}

	/** Enables the trigger; its connection alias must exist and be enabled. */
	public void enableTrigger() throws JMSSubsystemException {
		IData alias = JMSManager.getConnectionAlias(trigger.getAliasName());
		if (alias == null || !"true".equals(ValuesEmulator.getString(alias, "enabled")))
			throw new JMSSubsystemException("JMS connection alias " + trigger.getAliasName() + " is not available");
		trigger.setEnabled(true);
	}
}
