package com.wm.app.prt.util;

import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.StepSuspension;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored state of one process instance, for diagnosis: its model, status, track count,
 * stack, custom id, suspended steps, and the state and queued events of every step that has any.
 */
public final class InspectDB {

    private InspectDB() {
    }

    public static IData inspectDB(String instanceId, int instanceIter) throws ProcessException {
        String pid = AuditLogging.combineIds(instanceId, instanceIter);
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        IDataUtil.put(c, "ProcessInstanceID", instanceId);
        IDataUtil.put(c, "InstanceIteration", String.valueOf(instanceIter));
        ModelIdentifier mid = Storage.getModelId(pid);
        if (mid == null) {
            IDataUtil.put(c, "Status", new ProcessStatus(pid, 0).toString());
            c.destroy();
            return out;
        }
        QualityOfService qos = Storage.getModelQoS(mid);
        boolean vol = qos.isVolatileTracking();
        ProcessStatus status = Storage.getStatus(pid, false, vol);
        ProcessData stack = Storage.getProcessStack(pid, vol);
        IDataUtil.put(c, "ProcessModelID", mid.getModelId());
        IDataUtil.put(c, "ProcessModelVersion", mid.getModelVersion());
        IDataUtil.put(c, "Status", status.toString());
        IDataUtil.put(c, "StatusCode", String.valueOf(status.getStatus()));
        IDataUtil.put(c, "TrackCount", String.valueOf(Storage.getProcessThreadCount(pid, vol)));
        IDataUtil.put(c, "CustomID", Storage.getCustomID(pid));
        IDataUtil.put(c, "ProcessStack", stack == null ? null : stack.getIData());

        List<IData> suspended = new ArrayList<IData>();
        for (StepSuspension s : Storage.getSuspensionList(pid)) {
            suspended.add(IDataFactory.create(new Object[][] { { "SubprocessInstanceID", s.getSpid() }, { "StepID", s.getSid() } }));
        }
        IDataUtil.put(c, "SuspendedSteps", suspended.toArray(new IData[suspended.size()]));

        List<IData> steps = new ArrayList<IData>();
        for (String sid : ModelIndexer.getStepIds(mid)) {
            StepState state = Storage.getStepState(pid, sid, vol);
            List<String> events = new ArrayList<String>();
            for (EventIdentifier id : Storage.getStepEventTypes(pid, sid, null, vol).keySet()) {
                events.add(id.toString());
            }
            if (state.getTryCount() != 1 || state.getLoopCounter() != 0 || !state.getJoinState().isEmpty() || !events.isEmpty()) {
                steps.add(IDataFactory.create(new Object[][] {
                    { "StepID", sid },
                    { "NextStepIteration", String.valueOf(state.getTryCount()) },
                    { "LoopCounter", String.valueOf(state.getLoopCounter()) },
                    { "JoinState", state.getJoinState().isEmpty() ? null : state.getJoinState().toString() },
                    { "QueuedEvents", events.toArray(new String[events.size()]) } }));
            }
        }
        IDataUtil.put(c, "Steps", steps.toArray(new IData[steps.size()]));
        c.destroy();
        return out;
    }
}
