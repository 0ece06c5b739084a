package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;
import com.wm.data.IData;
import com.wm.util.coder.IDataCodable;

/**
 * An event that makes a step run: a transition from another step or a received document. Its
 * identity (instance, target step, model and subprocess fields) and its track count live in the
 * metadata object, which is what stays behind in ProcessData/LastEvents once the event has been
 * merged into a step pipeline. The event adds the payload.
 */
public abstract class Event implements IDataCodable {

	/**
	 * Created on first use by getMetaData; every identity getter and setter goes through it.
	 */
	private EventMetaData metaData;

	protected Event() {
	}

	/**
	 * A new, empty metadata object of the class that belongs to this kind of event.
	 */
	protected abstract EventMetaData newMetaData();

	/**
	 * The type part of the event's identifier. A type that starts with '!' marks an event that
	 * holds no track.
	 */
	protected abstract String getEventType();

	/**
	 * Never null: an event without metadata gets a new one.
	 */
	public EventMetaData getMetaData() {
		// Because it is made on first use, subclass setters work inside constructors. This means
		// newMetaData must not rely on subclass fields, which are not yet initialized then.
		if (metaData == null) {
			metaData = newMetaData();
		}
		return metaData;
	}

	/**
	 * Adopts md as this event's metadata. Identity values already set on the event (non-null,
	 * or not -1) are kept and written into md, and so is the event's track count: the track
	 * belongs to the event, not to the history md comes from.
	 */
	public void setMetaData(EventMetaData md) {
		// getMetaData is used rather than the field, so old is never null.
		EventMetaData old = getMetaData();
		// A null md leaves the current metadata in place, and the same object has nothing to
		// merge.
		if (md == null || md == old) {
			return;
		}
		// Only set values override md, since null and -1 mean unset. An event built with its own
		// pid keeps that pid over md's.
		if (old.instanceId != null) md.instanceId = old.instanceId;
		if (old.targetStepId != null) md.targetStepId = old.targetStepId;
		if (old.modelId != null) md.modelId = old.modelId;
		if (old.modelVersion != null) md.modelVersion = old.modelVersion;
		if (old.subprocessIndex != -1) md.subprocessIndex = old.subprocessIndex;
		if (old.subprocessStepIter != -1) md.subprocessStepIter = old.subprocessStepIter;
		if (old.subprocessModelId != null) md.subprocessModelId = old.subprocessModelId;
		// A transition keeps md's track count of 1, the only value TransitionMetaData accepts. Any
		// other metadata takes the event's count, 0 or 1.
		if (!(md instanceof TransitionMetaData)) {
			md.trackCount = old.trackCount;
		}
		metaData = md;
	}

	/**
	 * Takes md as it is, without merging (used when an event is rebuilt from metadata).
	 */
	final void adopt(EventMetaData md) {
		// No merge happens here; the rebuilding constructors and setIData install metadata whose
		// track count they have already settled.
		metaData = md;
	}

	public String getInstanceId() {
		return getMetaData().getInstanceId();
	}

	public void setInstanceId(String instanceId) {
		getMetaData().setInstanceId(instanceId);
	}

	public String getTargetStepId() {
		return getMetaData().getTargetStepId();
	}

	public void setTargetStepId(String targetStepId) {
		getMetaData().setTargetStepId(targetStepId);
	}

	public String getModelId() {
		return getMetaData().getModelId();
	}

	public void setModelId(String modelId) {
		getMetaData().setModelId(modelId);
	}

	public String getModelVersion() {
		return getMetaData().getModelVersion();
	}

	public void setModelVersion(String modelVersion) {
		getMetaData().setModelVersion(modelVersion);
	}

	public int getSubprocessIndex() {
		return getMetaData().getSubprocessIndex();
	}

	public void setSubprocessIndex(int subprocessIndex) {
		getMetaData().setSubprocessIndex(subprocessIndex);
	}

	public int getSubprocessStepIter() {
		return getMetaData().getSubprocessStepIter();
	}

	public void setSubprocessStepIter(int subprocessStepIter) {
		getMetaData().setSubprocessStepIter(subprocessStepIter);
	}

	public String getSubprocessModelId() {
		return getMetaData().getSubprocessModelId();
	}

	public void setSubprocessModelId(String subprocessModelId) {
		getMetaData().setSubprocessModelId(subprocessModelId);
	}

	public int getTrackCount() {
		return getMetaData().getTrackCount();
	}

	/**
	 * The metadata class checks the range: 0 or 1, and only 1 for a transition.
	 */
	public void setTrackCount(int trackCount) throws ProcessException {
		getMetaData().setTrackCount(trackCount);
	}

	/**
	 * This event as a transition, or null when it is not one.
	 */
	public TransitionEvent asTransitionEvent() {
		return null;
	}

	/**
	 * The metadata's fields; subclasses add their payload.
	 */
	public IData getIData() {
		return getMetaData().getIData();
	}

	public void setIData(IData data) {
		// A new object of the event's own metadata class replaces the old one, so values set
		// earlier are dropped, unlike in setMetaData.
		EventMetaData md = newMetaData();
		md.setIData(data);
		adopt(md);
	}

	public String toString() {
		EventMetaData md = getMetaData();
		return getClass().getSimpleName() + "[type=" + getEventType() + ", pid=" + md.instanceId
			+ ", target=" + md.targetStepId + ", model=" + md.modelId + "/" + md.modelVersion
			+ ", subprocess=" + md.subprocessIndex + "/" + md.subprocessStepIter + "/" + md.subprocessModelId
			+ ", track=" + md.trackCount + "]";
	}
}
