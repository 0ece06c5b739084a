// Stand-in of the messaging server client library: the attributes of a channel.
package com.pcbsys.nirvana.client;

public class nChannelAttributes {

	private String name;
	private int type;
	private boolean clusterWide;
	private boolean jmsEngine;
	private final nChannelProperties properties = new nChannelProperties();

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setClusterWide(boolean clusterWide) {
		this.clusterWide = clusterWide;
	}

	public boolean isClusterWide() {
		return clusterWide;
	}

	public void useJMSEngine(boolean on) {
		jmsEngine = on;
	}

	public nChannelProperties getProperties() {
		return properties;
	}

	/** A copy carrying another name (the realm keeps its own copy under the channel path). */
	public nChannelAttributes copy(String newName) {
		nChannelAttributes c = new nChannelAttributes();
		c.name = newName;
		c.type = type;
		c.clusterWide = clusterWide;
		c.jmsEngine = jmsEngine;
		c.properties.setPerformAutomaticMaintenance(properties.getPerformAutomaticMaintenance());
		return c;
	}
}
