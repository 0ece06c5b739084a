// Stand-in of the host application server: the JMS side of the server, i.e. its JMS connection
// aliases, its JNDI provider aliases and an in-server JMS provider that hands messages sent to a
// destination to the JMS triggers listening on it.
package com.wm.app.b2b.server.jms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.msg.JMSRoutingRule;

/**
 * The connection aliases PE_NONTRANSACTIONAL_ALIAS and DEFAULT_IS_JMS_CONNECTION both look up
 * their connection factory in the JNDI provider alias DEFAULT_JNDI_PROVIDER, the messaging
 * server realm on this machine (nsp://localhost:9000). Sent messages are delivered inside this
 * server: to every enabled JMS trigger on a topic, to one of them (in turn) on a queue. The trigger
 * routes the message to the service of its first routing rule whose filter passes the JMSMessage
 * document; the service gets the pipeline { JMSMessage: message } on a server thread, under the
 * system session, with the trigger's name in the invoke state.
 */
public class JMSManager {

	private static final Map<String, IData> aliases = new ConcurrentHashMap<>();
	private static final Map<String, IData> jndiAliases = new ConcurrentHashMap<>();
	private static final Map<String, AtomicInteger> queueTurns = new ConcurrentHashMap<>();

	static {
		addJNDIAlias("DEFAULT_JNDI_PROVIDER", "nsp://localhost:9000", "com.pcbsys.nirvana.nSpace.NirvanaContextFactory");
		addConnectionAlias("PE_NONTRANSACTIONAL_ALIAS", "DEFAULT_JNDI_PROVIDER");
		addConnectionAlias("DEFAULT_IS_JMS_CONNECTION", "DEFAULT_JNDI_PROVIDER");
	}

	private JMSManager() {
	}

	/** A JNDI-associated connection alias (associationType 0), enabled, on a messaging-server realm. */
	private static void addConnectionAlias(String name, String jndiAlias) {
		aliases.put(name, IDataFactory.create(new Object[][] {
			{ "aliasName", name }, { "enabled", "true" }, { "associationType", "0" },
			{ "jndi_jndiAliasName", jndiAlias }, { "jndi_connectionFactoryLookupName", "ConnectionFactory" },
			{ "isNirvana", "true" }, { "transactionType", "0" }, { "user", "" } }));
	}

	private static void addJNDIAlias(String name, String providerURL, String factory) {
		jndiAliases.put(name, IDataFactory.create(new Object[][] {
			{ "jndiAliasName", name }, { "providerURL", providerURL }, { "initialContextFactory", factory } }));
	}

	/** The settings of the connection alias, or null. */
	public static IData getConnectionAlias(String name) {
		return name == null ? null : aliases.get(name);
	}

	/** The settings of the JNDI provider alias, or null. */
	public static IData getJNDIAlias(String name) {
		return name == null ? null : jndiAliases.get(name);
	}

	/**
	 * Sends the message (a JMSMessage document: header, properties, body) to the destination
	 * (destinationType "TOPIC" or "QUEUE", default QUEUE) and returns the sent message, whose header
	 * carries JMSMessageID, JMSTimestamp (Long) and JMSDestination.
	 */
	public static IData send(String aliasName, String destination, String destinationType, IData message)
			throws JMSSubsystemException {
		IData alias = getConnectionAlias(aliasName);
		if (alias == null)
			throw new JMSSubsystemException("JMS connection alias " + aliasName + " does not exist");
		if (!"true".equals(ValuesEmulator.getString(alias, "enabled")))
			throw new JMSSubsystemException("JMS connection alias " + aliasName + " is not enabled");
		if (destination == null || destination.isEmpty())
			throw new JMSSubsystemException("No destination given");
		IData sent = copy(message == null ? IDataFactory.create() : message);
		IDataCursor mc = sent.getCursor();
		IData header = IDataUtil.getIData(mc, "header");
		if (header == null) {
			header = IDataFactory.create();
			IDataUtil.put(mc, "header", header);
		}
		mc.destroy();
		IDataCursor hc = header.getCursor();
		IDataUtil.put(hc, "JMSMessageID", "ID:" + UUID.randomUUID());
		IDataUtil.put(hc, "JMSTimestamp", Long.valueOf(System.currentTimeMillis()));
		IDataUtil.put(hc, "JMSDestination", destination);
		hc.destroy();

		boolean topic = "TOPIC".equalsIgnoreCase(destinationType);
		List<JMSTrigger> listeners = new ArrayList<>();
		for (JMSTrigger t : Namespace.current().getTriggers(JMSTrigger.class))
			if (t.isEnabled() && destination.equals(t.getDestinationName()))
				listeners.add(t);
		if (!topic && listeners.size() > 1) {
			listeners.sort((a, b) -> a.getNSName().getFullName().compareTo(b.getNSName().getFullName()));
			int turn = queueTurns.computeIfAbsent(destination, k -> new AtomicInteger()).getAndIncrement();
			listeners = List.of(listeners.get(Math.floorMod(turn, listeners.size())));
		}
		for (JMSTrigger t : listeners) {
			IData delivered = copy(sent);
			JMSRoutingRule rule = t.route(delivered);
			if (rule != null && rule.getServiceName() != null)
				t.deliver(rule.getServiceName(), IDataFactory.create(new Object[][] { { "JMSMessage", delivered } }));
		}
		return sent;
	}

	private static IData copy(IData d) {
		try {
			return IDataUtil.deepClone(d);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
