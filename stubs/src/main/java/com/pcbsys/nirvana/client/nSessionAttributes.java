// Stand-in of the messaging server client library: the address of one realm.
package com.pcbsys.nirvana.client;

import com.pcbsys.nirvana.base.nRealm;

public class nSessionAttributes {

	private final String url;

	public nSessionAttributes(String realmUrl) {
		nRealm.get(realmUrl); // rejects what is not a realm URL
		this.url = realmUrl;
	}

	public String getRealmUrl() {
		return url;
	}
}
