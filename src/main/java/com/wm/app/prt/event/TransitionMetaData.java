/*
 * Adds the source step, source server, dead-path flag and input-exec flag to the base metadata,
 * and pins the track count to 1. The constructor sets it, setTrackCount rejects any other value,
 * and setIData forces it again after the base read. getIData also writes the model and target step
 * ids under extra keys, which setIData reads only when the base keys gave null.
 */
package com.wm.app.prt.event;

import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Metadata of a transition. A transition always carries the track of the step that sent it, so
 * its track count is fixed at 1.
 */
public class TransitionMetaData extends EventMetaData {

	protected String sourceStepId;
	protected String sourceServerId;
	protected boolean deadPath = false;
	protected boolean inputExec = true;

	public TransitionMetaData() {
		// The base default is 0; starting at 1 makes even a fresh transition keep the track rule.
		trackCount = 1;
	}

	public String getSourceStepId() {
		return sourceStepId;
	}

	public void setSourceStepId(String sourceStepId) {
		this.sourceStepId = sourceStepId;
	}

	public String getSourceServerId() {
		return sourceServerId;
	}

	public void setSourceServerId(String sourceServerId) {
		this.sourceServerId = sourceServerId;
	}

	public boolean isDeadPath() {
		return deadPath;
	}

	public void setDeadPath(boolean deadPath) {
		this.deadPath = deadPath;
	}

	public boolean isInputExec() {
		return inputExec;
	}

	public void setInputExec(boolean inputExec) {
		this.inputExec = inputExec;
	}

	public void setTrackCount(int trackCount) throws ProcessException {
		// The base accepts 0 or 1; here only 1 passes, so setTrackCount(0) throws EXC_EVT_WRONGV2.
		if (trackCount != 1) {
			throw new ProcessException(PRTExceptionConstants.EXC_EVT_WRONGV2, Integer.valueOf(trackCount));
		}
		this.trackCount = trackCount;
	}

	public IData getIData() {
		IData data = super.getIData();
		IDataCursor cur = data.getCursor();
		// Model and target ids go in a second time under their own keys, beside the base keys.
		IDataUtil.put(cur, PRTConstants.KEY_TMD_MODELID, modelId);
		IDataUtil.put(cur, PRTConstants.KEY_TMD_TGT_STEPID, targetStepId);
		IDataUtil.put(cur, PRTConstants.KEY_TMD_SRC_STEPID, sourceStepId);
		IDataUtil.put(cur, "sourceServerId", sourceServerId);
		IDataUtil.put(cur, "deadPath", Boolean.valueOf(deadPath));
		IDataUtil.put(cur, "inputExec", Boolean.valueOf(inputExec));
		cur.destroy();
		return data;
	}

	public void setIData(IData data) {
		super.setIData(data);
		// super.setIData may have read a stored trackCount of 0; forcing 1 afterwards keeps the
		// rule.
		trackCount = 1;
		IDataCursor cur = data.getCursor();
		// A fallback only: when the base key was present, its value wins over this one.
		if (modelId == null) {
			modelId = IDataUtil.getString(cur, PRTConstants.KEY_TMD_MODELID);
		}
		if (targetStepId == null) {
			targetStepId = IDataUtil.getString(cur, PRTConstants.KEY_TMD_TGT_STEPID);
		}
		sourceStepId = IDataUtil.getString(cur, PRTConstants.KEY_TMD_SRC_STEPID);
		sourceServerId = IDataUtil.getString(cur, "sourceServerId");
		deadPath = IDataUtil.getBoolean(cur, "deadPath");
		// A missing inputExec reads as true, matching the field's default.
		inputExec = IDataUtil.getBoolean(cur, "inputExec", true);
		cur.destroy();
	}
}
