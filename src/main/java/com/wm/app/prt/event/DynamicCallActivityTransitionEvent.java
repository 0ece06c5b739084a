package com.wm.app.prt.event;

import java.util.List;

/**
 * The event a dynamic call activity queues on itself while the called instances run; it carries
 * the step's pipeline and, in its metadata, how many returns each called model owes.
 */
public class DynamicCallActivityTransitionEvent extends TransitionEvent {

	public DynamicCallActivityTransitionEvent() {
	}

	protected EventMetaData newMetaData() {
		return new DynamicCallActivityTransitionMetaData();
	}

	private DynamicCallActivityTransitionMetaData dmd() {
		return (DynamicCallActivityTransitionMetaData) getMetaData();
	}

	/**
	 * Appends one entry to the metadata. Entries keep the order of the calls and are stored with
	 * the event's IData.
	 */
	public void addCallActivityModelInstance(int startIndex, int numInstances, boolean waitForCallActivity,
			String callActivityModelId, String outputPipelineName) {
		dmd().addCallActivityModelInstance(startIndex, numInstances, waitForCallActivity, callActivityModelId,
				outputPipelineName);
	}

	/**
	 * This is the metadata's own list, not a copy, so changing it changes the event.
	 */
	public List<DynamicCallActivityTransitionMetaData.CallActivityModelInstance> getCallActivityModelInstances() {
		return dmd().getCallActivityModelInstances();
	}
}
