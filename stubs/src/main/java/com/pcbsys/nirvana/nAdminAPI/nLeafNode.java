// Stand-in of the messaging server admin API: a channel or queue of the namespace.
package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.base.nRealm;
import com.pcbsys.nirvana.client.nChannelAttributes;

public class nLeafNode {

	private final nRealmNode owner;
	private final nRealm.Channel channel;

	nLeafNode(nRealmNode owner, nRealm.Channel channel) {
		this.owner = owner;
		this.channel = channel;
	}

	/** The attributes; the name is the channel path, e.g. "/a/b/c". */
	public nChannelAttributes getAttributes() {
		return channel.attributes.copy(channel.attributes.getName());
	}

	public boolean isChannel() {
		return channel.isChannel;
	}

	/** A copy of the channel's ACL; changes take effect through setACLs. */
	public nACL getACLs() throws nNodeException {
		nRealm realm = owner.realm();
		synchronized (realm) {
			return channel.acl.copy();
		}
	}

	/** Writes the ACL back to the realm. */
	public void setACLs(nACL acl) throws nNodeException {
		nRealm realm = owner.realm();
		try {
			realm.setACL(channel.attributes.getName(), acl.copy());
		} catch (IllegalStateException e) {
			throw new nNodeException(e.getMessage());
		}
	}
}
