package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * What is kept of an event once it has been merged into a step pipeline: the identity of the
 * event (instance, target step, model, subprocess fields) and whether it holds a track. The
 * values of ProcessData/LastEvents are objects of this class, and a restart rebuilds one event
 * per object, choosing the event type from the subclass.
 */
public class EventMetaData implements IDataCodable {

	protected String instanceId;
	protected String targetStepId;
	protected String modelId;
	protected String modelVersion;
	/**
	 * -1 means no subprocess. Event.setMetaData treats -1 as unset, and setIData falls back to it.
	 */
	protected int subprocessIndex = -1;
	protected int subprocessStepIter = -1;
	protected String subprocessModelId;
	/**
	 * 0 means the receiving step adds a track, unless a subclass or setTrackCount makes it 1.
	 */
	protected int trackCount = 0;

	public EventMetaData() {
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getTargetStepId() {
		return targetStepId;
	}

	public void setTargetStepId(String targetStepId) {
		this.targetStepId = targetStepId;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public int getSubprocessIndex() {
		return subprocessIndex;
	}

	public void setSubprocessIndex(int subprocessIndex) {
		this.subprocessIndex = subprocessIndex;
	}

	public int getSubprocessStepIter() {
		return subprocessStepIter;
	}

	public void setSubprocessStepIter(int subprocessStepIter) {
		this.subprocessStepIter = subprocessStepIter;
	}

	public String getSubprocessModelId() {
		return subprocessModelId;
	}

	public void setSubprocessModelId(String subprocessModelId) {
		this.subprocessModelId = subprocessModelId;
	}

	/**
	 * 1 when the event already holds a track of the instance, 0 when the step that receives it
	 * must add one.
	 */
	public int getTrackCount() {
		return trackCount;
	}

	public void setTrackCount(int trackCount) throws ProcessException {
		// Only 0 and 1 are accepted; TransitionMetaData narrows this to 1.
		if (trackCount != 0 && trackCount != 1) {
			throw new ProcessException(PRTExceptionConstants.EXC_EVT_WRONGV, Integer.valueOf(trackCount));
		}
		this.trackCount = trackCount;
	}

	/**
	 * A copy of this object, of the same class, that shares nothing with it.
	 */
	public EventMetaData copy() {
		EventMetaData md;
		try {
			// The copy is made through the class's no-argument constructor. If that fails, the
			// copy is a plain EventMetaData and the subclass fields are lost.
			md = getClass().getDeclaredConstructor().newInstance();
		}
		catch (Exception e) {
			md = new EventMetaData();
		}
		// Copying goes through the IData form, so only fields that getIData writes are copied.
		md.setIData(getIData());
		return md;
	}

	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		IDataUtil.put(cur, "instanceId", instanceId);
		IDataUtil.put(cur, "targetStepId", targetStepId);
		IDataUtil.put(cur, "modelId", modelId);
		IDataUtil.put(cur, "modelVersion", modelVersion);
		IDataUtil.put(cur, "subprocessIndex", Integer.valueOf(subprocessIndex));
		IDataUtil.put(cur, "subprocessStepIter", Integer.valueOf(subprocessStepIter));
		IDataUtil.put(cur, "subprocessModelId", subprocessModelId);
		IDataUtil.put(cur, "trackCount", Integer.valueOf(trackCount));
		cur.destroy();
		return data;
	}

	public void setIData(IData data) {
		IDataCursor cur = data.getCursor();
		instanceId = IDataUtil.getString(cur, "instanceId");
		targetStepId = IDataUtil.getString(cur, "targetStepId");
		modelId = IDataUtil.getString(cur, "modelId");
		modelVersion = IDataUtil.getString(cur, "modelVersion");
		// A missing index reads back as -1, the unset value.
		subprocessIndex = IDataUtil.getInt(cur, "subprocessIndex", -1);
		subprocessStepIter = IDataUtil.getInt(cur, "subprocessStepIter", -1);
		subprocessModelId = IDataUtil.getString(cur, "subprocessModelId");
		// A missing track count keeps the current value, so the 1 set by a subclass constructor
		// survives.
		trackCount = IDataUtil.getInt(cur, "trackCount", trackCount);
		cur.destroy();
	}

	public String toString() {
		return getClass().getSimpleName() + "[pid=" + instanceId + ", target=" + targetStepId
			+ ", model=" + modelId + "/" + modelVersion + ", track=" + trackCount + "]";
	}
}
