// Stand-in of the host application server: a trigger condition, its subscribed document types.
package com.wm.msg;

import java.util.List;

public interface ICondition {

	String getName();

	/** The MessageTypeFilterPairs of the condition, in the order they were declared. */
	List getMessageTypeFilterPairs();
}
