// Stand-in of the messaging server admin API: the access control list of a channel.
package com.pcbsys.nirvana.nAdminAPI;

import java.util.ArrayList;
import java.util.List;

public class nACL {

	private final List<nACLEntry> entries = new ArrayList<>();

	/** The entry of that group or user, or null. */
	public nACLEntry find(String subject) {
		for (nACLEntry e : entries) {
			if (e.getSubject().equals(subject)) {
				return e;
			}
		}
		return null;
	}

	/** The entry of that subject, added with no rights when absent. */
	public nACLEntry add(String subject) {
		nACLEntry e = find(subject);
		if (e == null) {
			e = new nACLEntry(subject);
			entries.add(e);
		}
		return e;
	}

	public nACL copy() {
		nACL c = new nACL();
		for (nACLEntry e : entries) {
			c.entries.add(e.copy());
		}
		return c;
	}
}
