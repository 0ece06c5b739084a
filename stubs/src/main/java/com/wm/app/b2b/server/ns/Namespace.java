// Stand-in of the host application server: the namespace of the server's nodes (document types and
// triggers registered by the packages; services are found by their class).
package com.wm.app.b2b.server.ns;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.app.b2b.server.Service;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSTrigger;

public class Namespace {

	private static final Namespace current = new Namespace();

	private final Map<String, NSNode> nodes = new ConcurrentHashMap<>();

	public static Namespace current() {
		return current;
	}

	/** The node of that full name, or null. A service is a node when its class has the method. */
	public NSNode getNode(String fullName) {
		if (fullName == null)
			return null;
		NSNode n = nodes.get(fullName);
		if (n == null && Service.exists(fullName))
			n = new NSService(NSName.create(fullName));
		return n;
	}

	public NSNode getNode(NSName name) {
		return name == null ? null : getNode(name.getFullName());
	}

	public void putNode(NSNode node) {
		nodes.put(node.getNSName().getFullName(), node);
	}

	public NSNode removeNode(NSName name) {
		return nodes.remove(name.getFullName());
	}

	/** The document type of that name, registered now if it is not there yet. */
	public NSRecord getRecord(String fullName) {
		NSNode n = nodes.computeIfAbsent(fullName, k -> new NSRecord(NSName.create(k)));
		if (!(n instanceof NSRecord))
			throw new IllegalArgumentException(fullName + " is not a document type");
		return (NSRecord) n;
	}

	/** The triggers of the given kind (Trigger or JMSTrigger). */
	public <T extends NSTrigger> List<T> getTriggers(Class<T> kind) {
		List<T> out = new ArrayList<>();
		for (NSNode n : nodes.values())
			if (kind.isInstance(n))
				out.add(kind.cast(n));
		return out;
	}
}
