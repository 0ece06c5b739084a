package com.wm.app.prt;

import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.BizDocEvent;
import com.wm.app.prt.event.DynamicCallActivityTransitionMetaData;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.List;

/**
 * The pipeline of a step, built from the events that reach it: a transition brings its pipeline,
 * a published document is put under its document name (the whole document for a start step
 * without one), a business document brings its fields and its roles. Later events overwrite
 * earlier values. The pipeline's ProcessData document says which instance, step and iteration it
 * belongs to, and lists under LastEvents the metadata of the events merged, for restarts.
 */
public class StepPipeline {

    /**
     * The caller's pipeline, changed in place by every merge.
     */
    private final IData pipe;
    private IData processData;
    private IData lastEvents;

    public StepPipeline() {
        this(null);
    }

    /** Works on pipe itself (a new pipeline when null). */
    public StepPipeline(IData pipe) {
        this.pipe = (pipe == null) ? IDataFactory.create() : pipe;
    }

    public IData getPipe() {
        return pipe;
    }

    public void merge(Event evt) {
        if (evt == null) {
            return;
        }
        if (evt instanceof TransitionEvent) {
            IData data = ((TransitionEvent) evt).getPipe();
            if (data != null) {
                IDataUtil.merge(data, pipe);
                // The merged pipeline may have replaced ProcessData in pipe, so the cached copy is
                // dropped and rebuilt on next use.
                processData = null;
            }
        } else if (evt instanceof PublishedDocEvent) {
            PublishedDocEvent doc = (PublishedDocEvent) evt;
            if (doc.getContent() != null) {
                if (doc.getDocName() == null) {
                    IDataUtil.merge(doc.getContent(), pipe);
                    processData = null;
                } else {
                    put(pipe, doc.getDocName(), doc.getContent());
                }
            }
        } else if (evt instanceof BizDocEvent && ((BizDocEvent) evt).getContent() != null) {
            // Works on a copy so removing the roles leaves the event's content untouched.
            IData fields = IDataUtil.clone(((BizDocEvent) evt).getContent());
            IDataCursor cursor = fields.getCursor();
            IData roles = IDataUtil.getIData(cursor, PRTConstants.KEY_ROLES);
            IDataUtil.remove(cursor, PRTConstants.KEY_ROLES);
            cursor.destroy();
            IDataUtil.merge(fields, pipe);
            if (roles != null) {
                // Roles from this event overwrite known roles with the same key; other known roles
                // stay.
                IData known = get(processData(), PRTConstants.KEY_ROLES);
                known = (known == null) ? IDataFactory.create() : IDataUtil.clone(known);
                IDataUtil.merge(roles, known);
                put(processData(), PRTConstants.KEY_ROLES, known);
            }
        }
        // Every non-null event is recorded, even one that brought no data.
        recordEvent(evt);
    }

    /**
     * Merges the returns of a dynamic call activity: the activity's own event brings the
     * pipeline, and the output pipelines of the children of each model, in index order, become
     * an array under the model's output pipeline name.
     */
    public void mergeDynamicCallActivity(List<Event> events, DynamicCallActivityTransitionMetaData md) {
        // Only transition events are merged here; the others are recorded below, and only if they
        // fall in a model's range.
        for (Event evt : events) {
            if (evt instanceof TransitionEvent) {
                merge(evt);
            }
        }
        if (md == null) {
            return;
        }
        for (DynamicCallActivityTransitionMetaData.CallActivityModelInstance model : md.getCallActivityModelInstances()) {
            // Slots follow subprocess indexes. With startIndex 3 and numInstances 2, indexes 3 and
            // 4 fill slots 0 and 1. Children with no event leave their slot null.
            IData[] outputs = new IData[model.numInstances];
            for (Event evt : events) {
                int slot = evt.getSubprocessIndex() - model.startIndex;
                if (!(evt instanceof TransitionEvent) && slot >= 0 && slot < outputs.length
                    && (evt.getSubprocessModelId() == null || evt.getSubprocessModelId().equals(model.callActivityModelId))) {
                    // A returning event that is not a published document still takes its slot, as
                    // null.
                    outputs[slot] = (evt instanceof PublishedDocEvent) ? ((PublishedDocEvent) evt).getContent() : null;
                    recordEvent(evt);
                }
            }
            // The array is put even when every slot is null.
            put(pipe, model.outputPipelineName, outputs);
        }
    }

    /**
     * Writes ProcessData: ProcessInstanceID and ProcessIteration (of rootPid), ProcessStepID,
     * TryCount, LoopCounter, ProcessModelID, ProcessModelVersion and the LastEvents merged here.
     */
    public void setProcessData(String rootPid, String sid, Integer tryCount, int loopCounter, PRTFragmentDef frag) {
        // Also puts ProcessData into the pipeline if it is not there yet.
        IData pd = processData();
        IDataCursor cursor = pd.getCursor();
        // Without rootPid, the instance id and iteration already in ProcessData stay as they were.
        if (rootPid != null) {
            Integer iteration = AuditLogging.getIteration(rootPid);
            IDataUtil.put(cursor, "ProcessInstanceID", AuditLogging.getProcessID(rootPid));
            IDataUtil.put(cursor, "ProcessIteration", iteration == null ? null : iteration.toString());
        }
        IDataUtil.put(cursor, PRTConstants.KEY_SID, sid);
        IDataUtil.put(cursor, PRTConstants.KEY_TCOUNT, tryCount == null ? null : tryCount.toString());
        IDataUtil.put(cursor, PRTConstants.KEY_LOOP_COUNTER, String.valueOf(loopCounter));
        if (frag != null) {
            IDataUtil.put(cursor, PRTConstants.KEY_MID, frag.getModelIdentifier().getModelId());
            IDataUtil.put(cursor, PRTConstants.KEY_MODEL_VERSION, frag.getModelIdentifier().getModelVersion());
        }
        // Only events merged through this object are listed; without any, LastEvents in
        // ProcessData is left as it is.
        if (lastEvents != null) {
            IDataUtil.put(cursor, PRTConstants.KEY_LASTEVENTS, lastEvents);
        }
        cursor.destroy();
    }

    public void addCancelTrack() {
        put(pipe, PRTConstants.KEY_CANCEL_TRACK, "true");
    }

    public boolean hasCancelTrack() {
        return flag(PRTConstants.KEY_CANCEL_TRACK);
    }

    public void markProcessWideErrorTrack() {
        put(pipe, PRTConstants.KEY_PROCWIDE_ERR_TRACK, "true");
    }

    public boolean isProcessWideErrorTrack() {
        return flag(PRTConstants.KEY_PROCWIDE_ERR_TRACK);
    }

    /**
     * The pipeline sent along trans: only the fields the transition names (its pipeKeys) when it
     * names any, together with the cancel and error track markers; otherwise a copy of pipe.
     */
    public static IData getPipeline(PRTTransitionOutputDef trans, IData pipe) throws ProcessException {
        if (pipe == null) {
            return IDataFactory.create();
        }
        if (trans == null || trans.pipeKeys == null || trans.pipeKeys.length == 0) {
            return IDataUtil.clone(pipe);
        }
        IData sent = IDataFactory.create();
        IDataCursor from = pipe.getCursor();
        IDataCursor to = sent.getCursor();
        // A named key absent from pipe is skipped rather than sent as null. The two track markers
        // follow the same rule.
        for (String key : trans.pipeKeys) {
            copy(from, to, key);
        }
        copy(from, to, PRTConstants.KEY_CANCEL_TRACK);
        copy(from, to, PRTConstants.KEY_PROCWIDE_ERR_TRACK);
        from.destroy();
        to.destroy();
        return sent;
    }

    private static void copy(IDataCursor from, IDataCursor to, String key) {
        if (from.first(key)) {
            IDataUtil.put(to, key, from.getValue());
        }
    }

    /** This pipeline's own ProcessData document (a copy of the merged one, never shared with an event). */
    private IData processData() {
        if (processData == null) {
            IData merged = get(pipe, PRTConstants.KEY_PDATA);
            // The copy is put back into pipe so that later writes change this pipeline only.
            processData = (merged == null) ? IDataFactory.create() : IDataUtil.clone(merged);
            put(pipe, PRTConstants.KEY_PDATA, processData);
        }
        return processData;
    }

    private void recordEvent(Event evt) {
        if (lastEvents == null) {
            lastEvents = IDataFactory.create();
        }
        // An event with the same identifier as an earlier one overwrites its entry.
        put(lastEvents, EventIdentifier.createEventIdentifier(evt).toString(), evt.getMetaData().copy());
        // Put again because the ProcessData document may have been rebuilt since the last event
        // was recorded.
        put(processData(), PRTConstants.KEY_LASTEVENTS, lastEvents);
    }

    private boolean flag(String key) {
        IDataCursor cursor = pipe.getCursor();
        boolean set = IDataUtil.getBoolean(cursor, key);
        cursor.destroy();
        return set;
    }

    private static IData get(IData data, String key) {
        IDataCursor cursor = data.getCursor();
        IData value = IDataUtil.getIData(cursor, key);
        cursor.destroy();
        return value;
    }

    private static void put(IData data, String key, Object value) {
        IDataCursor cursor = data.getCursor();
        IDataUtil.put(cursor, key, value);
        cursor.destroy();
    }
}
