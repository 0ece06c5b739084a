package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Metadata of the transition from a dynamic subprocess step to its matching step. It tells the
 * join which returns to wait for: returnDocs is a space-separated list of entries of the form
 * model/docName[:stepIter]:firstIndex,total ("nullDoc" when the model returns no document).
 */
public class DynamicSubprocessTransitionMetaData extends TransitionMetaData {

	/**
	 * False until set; setIData replaces it with the stored value.
	 */
	protected boolean waitForSubprocess = false;
	protected String returnDocs;

	public DynamicSubprocessTransitionMetaData() {
	}

	public boolean isWaitForSubprocess() {
		return waitForSubprocess;
	}

	public void setWaitForSubprocess(boolean waitForSubprocess) {
		this.waitForSubprocess = waitForSubprocess;
	}

	public String getReturnDocs() {
		return returnDocs;
	}

	public void setReturnDocs(String returnDocs) {
		this.returnDocs = returnDocs;
	}

	public IData getIData() {
		IData data = super.getIData();
		IDataCursor cur = data.getCursor();
		IDataUtil.put(cur, "waitForSubprocess", Boolean.valueOf(waitForSubprocess));
		// Kept as one string and not parsed here, e.g. "m1/doc:0,2 m2/nullDoc:2,1".
		IDataUtil.put(cur, "returnDocs", returnDocs);
		cur.destroy();
		return data;
	}

	public void setIData(IData data) {
		super.setIData(data);
		IDataCursor cur = data.getCursor();
		waitForSubprocess = IDataUtil.getBoolean(cur, "waitForSubprocess");
		returnDocs = IDataUtil.getString(cur, "returnDocs");
		cur.destroy();
	}
}
