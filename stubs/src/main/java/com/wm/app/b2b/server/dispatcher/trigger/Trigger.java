// Stand-in of the host application server: a native publish/subscribe trigger. Each condition
// subscribes to document types (each with an optional filter) and names the service that gets
// the matching documents.
package com.wm.app.b2b.server.dispatcher.trigger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSTrigger;
import com.wm.msg.ICondition;
import com.wm.msg.MessageTypeFilterPair;

public class Trigger extends NSTrigger {

	public static class Condition implements ICondition {
		private final String name;
		private final NSName serviceName;
		private final List<MessageTypeFilterPair> pairs = new CopyOnWriteArrayList<>();

		public Condition(String name, NSName serviceName) {
			this.name = name;
			this.serviceName = serviceName;
		}

		public String getName() {
			return name;
		}

		public NSName getServiceName() {
			return serviceName;
		}

		public void addMessageTypeFilterPair(MessageTypeFilterPair pair) {
			pairs.add(pair);
		}

		public List getMessageTypeFilterPairs() {
			return Collections.unmodifiableList(pairs);
		}

		/** True when the condition subscribes to the type and the filter of that type passes. */
		public boolean accepts(String docType, IData doc) {
			for (MessageTypeFilterPair p : pairs)
				if (p.getMessageType().equals(docType) && p.getFilter().matches(doc))
					return true;
			return false;
		}
	}

	private final List<Condition> conditions = new CopyOnWriteArrayList<>();

	public Trigger(NSName name) {
		super(name);
	}

	public void addCondition(Condition c) {
		conditions.add(c);
	}

	/** The condition of that name, or null. */
	public ICondition getCondition(String name) {
		for (Condition c : conditions)
			if (c.getName().equals(name))
				return c;
		return null;
	}

	/** The first condition that takes this document, or null. */
	public Condition match(String docType, IData doc) {
		for (Condition c : conditions)
			if (c.accepts(docType, doc))
				return c;
		return null;
	}

	public boolean subscribes(String docType) {
		for (Condition c : conditions)
			for (Object p : c.getMessageTypeFilterPairs())
				if (((MessageTypeFilterPair) p).getMessageType().equals(docType))
					return true;
		return false;
	}

	/** "active", or "suspended" while the trigger is disabled (it then takes no documents). */
	public String getRetrievalState() {
		return isEnabled() ? "active" : "suspended";
	}

	/** The same as the retrieval state: a disabled trigger neither takes nor processes documents. */
	public String getProcessingState() {
		return getRetrievalState();
	}
}
