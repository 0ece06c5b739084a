// Stand-in of the messaging server client library: a session on one realm.
package com.pcbsys.nirvana.client;

import com.pcbsys.nirvana.base.nRealm;
import com.pcbsys.nirvana.nAdminAPI.nACL;

public class nSession {

	private final nSessionAttributes attributes;
	private nRealm realm;

	nSession(nSessionAttributes attributes) {
		this.attributes = attributes;
	}

	/**
	 * The library connects to the realm server here; this stub only fetches or creates the
	 * in-memory realm.
	 */
	public void init() {
		realm = nRealm.get(attributes.getRealmUrl());
	}

	private nRealm realm() {
		if (realm == null) {
			throw new IllegalStateException("Session is not initialised or is closed");
		}
		return realm;
	}

	/** The attributes of the channel of that name; throws when there is none. */
	public nChannelAttributes findChannel(nChannelAttributes attributes) throws nChannelNotFoundException {
		nRealm.Channel c = realm().getChannel(attributes.getName());
		if (c == null || !c.isChannel) {
			throw new nChannelNotFoundException("Channel " + attributes.getName() + " not found on " + realm.getUrl());
		}
		return c.attributes.copy(c.attributes.getName());
	}

	/** Creates the channel with all its attributes and a default ACL (Everyone may subscribe). */
	public void createChannel(nChannelAttributes attributes) throws nSecurityException, nChannelAlreadyExistsException {
		nRealm r = realm();
		String name = attributes.getName();
		if (name == null || nRealm.toPath(name).length() < 2) {
			throw new IllegalArgumentException("Channel name is empty");
		}
		if (attributes.isClusterWide()) {
			throw new nSecurityException("Realm " + r.getUrl() + " is not clustered: cluster-wide channel " + name + " is not permitted");
		}
		nACL acl = new nACL();
		acl.add("Everyone").setSubscribe(true);
		if (!r.addChannel(attributes.copy(nRealm.toPath(name)), true, acl)) {
			throw new nChannelAlreadyExistsException("Channel " + name + " already exists on " + r.getUrl());
		}
	}

	public void close() {
		realm = null;
	}
}
