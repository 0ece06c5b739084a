package com.wm.app.prt.event;

/**
 * The transition of a dynamic subprocess step to its matching step. Its metadata, stored with
 * the queued event, tells the join which subprocess returns to wait for.
 */
public class DynamicSubprocessTransitionEvent extends SubprocessTransitionEvent {

	public DynamicSubprocessTransitionEvent() {
	}

	protected EventMetaData newMetaData() {
		return new DynamicSubprocessTransitionMetaData();
	}

	private DynamicSubprocessTransitionMetaData dmd() {
		return (DynamicSubprocessTransitionMetaData) getMetaData();
	}

	/**
	 * The flag lives in the metadata, so it is stored with the queued event.
	 */
	public boolean isWaitForSubprocess() {
		return dmd().isWaitForSubprocess();
	}

	public void setWaitForSubprocess(boolean waitForSubprocess) {
		dmd().setWaitForSubprocess(waitForSubprocess);
	}

	/**
	 * The string is passed through unchecked; its format is described in
	 * DynamicSubprocessTransitionMetaData.
	 */
	public String getReturnDocs() {
		return dmd().getReturnDocs();
	}

	public void setReturnDocs(String returnDocs) {
		dmd().setReturnDocs(returnDocs);
	}
}
