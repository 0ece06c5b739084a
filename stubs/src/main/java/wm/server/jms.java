// Stand-in of the host application server: JMS administration services (folder wm.server.jms).
package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.JMSManager;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;

public final class jms {

	private jms() {
	}

	/**
	 * The settings of the connection alias aliasName, put into the pipeline: aliasName, enabled,
	 * associationType ("0" JNDI), jndi_jndiAliasName, jndi_connectionFactoryLookupName, isNirvana,
	 * transactionType, user.
	 */
	public static void getConnectionAliasReport(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String name = IDataUtil.getString(c, "aliasName");
		c.destroy();
		IData alias = JMSManager.getConnectionAlias(name);
		if (alias == null)
			throw new ServiceException("JMS connection alias " + name + " does not exist");
		IDataUtil.merge(alias, pipeline);
	}

	/**
	 * The state of the JMS trigger triggerName: output trigger {triggerName, aliasName,
	 * destinationName, enabled (Boolean), state: "0" enabled, "1" disabled} and node_nsName.
	 */
	public static void getTriggerReport(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String name = IDataUtil.getString(c, "triggerName");
		NSNode node = name == null ? null : Namespace.current().getNode(name);
		if (!(node instanceof JMSTrigger)) {
			c.destroy();
			throw new ServiceException("JMS trigger " + name + " does not exist");
		}
		JMSTrigger t = (JMSTrigger) node;
		IDataUtil.put(c, "trigger", IDataFactory.create(new Object[][] {
			{ "triggerName", name }, { "aliasName", t.getAliasName() }, { "destinationName", t.getDestinationName() },
			{ "enabled", Boolean.valueOf(t.isEnabled()) }, { "state", t.isEnabled() ? "0" : "1" } }));
		IDataUtil.put(c, "node_nsName", t.getNSName().getFullName());
		c.destroy();
	}
}
