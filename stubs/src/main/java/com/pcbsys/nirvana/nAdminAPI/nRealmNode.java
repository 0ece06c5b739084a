// Stand-in of the messaging server admin API: an admin connection to a realm and the root of its
// channel namespace.
package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.base.nRealm;
import com.pcbsys.nirvana.client.nSessionAttributes;

import java.util.Enumeration;

public class nRealmNode extends nContainer {

	private nRealm realm;
	private boolean loaded;

	public nRealmNode(nSessionAttributes attributes) {
		realm = nRealm.get(attributes.getRealmUrl());
	}

	nRealm realm() throws nNodeException {
		if (realm == null) {
			throw new nNodeException("Realm node is closed");
		}
		return realm;
	}

	/** Loads the namespace as the realm holds it now, so it includes every channel made before. */
	public void waitForNameSpace() throws nNodeException {
		load(realm(), this);
		loaded = true;
	}

	@Override
	public Enumeration getNodes() {
		if (!loaded && realm != null) {
			load(realm, this);
			loaded = true;
		}
		return super.getNodes();
	}

	public void close() {
		realm = null;
	}
}
