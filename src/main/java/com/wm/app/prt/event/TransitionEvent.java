package com.wm.app.prt.event;

import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A transition from a source step to a target step, carrying the pipeline the source passes on.
 * A dead-path transition carries no pipeline data that is merged and holds no track.
 */
public class TransitionEvent extends Event {

	private IData pipe;

	public TransitionEvent() {
	}

	/**
	 * Rebuilds a transition from the metadata kept in LastEvents (restart). The event reports the
	 * metadata's pid until setInstanceId is called; md itself is not changed.
	 */
	public TransitionEvent(TransitionMetaData md) {
		// Works on a copy, so setting fields on the rebuilt event leaves the LastEvents entry
		// unchanged.
		adopt(md.copy());
	}

	public TransitionEvent(String pid, ModelIdentifier mid, String targetStepId, String sourceStepId,
			IData pipe, boolean deadPath, boolean inputExec) {
		// Each setter goes through getMetaData, which creates the TransitionMetaData on the first
		// call.
		setInstanceId(pid);
		// A null mid leaves the model id and version null.
		if (mid != null) {
			setModelId(mid.getModelId());
			setModelVersion(mid.getModelVersion());
		}
		setTargetStepId(targetStepId);
		setSourceStepId(sourceStepId);
		this.pipe = pipe;
		setDeadPath(deadPath);
		setInputExec(inputExec);
	}

	protected EventMetaData newMetaData() {
		return new TransitionMetaData();
	}

	protected TransitionMetaData tmd() {
		return (TransitionMetaData) getMetaData();
	}

	protected String getEventType() {
		TransitionMetaData md = tmd();
		// Falls back to the target step when no source step is set.
		String src = md.getSourceStepId() != null ? md.getSourceStepId() : md.getTargetStepId();
		// A dead path from step S gets a type with a leading "!", so it never equals a live
		// transition from S.
		return (md.isDeadPath() ? "!" : "") + PRTConstants.EID_TXEVT + src;
	}

	public TransitionEvent asTransitionEvent() {
		return this;
	}

	public IData getPipe() {
		return pipe;
	}

	public void setPipe(IData pipe) {
		this.pipe = pipe;
	}

	public String getSourceStepId() {
		return tmd().getSourceStepId();
	}

	public void setSourceStepId(String sourceStepId) {
		tmd().setSourceStepId(sourceStepId);
	}

	/**
	 * The source fragment id, or "_PRT_PRIVATE_PIPELINE_" for a pipeline the engine built itself.
	 */
	public String getSourceServerId() {
		return tmd().getSourceServerId();
	}

	public void setSourceServerId(String sourceServerId) {
		tmd().setSourceServerId(sourceServerId);
	}

	public boolean isDeadPath() {
		return tmd().isDeadPath();
	}

	public void setDeadPath(boolean deadPath) {
		tmd().setDeadPath(deadPath);
	}

	public boolean isInputExec() {
		return tmd().isInputExec();
	}

	public void setInputExec(boolean inputExec) {
		tmd().setInputExec(inputExec);
	}

	public IData getIData() {
		IData data = super.getIData();
		IDataCursor cur = data.getCursor();
		// The pipe is stored beside the metadata keys, and setIData reads it back under the same
		// key.
		IDataUtil.put(cur, "pipe", pipe);
		cur.destroy();
		return data;
	}

	public void setIData(IData data) {
		super.setIData(data);
		IDataCursor cur = data.getCursor();
		pipe = IDataUtil.getIData(cur, "pipe");
		cur.destroy();
	}
}
