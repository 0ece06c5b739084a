// Stand-in of the messaging server: one in-memory realm per URL, shared by the session API, the
// admin API and the JNDI context factory. Holds the channels with their ACLs and the JNDI names.
// A realm is a single server, never part of a cluster.
package com.pcbsys.nirvana.base;

import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.nAdminAPI.nACL;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class nRealm {

	private static final Map<String, nRealm> REALMS = new HashMap<>();

	/** One channel of the realm: its attributes (name = path), channel or queue, its ACL. */
	public static class Channel {
		public final nChannelAttributes attributes;
		public final boolean isChannel;
		public nACL acl;

		Channel(nChannelAttributes attributes, boolean isChannel, nACL acl) {
			this.attributes = attributes;
			this.isChannel = isChannel;
			this.acl = acl;
		}
	}

	private final String url;
	private final Map<String, Channel> channels = new LinkedHashMap<>();
	private final Map<String, Object> names = new LinkedHashMap<>();

	private nRealm(String url) {
		this.url = url;
	}

	/** The realm at this URL ("nsp://host:port" and the like); it is created on first use. */
	public static nRealm get(String url) {
		if (url == null || !url.matches("(nsp|nsps|nhp|nhps|shm)://[^/:\\s]+(:\\d+)?/?")) {
			throw new IllegalArgumentException("Not a realm URL: " + url);
		}
		String key = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		synchronized (REALMS) {
			return REALMS.computeIfAbsent(key, nRealm::new);
		}
	}

	public String getUrl() {
		return url;
	}

	/** "a::b::c", "a/b/c" and "/a/b/c" all name the channel path "/a/b/c". */
	public static String toPath(String name) {
		String p = name.replace("::", "/");
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		return "/" + p;
	}

	public synchronized Channel getChannel(String name) {
		return channels.get(toPath(name));
	}

	/** Adds a channel; returns false when the path is taken. */
	public synchronized boolean addChannel(nChannelAttributes attributes, boolean isChannel, nACL acl) {
		String path = attributes.getName();
		if (channels.containsKey(path)) {
			return false;
		}
		channels.put(path, new Channel(attributes, isChannel, acl));
		return true;
	}

	/** A copy of the channel table, path to channel, in creation order. */
	public synchronized Map<String, Channel> channels() {
		return new LinkedHashMap<>(channels);
	}

	public synchronized void setACL(String path, nACL acl) {
		Channel c = channels.get(path);
		if (c == null) {
			throw new IllegalStateException("Channel " + path + " no longer exists");
		}
		c.acl = acl;
	}

	/** The realm's JNDI namespace (name to object); callers synchronize on the map. */
	public Map<String, Object> names() {
		return names;
	}
}
