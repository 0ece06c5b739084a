// Stand-in of the messaging server admin API: the permissions of one subject on a channel.
package com.pcbsys.nirvana.nAdminAPI;

public class nACLEntry {

	private final String subject;
	private boolean publish;
	private boolean subscribe;
	private boolean purge;
	private boolean manageACL;

	nACLEntry(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubscribe(boolean on) {
		subscribe = on;
	}

	/** Sets every permission flag. */
	public void setFullPrivileges(boolean on) {
		publish = on;
		subscribe = on;
		purge = on;
		manageACL = on;
	}

	nACLEntry copy() {
		nACLEntry e = new nACLEntry(subject);
		e.publish = publish;
		e.subscribe = subscribe;
		e.purge = purge;
		e.manageACL = manageACL;
		return e;
	}
}
