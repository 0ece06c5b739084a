package com.wm.app.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.prt.aacase.CaseControl;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.audit.AuditProcess;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.event.BizDocEvent;
import com.wm.app.prt.event.BizDocMetaData;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.PublishedDocMetaData;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.event.TransitionMetaData;
import com.wm.app.prt.log.InstanceLogger;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BusinessRuleTask;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTBizDocInputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocInputDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.model.StartNoneEvent;
import com.wm.app.prt.model.Subprocess;
import com.wm.app.prt.model.UserTask;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.StepSuspension;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageLock;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.storage.StorageStepLock;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.task.TaskControl;
import com.wm.app.prt.timer.ProcessTimeout;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.tn.TNDispatcher;
import com.wm.app.prt.util.ProcessData;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.app.prt.util.ThreadUtils;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.ArrayUtils;
import com.wm.util.CronJob;
import com.wm.util.FwException;
import com.wm.util.timer.TimerThread;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import wm.prt.debug;
import wm.prt.monitor;

/**
 * Defines the 'server API' between the storage layers, and the execution layers. 
 * 
 * This class is responsible for making the decision on whether to enqueue or dispatch an event. The 
 * class interacts directly with Storage, and with StepDispatcher to initiate steps when appropriate. It 
 * also handles decisions related to the current status of a process instance or step.   
 * 
 * The class includes the ability to handle audit logging so that functionally-related audit logging and
 * state is managed in the most appropriate place. 
 * 
 */
public class InstanceManager {
    private static ConcurrentMap statusSyncVars = new ConcurrentHashMap();

    private static Queue donePids = new ConcurrentLinkedQueue();

    private static long maxDonePids = 0;
    private static long donePidsSize = 0;
    private static boolean publishEDAEvents = false;
    private static StatusPublisher publisher;
    private static CronJob publisherTask;

    private InstanceManager() {
    }

    /**
     * get sync var for this instance pid in order to coordinate actions requesting status change
     * @param pid
     * @return
     */
    public static StringBuffer getStatusSyncVar(String pid) {
        // first access puts an unlocked marker into cache
        StringBuffer syncVar = new StringBuffer("0");
        // putIfAbsent makes concurrent first calls for one pid agree on a single sync var; the
        // losing caller's fresh buffer is discarded and the stored one returned.
        StringBuffer ret = (StringBuffer) statusSyncVars.putIfAbsent(pid, syncVar);
        if (ret != null)
            return ret;
        // Reached only when this call inserted the entry, so the caller gets the buffer now held
        // in the map.
        return syncVar;
    }

    /**
     * remove and return entry from sync cache table
     * @param pid
     * @return the sync var that was removed from the map
     */
    public static StringBuffer removeStatusSyncVar(String pid) {
        // Returns null when no sync var was registered for the pid.
        return (StringBuffer) statusSyncVars.remove(pid);
    }

    /**
     * Get a list of pids currently in the process of having their status updated
     * @return all pids with currently updating status
     */
    public static Set getStatusSyncVarPids() {
        // The key set is a live view of the concurrent map, so it reflects later puts and removes
        // and can be iterated while other threads change it.
        return statusSyncVars.keySet();
    }

    /**
     * set locked for the status processing
     * @param syncVar
     */
    public static void lockStatusSyncVar(StringBuffer syncVar) {
        // The lock state is the first character of the buffer: '1' locked, '0' unlocked. This only
        // flips the marker; it does not block other threads or check who set it.
        syncVar.setCharAt(0, '1');
    }

    /**
     * unlock the status processing
     * @param syncVar
     */
    public static void unlockStatusSyncVar(StringBuffer syncVar) {
        syncVar.setCharAt(0, '0');
    }

    /**
     * check if status processing is locked by some other thread
     * @param syncVar
     * @return boolean flag
     */
    public static boolean isStatusSyncVarLocked(StringBuffer syncVar) {
        // Reads only the first character, so a buffer of any length whose first character is '1'
        // counts as locked.
        return syncVar.substring(0, 1).equals("1");
    }

    /**
     * Initiate the execution of a new process model.
     * 
     * @return the assigned instance id
     * @param fdef fragment containing the start step
     * @param sdef the start step to be dispatched
     * @param stack execution stack if this instance is subordinate to another
     * @param pid requested instance id, or null to generate one
     * @param qos qos of the model
     *
     * @throws ProcessException
     */
    public static String requestStart(PRTFragmentDef fdef, BaseStep sdef, ProcessData stack, String pid, QualityOfService qos)
            throws ProcessException, ISRuntimeException {
        // The fragment and step ids are taken up front only for the execution log messages below.
        String fid = fdef.fragmentId;
        String sid = sdef.getStepId();

        ModelIdentifier modelIdentifier = fdef.getModelIdentifier();

        // make sure model is enabled
        if (!Storage.isModelEnabled(modelIdentifier))
            throw new ProcessException(PRTExceptionConstants.EXC_IM_MODINACTIVE, ArrayUtils.ary(modelIdentifier.getModelId(), modelIdentifier.getModelVersion()));

        // make sure it's a start step
        if (!sdef.getIsStart())
            throw new ProcessException(PRTExceptionConstants.EXC_IM_NONSTART, ArrayUtils.ary(modelIdentifier.getModelId(), modelIdentifier.getModelVersion(), sid));

        // New Instance requested.  Determine how model instances can be created.
        if (pid != null) {
            MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.IM_TRYCREATE2, pid, sid, fid);
        } else {
            // no process id specified
            // generate one
            pid = AuditLogging.combineIds(AuditLogging.newUniqueId(), 1);
            MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.IM_TRYCREATE0, pid, sid, fid);
        }
        // Got a process Id, carry on to create the instance.
        boolean volatileTracking = qos.isVolatileTracking();

        stack = getContextStack(stack);

        // The instance is created only after the enabled and start-step checks pass, so a rejected
        // request leaves no stored instance.
        Storage.createProcessInstance(pid, modelIdentifier, stack, volatileTracking);

        // perform audit log creation and logging
        handleProcessLogging(pid, stack, modelIdentifier, qos, true, sdef.isSkip());

        // Logged after audit logging so the started message is written only if instance creation
        // and audit setup did not throw.
        MessageLogger.logExecution(modelIdentifier, pid, 3, PRTMessageConstants.IM_CREATEOK, pid, modelIdentifier.getModelId(),
                modelIdentifier.getModelVersion());

        // The process timer is armed last, after the instance exists in storage, so the timeout
        // has an instance to act on.
        if (fdef.hasProcessTimeout()) {
            ProcessTimeout.createProcessTimer(pid, fdef, qos);
        }

        return pid;
    }

    /**
     * Convenience routine to return a pre-existing ProcessData or return a new instance.
     *
     * @param stack possibly null ProcessData
     * @return a non-null stack
     *
     */
    public static ProcessData getContextStack(ProcessData stack) {
        ProcessData returnStack = stack;
        if (returnStack == null) {
            returnStack = new ProcessData();
        }
        return returnStack;
    }

    /**
     * Handle and track interaction with audit logging for audit log creation and audit logging. This method differentiates between newly started instances and re-started
     * instances.
     * 
     * @param pid
     * @param stack
     * @param modelIdentifier
     * @param qos
     * @param logFriendlyId true for a newly started instance, false for a re-created instance
     * @param logProcImmediately flag indicating if the process should be logged immediately
     * @throws ProcessException
     */
    private static void handleProcessLogging(String pid, ProcessData stack, ModelIdentifier modelIdentifier, QualityOfService qos, boolean logFriendlyId, boolean logProcImmediately)
            throws ProcessException {
        // logFriendlyId separates a new start (true) from a recreated restart (false);
        // logProcImmediately is passed through unchanged.
        AuditProcess.logProcessStarted(qos, pid, stack, modelIdentifier, logFriendlyId, logProcImmediately);
    }

    /**
     * Recreate instance process and context data to restart a failed start step. This recreated
     * process should be logged as a new entry for audit purposes.
     * 
     * @param pid has this level form: <ppid#iteration>/<pid#iteration>
     * @param fdef
     * @param stack
     */
    private static void recreateInstance(String pid, PRTFragmentDef fdef, ProcessData stack, boolean logProcImmediately) throws ProcessException {
        // The qos is read from storage by model id rather than passed in, because a recreate
        // happens on restart without the caller's qos.
        ModelIdentifier modelIdentifier = fdef.getModelIdentifier();
        QualityOfService qos = Storage.getModelQoS(modelIdentifier);
        boolean volatileTracking = qos.isVolatileTracking();

        MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.IM_RECREATE, pid, modelIdentifier.getModelId(), modelIdentifier.getModelVersion());

        // store the iteration stack
        // from the stack we can use the parent process instance id
        // and parent step to correlate the parent activity
        if (stack == null) {
            // top-level process start
            stack = new ProcessData();

        } else {
            // A parent instance id in the stack means this is a subordinate iteration; the parent
            // is resubmitted so its step waiting for child instances can carry on.
            String oldppid = stack.getParentInstance();
            if (oldppid != null) {
                resubmitParent(AuditLogging.getProcessID(oldppid), AuditLogging.getIteration(oldppid), stack.getParentModelId());
            }
            // The stack is stored only when one was supplied; a top-level restart keeps the fresh
            // empty stack only in the context created below.
            Storage.setProcessStack(pid, stack, volatileTracking);
        }
        // set up the process data
        Storage.createProcessContext(pid, modelIdentifier, stack, volatileTracking);
        // remember this correlation
        Storage.updateCorrelation(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), volatileTracking);

        // Correlation and the new iteration record are keyed by process id and iteration split
        // from the combined pid.
        Storage.addNewIter(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), volatileTracking);

        // reset the track count
        updateTrack(pid, 1, volatileTracking, fdef, qos, null);

        // perform audit log creation and logging
        handleProcessLogging(pid, stack, modelIdentifier, qos, false, logProcImmediately);
    }

    /**
     * Create and submit event to status manager intended to resubmit parent process instance so that it can continue from the step that was waiting for all instances
     * 
     * @param ppid
     * @param piter
     * @param pmid
     */
    private static void resubmitParent(String ppid, Integer piter, ModelIdentifier pmid) {

        try {
            // The change event targets the parent's own iteration, split from the combined parent
            // id by the caller.
            IData event = StatusManager.createChangeEvent(ppid, piter, pmid, PRTConstants.instanceAction(PRTConstants.SACT_RESTART_PARENT), Boolean.FALSE, null, null, null, null);

            // if this put fails, exception is logged and processing will continue
            monitor.changeProcessStatus(event);
        } catch (ISRuntimeException ex) {
            // Runtime server exceptions are rethrown so they reach the caller; any other failure
            // to queue the resubmit is logged and ignored, leaving the child restart to continue.
            throw ex;
        } catch (Exception ex) {
            JL.logGeneral(8, PRTMessageConstants.PRT_MESSAGE, new Object[] { FwException.stack(ex) });
        }
    }

    /**
     * Add (or reset) the track count. If this method determines that the decreasing of track counts should result in immediate completion of the process, it will return
     * false. The caller is then responsible for taking the appropriate action.
     *
     * @param pid process instance id
     * @param count number of tracked objects to add
     * @param volatileTracking if the track count should be stored in memory
     * @param frag fragment containing the model with this instance
     * @param qos
     * @param pipe
     * @return boolean indicating if this should result in completion
     * @throws ISRuntimeException, ProcessException
     */
    public static boolean updateTrack(String pid, int count, boolean volatileTracking, PRTFragmentDef frag, QualityOfService qos, IData pipe) throws ISRuntimeException,
            ProcessException {
        // Without an agent the completion branch below never runs, so this overload only adjusts
        // the count and always returns true.
        return updateTrack(pid, null, count, volatileTracking, frag, qos, pipe);
    }

    /**
     * Returns false only when an agent is given and the updated count reaches zero; in that case
     * this method has already finished the instance and the caller must not.
     */
    public static boolean updateTrack(String pid, StepDispatcherAgent sda, int count, boolean volatileTracking, PRTFragmentDef frag, QualityOfService qos, IData pipe)
            throws ISRuntimeException, ProcessException {

        // The count is a delta added to the stored track count; storage returns the new total.
        int updatedTrackCount = Storage.updateTrack(pid, count, volatileTracking);

        // return value indicates NEW count
        MessageLogger.logExecution(frag.getModelIdentifier(), pid, 5, PRTMessageConstants.IM_UPDATE_TRACK, pid, new Integer(count), new Integer(updatedTrackCount));

        // A count of zero means no tracked events remain, so the instance is complete. With no
        // agent, reaching zero still returns true and completes nothing.
        if (sda != null && updatedTrackCount == 0) {
            // finish out the instance
            int procStatus = requestDone(pid, sda, frag, qos, pipe);
            // Done must be requested first, because its returned status is what decides whether a
            // pending cancel is finalized.
            finishCancelledInstance(pid, volatileTracking, frag, procStatus);
            // A top-level instance is flagged complete on the step context; a finished subprocess
            // instead has its cached data dropped here.
            if (!(sda.ctx.getStepDef() instanceof Subprocess)) {
                sda.ctx.setInstanceCompleted(true);
            } else {
                // clean cache for a finished subprocess
                StorageMemory.cleanCache(pid, volatileTracking);
            }
            if (PerformanceCollector.isPerfCollectionEnabled()) {
                // The end time is recorded only once the instance has actually reached zero
                // tracks.
                PerformanceCollector.addInstanceEndTime(pid, Storage.getModelId(pid), new Date());
            }
            return false;
        } else {
            // we still have track count after decrement
            return true;
        }
    }

    /**
     * finish a cancelled instance
     */
    public static void finishCancelledInstance(String pid, boolean volatileTracking, PRTFragmentDef frag, int procStatus) throws ProcessException {
        // mark instance canceled
        if (procStatus == 7 && frag != null && frag.getCancel() != null) {
            // get local copy so we don't pass status around
            ProcessStatus current = Storage.getStatus(pid, true, volatileTracking);
            // The status is read with a lock; releaseStatus with true stores the change and drops
            // the lock.
            current.setStatus(4);
            Storage.releaseStatus(current, true, volatileTracking);
            // Once cancelled, the process timer must not fire for the instance.
            handleProcessTimeoutStop(pid, volatileTracking, false);
        }
    }

    protected static void handleSubprocessReturnPublishing(PRTFragmentDef frag, String pid, StepDispatcherAgent sda, ProcessData stack, int procStatus, QualityOfService qos,
            IData pipe) throws ProcessException {
        // Returns pipelines to the parent only for a completed instance (status 5); other outcomes
        // are published by the fail and cancel paths.
        if (procStatus != 5) {
            return;
        }
        String ppid = (stack == null) ? null : stack.getParentInstance();
        // return pipeline in case of subprocess
        if (ppid != null) {
            // Parent step type 1 is a call activity: the child replies only when the parent asked
            // for one.
            if (stack.getParentStepType() == 1) {
                if (stack.isNeedsReply()) {
                    StepDispatcherAgent.publishCallActivityReturn(frag, pid, stack, AuditStatus.ENDED_INT, true, pipe, qos);
                }
            } else if (stack.getParentStepType() == 2) {
                String docType = null;
                String docName = null;
                IData docData = pipe;
                boolean needsReturn = true;
                // When the parent waits on specific documents the child publishes no return
                // document here; those documents arrive through their own events.
                if ((stack.getRequiredDocs() != null) && (stack.getRequiredDocs().length != 0)) {
                    needsReturn = false;
                } else {
                    // wait on null doc.  must publish a doc... 
                    needsReturn = true;
                    // With no required documents the parent still waits on something, so a
                    // placeholder null document is published to release it.
                    docType = "wm.prt.dispatch:nullDoc";
                    docName = "nullDoc";
                    docData = IDataFactory.create();
                }

                if (stack.isNeedsReply() && needsReturn) {
                    StepDispatcherAgent.publishSubprocessReturn(frag, stack, docType, docName, docData, null, qos);
                }
                // if not needsReply, need to mark the step complete
                if (!stack.isNeedsReply()) {
                    // A parent not waiting for a reply still needs its step marked done, so a
                    // SubprocessDone event is published instead.
                    handleSubDonePublish(frag, stack, ppid, pid, AuditStatus.ENDED_INT.toString(), false, null, qos);
                }
            } else if (stack.getParentStepType() == 3) {
                // Parent step type 3 continues through a transition sent from the child's agent,
                // so nothing happens without an agent.
                if (sda != null) {
                    PRTTransitionOutputDef tranDef = sda.ctx.getStepDef().getSubprocessTransition();
                    if (tranDef != null) {
                        // dispatching transition - decide local or remote dispatch based on target step's server id
                        boolean useOptimizeLocally = qos.isOptimizeLocally() && tranDef.targetServerId.equals(frag.fragmentId) && !sda.ctx.isDebug();
                        // transitions back to the parent process should have the parent pid
                        sda.ctx.setPid(ppid);
                        IData transPipe = (pipe != null) ? pipe : IDataFactory.create();
                        sda.sendTransition(tranDef, transPipe, useOptimizeLocally, false, sda.ctx.getSid(), false);
                        //resume processing child process (reset values)
                        sda.ctx.setPid(pid);
                    }
                }
            }
        }
    }

    /**
     * publish the SubprocessDone event.
     * 
     * @param frag
     * @param stack
     * @param ppid
     * @param pid
     * @param status
     * @param escalateFailure whether the failure is escalated (only meaningful if status is "failed")
     */
    private static void handleSubDonePublish(PRTFragmentDef frag, ProcessData stack, String ppid, String pid, String status, boolean escalateFailure, IData errorData,
            QualityOfService qos) throws ProcessException {
        // A top-level instance has no parent to notify, so nothing is published.
        if (ppid != null) {
            IData data = IDataFactory.create();
            IDataCursor dataCursor = data.getCursor();
            IDataUtil.put(dataCursor, "ProcessInstanceID", ppid);
            IDataUtil.put(dataCursor, "ProcessModelID", stack.getParentModelId().getModelId());
            IDataUtil.put(dataCursor, "ProcessModelVersion", stack.getParentModelId().getModelVersion());
            IDataUtil.put(dataCursor, "TargetStepID", stack.getParentStep());
            IDataUtil.put(dataCursor, "ChildInstanceID", pid);
            IDataUtil.put(dataCursor, "ChildRetryCount", stack.getRetryCountAsString());
            IDataUtil.put(dataCursor, "Status", status);
            IDataUtil.put(dataCursor, "EscalateFailure", escalateFailure);
            IDataUtil.put(dataCursor, "ErrorData", errorData);
            IDataUtil.put(dataCursor, "FragmentID", frag.fragmentId);
            // The cursor is destroyed before publishing; the IData keeps the values already put.
            dataCursor.destroy();

            String fid = ModelIndexer.getFragmentIDForStep(stack.getParentModelId(), stack.getParentStep());
            // Local async invoke needs the parent's fragment to be indexed here, no debugging, and
            // a thread pool below threshold; otherwise the event is published.
            boolean useOptimizeLocally = qos.isOptimizeLocally() && fid != null && !stack.isDebug() && !ThreadUtils.threadPoolAtThreshold();
            if (useOptimizeLocally) {
                IntegrationServer.aSyncInvoke("wm.prt.dispatch:invokeSubprocessDone", data);
            } else {
                PRTFragmentDef parentFrag = ModelIndexer.getFirstFragforMid(stack.getParentModelId());
                // With no local fragment for the parent model the event goes out through EDA,
                // using this fragment's JMS setting.
                if (parentFrag == null) {
                    // EDA
                    EventPublish.publish(data, "wm.prt.dispatch:SubprocessDone", frag.usesJMS, stack.getParentModelId(), null);
                } else {
                    EventPublish.publish(data, "wm.prt.dispatch:SubprocessDone", parentFrag, null);
                }
            }
        }
    }

    /**
     * Publish the ProcessComplete event if this is appropriate.
     * 
     * @param frag a fragment that should contain this process model
     * @param pid is the instance identifier for the completed instance
     * @throws ProcessException
     */
    public static void handlePublishProcessComplete(PRTFragmentDef frag, String pid, Integer status) throws ProcessException {
        // Process-complete events are broadcast only while the test harness is enabled; otherwise
        // this method does nothing.
        if (debug.isTestHarnessEnabled()) {
            IData event = IDataFactory.create();
            IDataCursor eventCur = event.getCursor();
            IDataUtil.put(eventCur, "ProcessInstanceID", pid);
            IDataUtil.put(eventCur, "ProcessModelID", frag.getModelId());
            IDataUtil.put(eventCur, "Status", status.toString());
            eventCur.destroy();
            // An optional delay before publishing; an interrupt simply ends the wait early.
            int sleepTime = debug.getSleepBeforePublish();
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    // nothing to do.
                }
            }
            EventPublish.broadcastTestHarnessEvent(frag.getModelId(), event);
        }
    }

    /**
     * remove the process timer if necessary
     */
    public static void handleProcessTimeoutStop(String pid, boolean volatileTracking, boolean localUpdateOnly) throws ProcessException {
        // remove the timing event if appropriate
        if (!localUpdateOnly) {
            // localUpdateOnly true skips removing the stored timer entry, leaving it for the node
            // that owns the update.
            Storage.removeTimerEntry(pid, null, 0, volatileTracking, Timeout.PROCESS_TIMEOUT_TYPE);
        }
    }

    /**
     * Set the status of the given instance to Complete. If the instance has not already reached Complete or Cancelled, set the status and publish the status
     * change event.
     *
     * @param pid process instance id
     * @param frag fragment containing the model with this instance
     * @param qos qos of the model
     * @throws ProcessException
     */
    public static int requestDone(String pid, StepDispatcherAgent sda, PRTFragmentDef frag, QualityOfService qos, IData pipe) throws ProcessException {

        // Local-only and cache-clean are both false here, so the full completion side effects run.
        int procStatus = markInstanceDone(pid, sda, frag, qos, pipe, false, false);

        // whether or not we found out the instance is reported done, add the PID
        // to the event cache, unless this is a single server node
        if (frag == null || !frag.singleServer || Storage.isInCluster) {

            // When no fragment is given the model id is looked up from storage for the pid.
            ModelIdentifier modelIdentifier = (frag != null) ? frag.getModelIdentifier() : Storage.getModelId(pid);
            InstanceIdentifier id = new InstanceIdentifier(pid, modelIdentifier);

            donePids.add(id);

            // donePidsSize counts entries since the last flush; reaching the limit triggers an
            // immediate publish rather than waiting for the scheduled interval. A limit of 0
            // disables this trigger.
            if (maxDonePids > 0 && ++donePidsSize >= maxDonePids)
                ThreadManager.runTarget(publisher);
        }

        return procStatus;
    }

    /**
     * The fragment and qos are reconstructed from the model id because the instance is no longer
     * cached when this is called.
     */
    public static void requestFail(String pid, ModelIdentifier modelIdentifier, boolean escalateFailure, IData errorData) throws ProcessException {

        // when this method is called, the process instance has already been decached, we reconstruct this 
        // information here, but generally model information is NOT needed in the InstanceManager
        PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
        QualityOfService qos = Storage.getModelQoS(modelIdentifier);
        markInstanceFailed(pid, frag, qos, false, escalateFailure, errorData);
    }

    /**
     * Marks the instance as failed and escalates the failure.
     *
     * @param pid process instance id
     * @param modelIdentifier of the model containing the step that was retried
     * @throws ProcessException
     */
    public static void requestFail(String pid, ModelIdentifier modelIdentifier) throws ProcessException {

        // This overload always escalates the failure and passes no error data.
        requestFail(pid, modelIdentifier, true, null);
    }

    /**
     * Set the status of the given instance to Complete. If the instance has not already reached Complete or Cancelled, set the status and publish the status
     * change event.
     *
     * @param pid process instance id
     * @param frag fragment containing the model with this instance
     * @param qos qos of the model
     * @param localUpdatesOnly boolean indicating the need only be local updates and not broadcast updates 
     * @throws ProcessException
     */
    public static int markInstanceDone(String pid, StepDispatcherAgent sda, PRTFragmentDef frag, QualityOfService qos, IData pipe, boolean localUpdatesOnly,
            boolean cleanCache) throws ProcessException {

        ProcessStatus current = null;

        try {
            boolean volatileTracking = qos.isVolatileTracking();
            // The status is read with a lock; every branch below must release it exactly once.
            current = Storage.getStatus(pid, true, volatileTracking);

            // obtain the status to check if already complete
            if (frag == null || current.getStatus() == 2 || current.getStatus() == 3
                    || (current.getStatus() == 8 && frag.isFailedNotEscalatedConsideredComplete()) || current.getStatus() == 4
                    || current.getStatus() == 7 || current.getStatus() == 9) {
                Storage.releaseStatus(current, false, volatileTracking);
                // Status 8 counts as terminal here only when the fragment treats
                // failed-not-escalated as complete.
                return current.getStatus();
            } else if (current.getStatus() == 5) {
                // release and handle below
                Storage.releaseStatus(current, false, volatileTracking);
                // Already complete (5), for example when marked by another path, so the broadcast
                // side effects are skipped to avoid running them twice.
                localUpdatesOnly = true;
            } else if (current.getStatus() != 5) {
                // set status to completed and update
                current.setStatus(5);
                // Any other status is set to completed (5) and stored while the lock is released.
                Storage.releaseStatus(current, true, volatileTracking);
            }
            if (!localUpdatesOnly) {
                ProcessData stack = Storage.getProcessStack(pid, volatileTracking);

                TaskControl.completeTasks(frag, pid);
                CaseControl.completeCases(frag, pid);
                // Runs after tasks and cases are completed, so the parent hears of completion only
                // once the child's work items are closed.
                handleSubprocessReturnPublishing(frag, pid, sda, stack, current.getStatus(), qos, pipe);

                ModelIdentifier modelIdentifier = frag.getModelIdentifier();
                DebugController.getInstance().logProcessStatus(pid, 0, new Date().getTime(), AuditProcess.COMPLETED);
                AuditProcess.logProcessEnded(qos, pid, stack, modelIdentifier);

                // Parent step type 3 continues through a transition rather than a completion
                // event, so the complete event and message are skipped.
                if (stack.getParentStepType() != 3) {
                    handlePublishProcessComplete(frag, pid, current.getStatus());
                    // log a message for the instance completion.
                    MessageLogger.logExecution(modelIdentifier, pid, 3, PRTMessageConstants.IM_FINISHOK, pid, modelIdentifier.getModelId(),
                            modelIdentifier.getModelVersion());
                }
            }

            // The process timer is removed in every non-terminal path, including an instance that
            // was already marked 5.
            handleProcessTimeoutStop(pid, volatileTracking, false);

            if (cleanCache)
                StorageMemory.cleanCache(pid, volatileTracking);

            return current.getStatus();
        } catch (ProcessException e) {
            // Storage failures are wrapped with the pid so the caller sees which instance failed
            // to change status.
            throw new ProcessException(e, PRTExceptionConstants.EXC_STATUS_ERR, pid);
        }
    }

    /**
     * Mark the given instance suspended. This method will throw an exception if the current state of the instance does not allow this transition.
     *
     * @param pid process instance id
     * @param frag fragment containing the model with this instance
     * @param qos of the model
     * @param localUpdatesOnly boolean indicating the need only be local updates and not broadcast updates 
     * @throws ProcessException
     */
    public static void markInstanceSuspended(String pid, PRTFragmentDef frag, QualityOfService qos, boolean localUpdatesOnly) throws ProcessException {

        // instance of RUNNING, SUSPENDED or RETRYWAIT are valid
        ProcessStatus current = null;
        boolean volatileTracking = qos.isVolatileTracking();

        current = Storage.getStatus(pid, true, volatileTracking);

        // Running states (which may include failed-not-escalated, per the fragment) and status 0
        // may be suspended.
        if (current.isRunning(frag.isFailedNotEscalatedConsideredRunning()) || current.getStatus() == 0) {
            // set status to suspended, release lock
            current.setStatus(2);
            // The status is stored before tasks and cases are stopped, so other threads already
            // see suspended while that work runs.
            Storage.releaseStatus(current, true, volatileTracking);

            if (!localUpdatesOnly) {
                // the status is set, now stop the tasks and pause the cases
                TaskControl.stopTasks(frag, pid);

                CaseControl.pauseCases(frag, pid);

                ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
                ModelIdentifier modelIdentifier = frag.getModelIdentifier();
                DebugController.getInstance().logProcessStatus(pid, 0, new Date().getTime(), AuditProcess.SUSPENDED);
                AuditProcess.logProcessSuspended(qos, pid, stack, modelIdentifier);
            }
        } else if (current.getStatus() != 2) {
            // release status.
            Storage.releaseStatus(current, false, volatileTracking);
            throw new ProcessException(PRTExceptionConstants.EXC_SM_NOACTFORSTAT, pid, PRTConstants.instanceAction(PRTConstants.SACT_SUSPEND), current.toString());
        } else {
            // release status.
            Storage.releaseStatus(current, false, volatileTracking);
        }
    }

    /**
     * Mark the given instance resumed. This method will throw an exception if the current state of the instance does not allow this transition.
     *
     * @param pid process instance id
     * @param frag fragment containing the model with this instance
     * @param qos of the model
     * @param localUpdatesOnly boolean indicating the need only be local updates and not broadcast updates 
     * @throws ProcessException
     */
    public static void markInstanceResumed(String pid, PRTFragmentDef frag, QualityOfService qos, boolean localUpdatesOnly) throws ProcessException {
        boolean volatileTracking = qos.isVolatileTracking();

        ProcessStatus current = null;

        current = Storage.getStatus(pid, true, volatileTracking);

        // Running states and suspended (2) may be resumed; resuming a running instance also
        // reschedules its suspended steps.
        if (current.isRunning(frag.isFailedNotEscalatedConsideredRunning()) || current.getStatus() == 2) {
            // set status to running, release lock
            // keep the version change status if a version change is pending
            if (StorageMemory.getVersionChange(pid) != null) {
                current.setStatus(6);
            } else {
                current.setStatus(1);
            }
            Storage.releaseStatus(current, true, volatileTracking);

            ModelIdentifier modelIdentifier = frag.getModelIdentifier();

            if (!localUpdatesOnly) {
                // the status is set, now restart the tasks and cases
                TaskControl.restartTasks(frag, pid);

                CaseControl.restartCases(frag, pid);

                ProcessData stack = Storage.getProcessStack(pid, volatileTracking);

                // log the debug
                DebugController.getInstance().logProcessStatus(pid, 0, new Date().getTime(), AuditProcess.RESUMED);
                AuditProcess.logProcessResumed(qos, pid, stack, modelIdentifier);
            }

            // reschedule the suspended steps in every fragment of the model
            String[] fids = ModelIndexer.fragIdsForModel(modelIdentifier);
            for (int i = 0; i < fids.length; i++) {
                PRTFragmentDef fdef = ModelIndexer.getFragment(modelIdentifier, fids[i]);
                // Fragments missing from the index are skipped.
                if (fdef != null) {
                    // restart the step if is suspended schedule
                    resumeProcess(pid, modelIdentifier, fdef);
                }
            }
        } else if (!current.isRunning(frag.isFailedNotEscalatedConsideredRunning())) {
            // release status.
            Storage.releaseStatus(current, false, volatileTracking);
            throw new ProcessException(PRTExceptionConstants.EXC_SM_NOACTFORSTAT, pid, PRTConstants.instanceAction(PRTConstants.SACT_RESUME), current.toString());
        } else {
            // release status.
            Storage.releaseStatus(current, false, volatileTracking);
        }
    }

    /**
     * Cancel the given instance of the given model.
     * 
     * @param pid
     * @param modelIdentifier
     */
    public static void requestCancel(String pid, ModelIdentifier modelIdentifier) throws ProcessException {

        // when this method is called, the process instance has already been decached, we reconstruct this 
        // information here, but generally model information is NOT needed in the InstanceManager
        PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
        QualityOfService qos = Storage.getModelQoS(modelIdentifier);
        markInstanceCanceled(pid, frag, qos, false);
    }

    /**
     * Marks the instance as cancelled.
     *
     * @param pid process instance id
     * @param frag fragment containing the model with this instance
     * @param qos of the model
     * @param localUpdatesOnly boolean indicating the need only be local updates and not broadcast updates 
     * @throws ProcessException
     */
    public static void markInstanceCanceled(String pid, PRTFragmentDef frag, QualityOfService qos, boolean localUpdatesOnly) throws ProcessException {

        // only RUNNING, RETRYWAIT or SUSPENDED instances can be canceled
        ProcessStatus current = null;

        boolean volatileTracking = qos.isVolatileTracking();

        current = Storage.getStatus(pid, true, volatileTracking);

        // Entered for statuses that cannot be cancelled normally: anything not running, not 0 and
        // not suspended (2).
        if (!current.isRunning(frag.isFailedNotEscalatedConsideredRunning()) && current.getStatus() != 0 && current.getStatus() != 2) {
            // Already cancelled (4): the call is treated as a repeat, releasing the cache and log
            // file without changing status.
            if (current.getStatus() == 4) {
                // already cancelled
                // just update the log file if applicable and continue
                Storage.releaseStatus(current, false, volatileTracking);
                StorageMemory.cleanCache(pid, volatileTracking);
                InstanceLogger.closeLogFile(frag.getModelIdentifier(), pid);
            } else if (current.getStatus() == 7) {
                // already waiting for the cancel to complete
                Storage.releaseStatus(current, false, volatileTracking);
            } else if (current.getStatus() != 8) {
                // release status.
                Storage.releaseStatus(current, false, volatileTracking);
                throw new ProcessException(PRTExceptionConstants.EXC_SM_NOACTFORSTAT, pid, PRTConstants.instanceAction(PRTConstants.SACT_CANCEL), current.toString());
            } else {
                // a failed instance is marked as escalated-failed
                current.setStatus(3);
                Storage.releaseStatus(current, true, volatileTracking);
                // if volatileTracking is used, add this to the decached instance records
                if (volatileTracking) {
                    StorageMemory.addDecachedPid(pid);

                    StorageMemory.cleanCache(pid, volatileTracking);

                    // release log file
                    InstanceLogger.closeLogFile(frag.getModelIdentifier(), pid);
                }
            }
        } else {
            PRTTransitionOutputDef cancel = frag.getCancel();
            // With no cancel transition the instance is cancelled (4) at once; otherwise it waits
            // in cancelling (7) until the cancel transition finishes.
            if (cancel == null) {
                current.setStatus(4);
            } else {
                current.setStatus(7);
            }

            Storage.releaseStatus(current, true, volatileTracking);

            if (!localUpdatesOnly) {
                ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
                String ppid = (stack == null) ? null : stack.getParentInstance();

                // A call activity parent receives a cancelled callback; any other parent, or none,
                // gets a SubprocessDone event, which handleSubDonePublish skips when there is no
                // parent.
                if (stack != null && stack.getParentStepType() == 1) {
                    debuggerMarkParentStepCanceled(stack, ppid);

                    // send a call activity callback with the cancelled status
                    StepDispatcherAgent.publishCallActivityReturn(frag, pid, stack, AuditStatus.CANCELLED_INT, true, null, qos);
                } else {
                    debuggerMarkParentStepCanceled(stack, ppid);
                    // publish the subprocess done event:
                    handleSubDonePublish(frag, stack, ppid, pid, AuditStatus.CANCELLED_INT.toString(), true, null, qos);
                }
                // cancel the tasks and cases of this particular instance
                TaskControl.cancelTasks(frag, pid);

                CaseControl.cancelCases(frag, pid);

                // A volatile-tracking instance is recorded as decached so later lookups know it is
                // gone.
                if (volatileTracking)
                    StorageMemory.addDecachedPid(pid);

                DebugController.getInstance().logProcessStatus(pid, 0, new Date().getTime(), AuditProcess.CANCELLED);

                ModelIdentifier modelIdentifier = frag.getModelIdentifier();

                AuditProcess.logProcessCanceled(qos, pid, stack, modelIdentifier);

                // An instance without a stored stack is not an inline subprocess.
                if (stack == null || stack.getParentStepType() != 3) {
                    handlePublishProcessComplete(frag, pid, current.getStatus());
                    // log a message for the instance cancel status.
                    MessageLogger.logExecution(modelIdentifier, pid, 3, PRTMessageConstants.IM_CANCELLEDOK, pid, modelIdentifier.getModelId(),
                            modelIdentifier.getModelVersion());
                }

                // check cancel transition to enqueue
                if (cancel != null) {
                    MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.IM_SVC_CANCEL_TX, pid, cancel.targetStepId);
                    // The cancel pipeline carries a cancel track so the cancel transition is
                    // counted against the instance.
                    StepPipeline cancelPipe = new StepPipeline();
                    cancelPipe.setProcessData(pid, null, -1, -1, frag);
                    cancelPipe.addCancelTrack();

                    IData sendPipe = ExceptionTransition.addExceptionInfoToPipe(cancelPipe.getPipe(), "Cancel", null, 0, null);

                    String srcStepId = null;
                    boolean isDebug = Storage.isDebug(pid, modelIdentifier);
                    // The source step id is set only under debug, so the debugger can show where
                    // the cancel transition came from.
                    if (isDebug) {
                        srcStepId = "PROC_CANCEL";
                    }
                    EventPublish.sendTx(pid, modelIdentifier, frag, srcStepId, frag.fragmentId, cancel.targetStepId, cancel.destination, sendPipe, qos.isVolatileTransitions(),
                            true, null);
                }
            }

            // Timer and cache are removed only when there is no cancel transition; otherwise the
            // instance stays live until the transition finishes.
            if (cancel == null) {
                handleProcessTimeoutStop(pid, volatileTracking, false);

                StorageMemory.cleanCache(pid, volatileTracking);
            }
        }
    }

    /**
     * Debug trace logging of the parent step and parent process when a child instance is cancelled.
     *
     * @param stack execution stack of the cancelled instance
     * @param ppid parent process instance id
     */
    private static void debuggerMarkParentStepCanceled(ProcessData stack, String ppid) {
        // Parent markers are logged only for debugged child instances with a non-empty parent id.
        if (stack != null && stack.isDebug() && ppid != null && !ppid.equals("")) {
            // could be sub-process, or it could be call activity
            DebugController.getInstance().logStepStatus(ppid, stack.getParentStep(), false, 0, new Date().getTime(), 1024);
            DebugController.getInstance().logProcessStatus(ppid, 0, new Date().getTime(), AuditProcess.COMPLETED);
        }
    }

    /**
     * Marks the instance as failed and initiates an escalation event based on the state of the Escalates flag
     *
     * @param pid process instance id
     * @param frag fragment containing the model with this instance
     * @param qos of the model
     * @param localUpdatesOnly boolean indicating the need only be local updates and not broadcast updates
     * @param escalateFailure boolean indicating if an escalation is occurring      
     * @param errorData error data
     * @throws ProcessException
     */
    public static void markInstanceFailed(String pid, PRTFragmentDef frag, QualityOfService qos, boolean localUpdatesOnly, boolean escalateFailure, IData errorData)
            throws ProcessException {

        ProcessStatus current = null;
        boolean volatileTracking = qos.isVolatileTracking();

        current = Storage.getStatus(pid, true, volatileTracking);

        // A null fragment means the model was purged; the lock is released and the instance is
        // left as it is.
        if (frag == null) {
            // fragment must have been purged...
            Storage.releaseStatus(current, false, volatileTracking);
            return;
        }

        // A cancelled or cancelling instance cannot also fail.
        if (current.getStatus() == 4 || current.getStatus() == 7) {
            Storage.releaseStatus(current, false, volatileTracking);
            // must not already be cancelled
            throw new ProcessException(PRTExceptionConstants.EXC_SM_NOACTFORSTAT, pid, PRTConstants.instanceAction(PRTConstants.SACT_FAIL), current.toString());
        } else {
            // mark the instance as escalated-failed or as failed
            if (escalateFailure) {
                if (current.getStatus() == 3) {
                    Storage.releaseStatus(current, false, volatileTracking);
                } else {
                    current.setStatus(3);
                    Storage.releaseStatus(current, true, volatileTracking);
                }
            } else if (current.getStatus() == 8)
                Storage.releaseStatus(current, false, volatileTracking);
            else {
                current.setStatus(8);
                Storage.releaseStatus(current, true, volatileTracking);
            }

            if (!localUpdatesOnly) {
                ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
                String ppid = (stack == null) ? null : stack.getParentInstance();

                // failure escalation, regardless of blocking
                if (stack != null && stack.getParentStepType() == 1) {
                    debuggerMarkParentStepFailed(stack, ppid);
                    debuggerMarkInstanceFailed(pid, escalateFailure);
                    // send a call activity callback with the failed input reason object
                    StepDispatcherAgent.publishCallActivityReturn(frag, pid, stack, AuditStatus.FAILED_INT, escalateFailure, errorData, qos);
                } else {
                    debuggerMarkParentStepFailed(stack, ppid);
                    // A top-level instance is never traced as escalated in the debugger, even when
                    // escalateFailure is true.
                    if (ppid == null)
                        debuggerMarkInstanceFailed(pid, false);
                    else
                        debuggerMarkInstanceFailed(pid, escalateFailure);
                    // publish the subprocess done event:
                    handleSubDonePublish(frag, stack, ppid, pid, AuditStatus.FAILED_INT.toString(), escalateFailure, errorData, qos);
                }

                // escalated failures also fail the tasks and cases of this instance
                if (escalateFailure) {
                    TaskControl.failTasks(frag, pid);

                    CaseControl.failCases(frag, pid);

                    if (volatileTracking && escalateFailure)
                        StorageMemory.addDecachedPid(pid);
                }

                ModelIdentifier modelIdentifier = frag.getModelIdentifier();

                // The escalated audit entry is used only when a parent exists to escalate to.
                if (ppid != null && escalateFailure)
                    AuditProcess.logProcessFailedEscalated(qos, pid, stack, modelIdentifier);
                else
                    AuditProcess.logProcessFailed(qos, pid, stack, modelIdentifier);

                if (stack == null || stack.getParentStepType() != 3) {
                    handlePublishProcessComplete(frag, pid, current.getStatus());

                    MessageLogger.logExecution(modelIdentifier, pid, 3, PRTMessageConstants.IM_FAILEDOK, pid, modelIdentifier.getModelId(),
                            modelIdentifier.getModelVersion());
                }
            }

            // Escalated failures will not be retried, so the timer and cache are dropped; a plain
            // failure keeps both for a later resubmit.
            if (escalateFailure) {
                // escalated failures won't be retried, stop all auxiliary records and
                // forget this instance
                handleProcessTimeoutStop(pid, volatileTracking, false);
                StorageMemory.cleanCache(pid, qos.isVolatileTracking());
            }
        }
    }

    /**
     * set status data and trace logging
     */
    private static void debuggerMarkInstanceFailed(String pid, boolean escalateFailure) {
        if (escalateFailure) {
            DebugController.getInstance().logProcessStatus(pid, 0, new Date().getTime(), AuditProcess.FAILED_ESCALATED);
        } else {
            DebugController.getInstance().logProcessStatus(pid, 0, new Date().getTime(), AuditProcess.FAILED);
        }
    }

    private static void debuggerMarkParentStepFailed(ProcessData stack, String ppid) {
        if (stack != null && stack.isDebug() && ppid != null && !ppid.equals("")) {
            // could be sub-process, or it could be call activity
            DebugController.getInstance().logStepStatus(ppid, stack.getParentStep(), false, 0, new Date().getTime(), 4);
        }
    }

    /**
     * If there is a new version use it. 
     * @param pid process instance id
     * @param frag fragment containing the model with this instance
     * @param qos of the model
     * @param localUpdatesOnly boolean indicating the need only be local updates and not broadcast updates 
     * @throws ProcessException
     */
    public static void markInstanceChangeVersion(String pid, PRTFragmentDef frag, QualityOfService qos, boolean localUpdatesOnly) throws ProcessException {

        // instance of RUNNING, SUSPENDED or RETRYWAIT are valid

        ProcessStatus current = null;
        boolean volatileTracking = qos.isVolatileTracking();

        current = Storage.getStatus(pid, true, volatileTracking);

        // Running, suspended (2) and status 0 instances may change version.
        if (current.isRunning(frag.isFailedNotEscalatedConsideredRunning()) || current.getStatus() == 2 || current.getStatus() == 0) {

            // see if there is a new version that we could use
            ModelIdentifier modelIdentifier = frag.getModelIdentifier();
            String enabledModelVersion = Storage.whichModelVersionEnabled(modelIdentifier.getModelId());
            // No enabled version means there is nothing to change to; the instance is left
            // unchanged.
            if (enabledModelVersion == null) {
                Storage.releaseStatus(current, false, volatileTracking);
                return;
            }

            current.setStatus(6);
            // The new version is stored together with status 6 under the same lock release.
            Storage.releaseStatus(current, enabledModelVersion, true, volatileTracking);

            // These are not persisted, so we will do it in both single and cluster mode      
            StorageMemory.addVersionChange(pid, enabledModelVersion);

            // remember the enabled model for this pid
            ModelIdentifier enabledModelIdentifier = new ModelIdentifier(modelIdentifier.getModelId(), enabledModelVersion);
            StorageMemory.addMidByPid(pid, enabledModelIdentifier);

            if (!localUpdatesOnly) {
                ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
                AuditProcess.logProcessChangeVersion(qos, pid, stack, enabledModelIdentifier);
            }
        } else {
            // release status.
            Storage.releaseStatus(current, false, volatileTracking);
            throw new ProcessException(PRTExceptionConstants.EXC_SM_NOACTFORSTAT, pid, PRTConstants.instanceAction(PRTConstants.SACT_CHANGE_VERSION), current.toString());
        }
    }

    /**
     * Marks a subprocess instance as interrupted and cancels its tasks and cases.
     *
     * @param pid process instance id
     * @param frag fragment containing the model with this instance
     * @param qos of the model
     * @throws ProcessException
     */
    public static void markSubprocessInterrupted(String pid, PRTFragmentDef frag, QualityOfService qos) throws ProcessException {
        ProcessStatus current = null;

        try {
            boolean volatileTracking = qos.isVolatileTracking();
            current = Storage.getStatus(pid, true, volatileTracking);

            // A missing fragment, or a status that is already interrupted (9), escalated-failed
            // (3), failed (8) or completed (5), is left alone.
            if (frag == null || current.getStatus() == 9 || current.getStatus() == 3 || current.getStatus() == 8
                    || current.getStatus() == 5) {
                Storage.releaseStatus(current, false, volatileTracking);
                return;
            }

            // set status to interrupted and update
            current.setStatus(9);
            // Interrupted status (9) is stored before tasks and cases are cancelled.
            Storage.releaseStatus(current, true, volatileTracking);

            // cancel the tasks and cases of this particular instance
            TaskControl.cancelTasks(frag, pid);
            CaseControl.cancelCases(frag, pid);

            ProcessData stack = Storage.getProcessStack(pid, volatileTracking);

            debuggerLogSubprocessInterrupted(pid, stack);
            AuditProcess.logProcessInterrupted(qos, pid, stack, frag.getModelIdentifier());
        } catch (ProcessException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_STATUS_ERR, pid);
        }
    }

    private static void debuggerLogSubprocessInterrupted(String pid, ProcessData stack) {
        // Debugger cleanup runs only when the stack exists and the instance is being debugged.
        if (stack != null) {
            if (stack.isDebug()) {
                DebugController.getInstance().cleanupEligibleStepsOnInterruptOrCompletion(pid);
                DebugController.getInstance()
                        .logProcessStatus(pid, 0, new Date().getTime(), AuditProcess.INTERRUPTED);
            }
        }
    }

    /**
     * Defines a wrapper which handles the exception and returns boolean to indicate success or failure of the operation. This is simpler for scheduled tasks to use.
     *
     * @return boolean true if the escalation of the failure occurred successfully
     * @param modelIdentifier of the model in error
     * @param pid of interest
     * @param errorData error data
     */
    public static boolean requestFailHandled(ModelIdentifier modelIdentifier, String pid, IData errorData) {
        try {
            // Escalates the failure; a ProcessException is logged and reported as false instead of
            // being thrown, for schedulers.
            requestFail(pid, modelIdentifier, true, errorData);
            return true;
        } catch (ProcessException e) {
            MessageLogger.exceptionExecution(pid, PRTMessageConstants.SDA_ERR_HANDLEEVT_CHANGE, e, pid);
        }
        return false;
    }

    /**
     * This method is a convenience to overload the requestFailHandled
     * 
     * @param modelIdentifier
     * @param pid
     * @return boolean
     */
    public static boolean requestFailHandled(ModelIdentifier modelIdentifier, String pid) {
        // A null pid is reported as failure without attempting anything.
        if (pid == null)
            return false;
        return requestFailHandled(modelIdentifier, pid, null);
    }

    /**
     * Restart the given process instance at the target step. This method is asynchronous. 
     *      Talk to storage to cache information in a possibly recreated contex. 
     *      Then loads the event queue with events for the rest of the processing. 
     *      The caller must ensure that the pid is in a state that makes restarting 
     *      it a sensible operation.
     *
     * @param pid process instance id to restart
     * @param modelIdentifier of the model containing the step to retry and subsequent steps
     * @param tgt specific step id to start processing that instance with
     */
    public static void restartProcess(String pid, ModelIdentifier modelIdentifier, String tgt, IData pipe) throws ProcessException {

        QualityOfService qos = Storage.getModelQoS(modelIdentifier);
        boolean volatileTracking = qos.isVolatileTracking();

        // read the status without locking it
        ProcessStatus current = Storage.getStatus(pid, false, volatileTracking);
        // if it's suspended, quietly return...
        if (current.getStatus() == 2)
            return;

        MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.SM_RESTARTPROC, pid, tgt);

        // fragment must exist
        PRTFragmentDef frag = ModelIndexer.getFragmentForStep(modelIdentifier, tgt);

        // When the target is not in any fragment, the paired internal start forms are tried in
        // order: a PRESUB_ prefix, a PRETDE_ prefix, then a _Start suffix. If none is found the
        // restart is dropped quietly.
        if (frag == null) {
            // INTERNAL ONLY: Check if we hit a pair step end, and the pair start has failed
            String pairStartTgt = "PRESUB_" + tgt;
            frag = ModelIndexer.getFragmentForStep(modelIdentifier, pairStartTgt);
            if (frag == null) {
                pairStartTgt = "PRETDE_" + tgt;
                frag = ModelIndexer.getFragmentForStep(modelIdentifier, pairStartTgt);
            }
            if (frag == null) {
                pairStartTgt = tgt + "_Start";
                frag = ModelIndexer.getFragmentForStep(modelIdentifier, pairStartTgt);
            }
            if (frag == null)
                return;
            tgt = pairStartTgt;
        }

        // step must exist
        BaseStep sdef = frag.getStep(tgt);
        // A subprocess end step is restarted at its paired PRESUB_ start step.
        if ((sdef != null) && sdef.isSubEnd()) {
            tgt = "PRESUB_" + tgt;
            sdef = frag.getStep(tgt);
        }

        if (sdef == null)
            return;

        // a non-running instance must be recreated
        boolean recreate = !current.isRunning(frag.isFailedNotEscalatedConsideredRunning());

        // perform audit logging for restarted instances.
        if (recreate) {
            // Logged at once for a skip step, or at logging level 4 when the target is not a start
            // step.
            boolean logProcImmediately = sdef.isSkip() || (qos.getLoggingLevel() == 4 && !sdef.getIsStart());

            IDataCursor pipeCur = pipe.getCursor();
            ProcessData stack = (ProcessData) IDataUtil.get(pipeCur, "__stack");
            InstanceManager.recreateInstance(pid, frag, stack, logProcImmediately);
            // when a new iteration is resubmitted, an escalation-waiting original iteration
            // is marked as escalated-failed
            if (current.getStatus() == 0) {
                IData pdata = IDataUtil.getIData(pipeCur, "ProcessData");
                IDataCursor pdataCur = pdata.getCursor();
                // The original iteration is read from ProcessData.ProcessIteration and compared
                // with the iteration carried in the pid.
                Integer originalIter = Integer.valueOf(IDataUtil.getString(pdataCur, "ProcessIteration"));
                pdataCur.destroy();
                Integer resubmitIter = AuditLogging.getIteration(pid);
                if (!resubmitIter.equals(originalIter)) {
                    String originalPid = AuditLogging.combineIds(AuditLogging.getProcessID(pid), originalIter);
                    ProcessStatus originalStatus = Storage.getStatus(originalPid, true, volatileTracking);
                    if (originalStatus.getStatus() == 8) {
                        originalStatus.setStatus(3);
                        Storage.releaseStatus(originalStatus, true, volatileTracking);
                        if (volatileTracking) {
                            StorageMemory.addDecachedPid(originalPid);
                            StorageMemory.cleanCache(originalPid, qos.isVolatileTracking());
                        }
                    } else {
                        Storage.releaseStatus(originalStatus, false, volatileTracking);
                    }
                }
            }
            pipeCur.destroy();
        } else {
            ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
            AuditProcess.logProcessResubmitted(qos, pid, stack, modelIdentifier);

        }

        // pull out the process data, then
        //     enqueue PUBLISHEDDOC events.
        //     enqueue BIZDOC events.
        //     enqueue TRANSITION events.
        //         all the above must belong to the instance's pid.
        //     set event count corresponding to the number of events we get for the 
        //     instance.

        // pull out last events metadata
        IDataCursor pipeCursor = pipe.getCursor();
        IData pd = IDataUtil.getIData(pipeCursor, "ProcessData");

        pipeCursor.destroy();

        IDataCursor pdCursor = pd.getCursor();
        IData lastEvents = IDataUtil.getIData(pdCursor, "LastEvents");

        pdCursor.destroy();

        IDataCursor cur;

        // A first pass finds whether any transition event exists, because document events set a
        // track count of 1 only when there are no transitions.
        boolean hasTrans = false;
        EventMetaData md = null;

        cur = lastEvents.getCursor();
        while (cur.next()) {
            md = (EventMetaData) cur.getValue();
            if (md instanceof TransitionMetaData) {
                hasTrans = true;
                break;
            }
        }
        cur.destroy();

        boolean optimizeVolatileTracking = qos.optimizeVolatileTracking(sdef);

        int trackCount = 0;
        int transitionCount = 0;

        cur = lastEvents.getCursor();
        while (cur.next()) {
            md = (EventMetaData) cur.getValue();
            // allocate the event, 
            if (md instanceof TransitionMetaData) {

                // Only the first transition receives the restart pipeline; txIndex counts
                // transitions, not all events.
                trackCount = InstanceManager.enqueueTransitionEvent(pid, pipe, transitionCount, trackCount, md, optimizeVolatileTracking);
                transitionCount++;
            } else if (md instanceof PublishedDocMetaData) {
                trackCount = InstanceManager.enqueuePublishedDocEvent(pid, pipe, volatileTracking, recreate, sdef, trackCount, hasTrans, md, optimizeVolatileTracking);
            } else if (md instanceof BizDocMetaData) {

                trackCount = InstanceManager.enqueueBizDocEvent(pid, modelIdentifier, tgt, pipe, frag, trackCount, hasTrans, md, optimizeVolatileTracking);
            }
        }
        // A running instance restarted at a PRESUB_ step is counted as recreated, so one track is
        // deducted from the restart count below.
        if (current.getStatus() == 1 && tgt.startsWith("PRESUB_")) {
            recreate = true;
        }

        // The track count must be updated before the step starts, so the step's own decrements
        // cannot reach zero early.
        updateRestartTrack(pid, frag, qos, tgt, pipe, volatileTracking, recreate, trackCount);

        StepDispatcher.startStep(pid, modelIdentifier, frag, tgt, null, false, qos, new Date(), true);
    }

    /**
     * Internal to process parent resubmission, used to resume the processing of a ResubmitWait parent process.
     */
    public static void restartParentProcess(String pid, ModelIdentifier modelIdentifier) throws ProcessException {

        try {
            QualityOfService qos = Storage.getModelQoS(modelIdentifier);
            boolean volatileTracking = qos.isVolatileTracking();

            PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
            ProcessStatus current = Storage.getStatus(pid, true, volatileTracking);

            // A parent is resumed only when it is in a completed state; otherwise nothing is done.
            if (!current.isCompleted(frag.isFailedNotEscalatedConsideredComplete())) {
                Storage.releaseStatus(current, false, volatileTracking);
                return;
            }

            // The parent goes back to running (1) before logging and before its own parent is
            // resubmitted, walking up the chain.
            current.setStatus(1);
            Storage.releaseStatus(current, true, volatileTracking);

            // perform audit logging
            InstanceManager.handleProcessLogging(pid, null, modelIdentifier, qos, false, true);

            ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
            // if we are in subprocess, resubmit the parent as well
            if (stack == null)
                return;
            String ppid = stack.getParentInstance();
            if (ppid != null)
                resubmitParent(AuditLogging.getProcessID(ppid), AuditLogging.getIteration(ppid), stack.getParentModelId());
        } catch (ProcessException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_STATUS_ERR, pid);
        }
    }

    /**
     * Restart the given process step at the target step by dispatching a transition event to it.
     * 
     * @param pid process instance id to restart
     * @param modelIdentifier of the model containing the step
     * @param tgt specific step id to start processing that instance with
     * @param frag fragment containing the target step
     * @param syncRun boolean indicating that the step should be run synchronously if optimize performance is set to true
     * @param qos associated with the instance to run
     * @param pipe is defined optionally for User Tasks
     * @param inputExec flag passed through to the dispatched transition
     *  
     */
    public static void restartStep(String pid, ModelIdentifier modelIdentifier, String tgt, PRTFragmentDef frag, boolean syncRun, QualityOfService qos, IData pipe, boolean inputExec)
            throws ProcessException {

        if (frag == null)
            return;

        // step must exist
        BaseStep sdef = frag.getStep(tgt);
        if (sdef == null)
            return;

        // business rule tasks take their task data into the pipeline
        if (sdef instanceof BusinessRuleTask) {
            IData taskData;
            try {
                taskData = (IData) ServiceUtils.getRequiredObject(pipe, "TaskData");
            } catch (ServiceException e) {
                throw new ProcessException(e, PRTExceptionConstants.NO_MSG);
            }
            IDataCursor taskCursor = taskData.getCursor();
            IDataCursor pipeCursor = pipe.getCursor();
            // Each task-data key replaces any pipeline entry of that name and is appended at the
            // end of the pipeline.
            while (taskCursor.next()) {

                pipeCursor.last();

                IDataUtil.remove(pipeCursor, taskCursor.getKey());
                pipeCursor.insertAfter(taskCursor.getKey(), taskCursor.getValue());
            }
            taskCursor.destroy();
            pipeCursor.destroy();
        }

        TransitionEvent transEvent = new TransitionEvent(pid, modelIdentifier, tgt, tgt, pipe, false, inputExec);
        // User tasks and POSTTDE_ steps are marked with a private pipeline source id.
        if (sdef instanceof UserTask || sdef.getStepId().startsWith("POSTTDE_")) {
            transEvent.setSourceServerId("_PRT_PRIVATE_PIPELINE_");
        }
        // The step runs synchronously only when the caller asks for it and the qos allows local
        // optimization.
        StepDispatcher.dispatch(transEvent, frag, syncRun && qos.isOptimizeLocally(), qos, new Date(), inputExec);
    }

    /**
     * set the track count for the events enqueued for retry/resume
     */
    private static void updateRestartTrack(String pid, PRTFragmentDef frag, QualityOfService qos, String sid, IData pipe, boolean volatileTracking, boolean recreate, int trackCount)
            throws ProcessException {
        // update the track for the new number of events
        if (trackCount > 0) {
            // A recreated instance already holds one track from recreation, so one is deducted.
            // For example, 3 events on a recreate add 2.
            if (recreate)
                trackCount--;
            if (trackCount > 0) {
                // this is one less to account for the recreated event
                updateTrack(pid, trackCount, volatileTracking, frag, qos, null);
            }
        } else {
            // A restart that enqueued no events cannot progress, so it is rejected.
            throw new ProcessException(PRTExceptionConstants.EXC_SM_NOEVT, pid, sid, pipe.toString());
        }
    }

    /**
     * Enqueue a Biz Doc Event into memory.
     * @param md
     * @param pipe
     * @return
     * @throws ProcessException
     */
    private static int enqueueBizDocEvent(String pid, ModelIdentifier modelIdentifier, String tgt, IData pipe, PRTFragmentDef frag, int trackCt, boolean hasTrans, EventMetaData md,
            boolean optimizeVolatileTracking) throws ProcessException {
        BizDocMetaData dmd = (BizDocMetaData) md;
        IDataCursor pipeCursor = pipe.getCursor();
        String docid = IDataUtil.getString(pipeCursor, dmd.getDocName());
        pipeCursor.destroy();
        // A missing document id in the pipeline skips this event without error.
        if (docid != null) {
            String old = dmd.getInstanceId();
            // An event may only be moved to an iteration of the same process; the process id parts
            // must match.
            if (AuditLogging.getProcessID(old).equals(AuditLogging.getProcessID(pid))) {
                IData viewPipe = IDataFactory.create();
                IDataCursor viewCursor = viewPipe.getCursor();
                IDataUtil.put(viewCursor, "internalId", docid);
                try {
                    Service.doInvoke("wm.tn.doc", "view", viewPipe);
                } catch (Exception exc) {
                    throw new ProcessException(exc, PRTExceptionConstants.EXC_SVCERR, "wm.tn.doc:view");
                }

                BizDocEnvelope env = (BizDocEnvelope) IDataUtil.get(viewCursor, "bizdoc");
                viewCursor.destroy();

                String docTypeId = env.getDocType().getId();
                String docTypeName = env.getDocType().getName();
                // If there is a starting event,and it is Biz Doc with this id, try matching.
                PRTBizDocInputDef bdi = frag.getStep(tgt).getBizDocInputDef(docTypeId);
                if (bdi == null) {
                    throw new ProcessException(PRTExceptionConstants.EXC_SM_NOBDDEF, modelIdentifier.getModelId(), frag.fragmentId, tgt, docTypeName);
                }

                // Create the BizDoc event
                BizDocEvent evt = TNDispatcher.bizDocToEvent(env, bdi.getDocName(), bdi.getSenderRole(), bdi.getReceiverRole(), bdi.getSenderFields(), bdi.getReceiverFields(), bdi
                        .getAttribs());
                evt.setModelId(modelIdentifier.getModelId());
                evt.setModelVersion(modelIdentifier.getModelVersion());
                evt.setConversationId(env.getConversationId());
                evt.setMetaData(dmd);
                evt.setInstanceId(pid);

                // The first document event, when no transition exists, carries the single track
                // for the restart.
                if (trackCt == 0 && !hasTrans)
                    evt.setTrackCount(1);

                Storage.enqueueStepEvent(evt, optimizeVolatileTracking);
                trackCt += evt.getTrackCount();
            } else {
                throw new ProcessException(PRTExceptionConstants.EXC_SM_WRONGPID, pid, old);
            }
        }
        return trackCt;
    }

    /**
     * Enqueue a Published Doc Event into memory.
     * @param md
     * @param pipe
     * @return
     * @throws ProcessException
     */
    private static int enqueuePublishedDocEvent(String pid, IData pipe, boolean volatileTracking, boolean recreate, BaseStep sdef, int trackCt, boolean hasTrans, EventMetaData md,
            boolean optimizeVolatileTracking) throws ProcessException {
        PublishedDocMetaData dmd = (PublishedDocMetaData) md;
        IData idoc = md.getIData();
        IDataCursor idocCursor = idoc.getCursor();
        String dtd = IDataUtil.getString(idocCursor, "docType");
        idocCursor.destroy();

        // If this is a StartNoneEvent, then pipe is the object of interest, otherwies pull the doc contents out of the pipeline.
        IData content = null;
        // A StartNoneEvent takes the whole pipeline as content; other steps read the named
        // document from it.
        if (sdef instanceof StartNoneEvent) {
            content = pipe;
        } else {
            IDataCursor pipeCursor = pipe.getCursor();
            content = IDataUtil.getIData(pipeCursor, dmd.getDocName());
            pipeCursor.destroy();
        }

        if (content != null) {
            // create the published document event
            PublishedDocEvent publishedEvent = new PublishedDocEvent(dmd);
            publishedEvent.setContent(content);
            String old = publishedEvent.getInstanceId();
            if (AuditLogging.getProcessID(old).equals(AuditLogging.getProcessID(pid))) {

                if (trackCt == 0 && !hasTrans)
                    publishedEvent.setTrackCount(1);

                publishedEvent.setInstanceId(pid);
                Storage.enqueueStepEvent(publishedEvent, optimizeVolatileTracking);
                trackCt += publishedEvent.getTrackCount();

                PRTPublishedDocInputDef pub = sdef.getPublishedDocInputDef(dtd);

                // correlate if this is a recreated event
                if (recreate && !(sdef instanceof StartNoneEvent))
                    CrossRef.correlate(pid, sdef, pub.docName, pub.docType, content, false, volatileTracking);
            } else {
                throw new ProcessException(PRTExceptionConstants.EXC_SM_WRONGPID, pid, old);
            }
        }
        return trackCt;
    }

    /**
     * Enqueue a Transition Event into memory  
     * @param pid
     * @param pipe
     * @param trackCt
     * @param md
     * @return the trackCount computed from adding the input trackCount to the metadata 
     * @throws ProcessException
     */
    private static int enqueueTransitionEvent(String pid, IData pipe, int txIndex, int trackCt, EventMetaData md, boolean optimizeVolatileTracking) throws ProcessException {
        TransitionEvent transEvent = new TransitionEvent((TransitionMetaData) md);
        String old = transEvent.getInstanceId();
        if (AuditLogging.getProcessID(old).equals(AuditLogging.getProcessID(pid))) {
            if (txIndex == 0) {
                transEvent.setPipe(pipe);
            }

            transEvent.setInstanceId(pid);

            Storage.enqueueStepEvent(transEvent, optimizeVolatileTracking);
            trackCt += md.getTrackCount();
        } else {
            throw new ProcessException(PRTExceptionConstants.EXC_SM_WRONGPID, pid, old);
        }
        return trackCt;
    }

    /**
     * For resuming a suspended process. 
     * If there are pending steps in suspension table for the given pid then take them out and restart.
     *
     * @param pid
     * @param modelIdentifier
     * @param frag
     * @throws ProcessException
     */
    public static void resumeProcess(String pid, ModelIdentifier modelIdentifier, PRTFragmentDef frag) throws ProcessException {
        // lock overall table for retrieval of information
        Object lock = null;
        // Single server: registers a sync var of its own for the pid, waiting while another
        // thread's is there. A cluster uses a storage step lock named suspend.
        if (!Storage.isInCluster) {
            Object own = new Object();
            while ((lock = StorageJDBC.syncvars.putIfAbsent(pid, own)) != null) {
                synchronized (lock) {
                    try {
                        // Waits until the holder removes its entry, which it does under this
                        // lock, and calls notifyAll; any exception simply ends the wait.
                        if (StorageJDBC.syncvars.get(pid) == lock)
                            lock.wait();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            lock = own;
        } else {
            try {
                lock = new StorageStepLock(pid, "suspend");
                ((StorageStepLock) lock).acquire();
            } catch (Exception ex) {
                throw new ProcessException(ex, PRTExceptionConstants.NO_MSG);
            }
        }

        // Reschedule SUSPENDED steps
        synchronized (lock) {
            try {
                List<StepSuspension> sidList = Storage.getSuspensionList(pid);

                Iterator sids = sidList.iterator();
                while (sids.hasNext()) {
                    StepSuspension stepSuspension = (StepSuspension) sids.next();

                    // Only suspended steps that belong to this fragment are taken; the others stay in
                    // storage for their own fragment.
                    if (frag.getStep(stepSuspension.getSid()) != null) {
                        Storage.removeSuspendedSid(pid, stepSuspension.getSpid(), stepSuspension.getSid());
                        MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.SM_RESUMEPROC, stepSuspension.getSpid(), stepSuspension.getSid());

                        // let the pipeline hold pid and sid.
                        IData pipe = IDataFactory.create();
                        IDataCursor pipeCursor = pipe.getCursor();
                        // A suspension may record its own instance id, such as a child's; otherwise
                        // the instance's pid is used.
                        IDataUtil.put(pipeCursor, "ProcessInstanceID", stepSuspension.getSpid() != null ? stepSuspension.getSpid() : pid);
                        IDataUtil.put(pipeCursor, "ProcessModelID", modelIdentifier.getModelId());
                        IDataUtil.put(pipeCursor, "ProcessModelVersion", modelIdentifier.getModelVersion());
                        IDataUtil.put(pipeCursor, "TargetStepID", stepSuspension.getSid());
                        IDataUtil.put(pipeCursor, "UseOptimizeVolatileTracking", Boolean.FALSE);
                        pipeCursor.destroy();
                        // invoke the retry asynchronously.
                        if (Service.getSession() == null) {
                            InvokeState invokeState = new InvokeState();
                            invokeState.setUser(TimerThread.getUser());
                            invokeState.setSession(TimerThread.getSession());
                            InvokeState.setCurrentState(invokeState);
                        }
                        ServiceThread st = new ServiceThread(NSName.create("wm.prt.dispatch:dispatchStep"), Service.getSession(), pipe);
                        ThreadManager.runTarget(st);
                    }
                }
            } finally {
                // release overall lock
                if (!Storage.isInCluster) {
                    // Waiting threads are woken and the entry removed, so the next caller
                    // registers a fresh one.
                    lock.notifyAll();
                    StorageJDBC.syncvars.remove(pid);
                } else {
                    try {
                        ((StorageLock) lock).release();
                    } catch (Exception ex) {
                        throw new ProcessException(ex, PRTExceptionConstants.NO_MSG);
                    }
                }
            }
        }
    }

    public static boolean isPublishEDAEvents() {
        return InstanceManager.publishEDAEvents;
    }

    public static void init(Properties props) {

        long ms = 0;

        String intStr = props.getProperty("watt.prt.broadcastInterval", PRTConstants.DFLT_BROADCAST_INTERVAL);

        try {
            // The interval is given in seconds; for example, "60" becomes 60000 ms. Bad input
            // falls back to 60 seconds.
            ms = Long.parseLong(intStr) * 1000;
        } catch (NumberFormatException ne) {
            ms = Long.parseLong(PRTConstants.DFLT_BROADCAST_INTERVAL) * 1000;
        }

        String maxStr = props.getProperty("watt.prt.maxBroadcastEvents", PRTConstants.DFLT_MAX_BROADCAST_EVENTS);
        try {
            InstanceManager.maxDonePids = Long.parseLong(maxStr);
        } catch (NumberFormatException ne) {
            InstanceManager.maxDonePids = Long.parseLong(PRTConstants.DFLT_MAX_BROADCAST_EVENTS);
        }

        // The publisher is scheduled when either the interval or the count limit is positive.
        if (ms > 0 || maxDonePids > 0) {
            JL.logGeneral(5, PRTMessageConstants.IM_CLEANUPEVERY, new Object[] { intStr, maxStr });

            String str = props.getProperty("watt.prt.publishEDAEvents");
            // EDA events are published unless the property is exactly "false", ignoring case; an
            // unset property means true.
            if ("false".equalsIgnoreCase(str))
                InstanceManager.publishEDAEvents = false;
            else
                InstanceManager.publishEDAEvents = true;

            InstanceManager.publisher = new StatusPublisher();
            InstanceManager.publisherTask = new CronJob("PE Cache Cleaner", InstanceManager.publisher, 0, ms, Scheduler.getCron(), true);

            Scheduler.scheduleTask(InstanceManager.publisherTask);
        } else
            JL.logGeneral(5, PRTMessageConstants.IM_NOCLEANUP);
    }

    public static void destroy() {

        if (InstanceManager.publisherTask != null) {
            Scheduler.cancelTask(InstanceManager.publisherTask);

            InstanceManager.publisherTask = null;

            // run the publisher once, just to clean up the leftovers.
            InstanceManager.publisher.run();
            InstanceManager.publisher = null;
        }
    }

    private static class InstanceIdentifier {
        protected String pid;
        protected ModelIdentifier modelIdentifier;

        public InstanceIdentifier(String pid, ModelIdentifier modelIdentifier) {
            this.pid = pid;
            this.modelIdentifier = modelIdentifier;
        }
    }

    public static class StatusPublisher implements Runnable {
        @Override
        public void run() {
            List evtList = new LinkedList();

            // Drains the queue until poll returns null; ids added during the drain may go into
            // this batch or the next.
            for (InstanceIdentifier iid = (InstanceIdentifier) donePids.poll(); iid != null; iid = (InstanceIdentifier) donePids.poll()) {
                IData evt = StatusManager.createChangeEvent(iid.pid, iid.modelIdentifier, PRTConstants.instanceAction(PRTConstants.SACT_DONE), Boolean.TRUE);

                evtList.add(evt);
            }

            if (!evtList.isEmpty()) {
                // The size counter is reset only when something was drained. It is not
                // synchronized with the increments in requestDone, so it is approximate.
                donePidsSize = 0;

                IData[] evts = new IData[evtList.size()];
                evtList.toArray(evts);

                IData evtBulk = IDataFactory.create(new Object[][] { { "Commands", evts }, { "SERVERID", StorageJDBC.getServerId() } });

                try {
                    // A failed broadcast is logged, and the drained ids are not requeued.
                    EventPublish.broadcastControlEvent(evtBulk, "wm.prt.status:ChangeCommandBulk");
                } catch (ProcessException pex) {
                    JL.logGeneral(8, PRTMessageConstants.PRT_MESSAGE, new Object[] { FwException.stack(pex) });
                }
            }
        }
    }

    /**
     * Suspend/Resume all running instances or all running instances of specified Model ID
     * This method works with both Cluster and Single server mode
     * @param modelIdentifier 
     * @param act
     * @return
     * @throws ProcessException
     */
    public static boolean suspendOrResumeAllInstances(ModelIdentifier modelIdentifier, int act) throws ProcessException {

        try {
            // Pids from cache and database are merged into one set; a set already drops
            // duplicates.
            Set returnCurrentRunningSet = StorageMemory.getPidsForMidByStat(modelIdentifier, act);

            List pidsfromDB = null;

            String mid = modelIdentifier.getModelId();
            boolean doAllMids = StorageMemory.getSuspendResumeAllFlag(act);

            // read the matching pids from the database, either for the given model
            // or for all models
            if (mid != null && !doAllMids) {
                pidsfromDB = StorageJDBC.getPIDsByMidForStat(mid, act);
            } else if (doAllMids) {
                pidsfromDB = StorageJDBC.getPIDsForStat(act);
            }

            if (pidsfromDB != null) {

                // if Process Ids were returned from cache, check for overlap 
                for (Iterator dbPidIter = pidsfromDB.iterator(); dbPidIter.hasNext();) {
                    String pid = (String) dbPidIter.next();

                    if (returnCurrentRunningSet.isEmpty()) {
                        returnCurrentRunningSet.add(pid);
                    } else if (!returnCurrentRunningSet.contains(pid)) {
                        // Avoid duplicate
                        returnCurrentRunningSet.add(pid);
                    }
                }
            }

            // if no cache and database entries then there is nothing to suspend or resume. 

            if (!returnCurrentRunningSet.isEmpty()) {
                Iterator iter = returnCurrentRunningSet.iterator();
                while (iter.hasNext()) {
                    String pid = (String) iter.next();
                    PRTFragmentDef frag = ModelIndexer.getFirstFragforPidAndMid(pid, null);
                    QualityOfService qos = Storage.getModelQoS(frag.getModelIdentifier());
                    // Action 10 suspends and 11 resumes; any other action passes through with no
                    // change and still returns true.
                    if (act == PRTConstants.SACT_SUSPENDALL) {
                        markInstanceSuspended(pid, frag, qos, false);
                    } else if (act == PRTConstants.SACT_RESUMEALL) {
                        markInstanceResumed(pid, frag, qos, false);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one from a single instance, stops the loop and is wrapped, so
            // later pids are not processed.
            throw new ProcessException(e, PRTExceptionConstants.NO_MSG);
        }

        return true;

    }
}
