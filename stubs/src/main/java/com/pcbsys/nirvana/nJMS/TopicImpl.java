// Stand-in of the messaging server JMS provider: the topic object bound in the realm's JNDI
// namespace.
package com.pcbsys.nirvana.nJMS;

import java.io.Serializable;

public class TopicImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String topicName;

	public TopicImpl(String topicName) {
		this.topicName = topicName;
	}

	@Override
	public String toString() {
		return topicName;
	}
}
