// Stand-in of the messaging server admin API: a folder of the channel namespace.
package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.base.nRealm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class nContainer {

	final List<Object> children = new ArrayList<>();

	/** The children: nLeafNode for channels and queues, nContainer for folders. */
	public Enumeration getNodes() {
		return Collections.enumeration(new ArrayList<>(children));
	}

	/** Builds the folder tree below this container from the realm's channel table. */
	void load(nRealm realm, nRealmNode owner) {
		children.clear();
		Map<String, nContainer> folders = new LinkedHashMap<>();
		folders.put("/", this);
		for (Map.Entry<String, nRealm.Channel> e : realm.channels().entrySet()) {
			String p = e.getKey();
			int cut = p.lastIndexOf('/');
			folder(folders, cut == 0 ? "/" : p.substring(0, cut)).children.add(new nLeafNode(owner, e.getValue()));
		}
	}

	private static nContainer folder(Map<String, nContainer> folders, String path) {
		nContainer c = folders.get(path);
		if (c == null) {
			int cut = path.lastIndexOf('/');
			nContainer parent = folder(folders, cut == 0 ? "/" : path.substring(0, cut));
			c = new nContainer();
			parent.children.add(c);
			folders.put(path, c);
		}
		return c;
	}
}
