package com.wm.app.prt;

import com.sag.eform.repo.EContentRepository;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.audit.AuditProcess;
import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.eforms.CRManager;
import com.wm.app.prt.eforms.CSPContentManager;
import com.wm.app.prt.eforms.ListenerManager;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.MessageEvent;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.SignalEvent;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.BoundaryEvent;
import com.wm.app.prt.model.CallActivity;
import com.wm.app.prt.model.IMessageCatch;
import com.wm.app.prt.model.IMessageThrow;
import com.wm.app.prt.model.ISplitStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTEFormInputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocInputDef;
import com.wm.app.prt.model.PRTPublishedDocOutputDef;
import com.wm.app.prt.model.PRTStepOutputDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.model.StartMessageEvent;
import com.wm.app.prt.model.StartNoneEvent;
import com.wm.app.prt.model.SubprocessStepDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.ProcessData;
import com.wm.app.prt.util.ThreadUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSTrigger;
import com.wm.msg.ICondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.ArrayUtils;
import com.wm.util.FwException;
import com.wm.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for managing entry points into the step dispatching
 * so that other classes do not have to worry about it.
 */
public final class StepDispatcher {
    
	private StepDispatcher() {
	}


    /**
     * Handles a transition event received through a trigger.
     * 
     * @param evt The TransitionEvent data structure, which contains
     *            pid,pmid,pmversion,srcStepId,tgtStepId,pipeline,deadPath
     * @param startTime The start time of this transition. May be null.
     */
    public static IData handleTransition(IData evt, Date startTime) throws ProcessException,ISRuntimeException {
        boolean deadPath = false;
        boolean inputExec = true;
        IData retData = null;
        IDataCursor evtCursor = evt.getCursor();
        String pid = IDataUtil.getString(evtCursor, "ProcessInstanceID");
        String src = IDataUtil.getString(evtCursor, "SourceStepID");
        String tgt = IDataUtil.getString(evtCursor, "TargetStepID");
        deadPath = IDataUtil.getBoolean(evtCursor, "DeadPath");
        inputExec = IDataUtil.getBoolean(evtCursor, "InputExec", true);
        String modelVersion = IDataUtil.getString(evtCursor, "ProcessModelVersion");
        // A null or empty version falls back to "1", so events from senders that omit the version
        // still resolve a model.
        if (!StringUtils.neitherNullNorEmpty(modelVersion)){ // default to version 1 when no version is given
            modelVersion = "1";
        }
        ModelIdentifier modelIdentifier = new ModelIdentifier(IDataUtil.getString(evtCursor, "ProcessModelID"), modelVersion);
        byte[] pipe = (byte[])IDataUtil.get(evtCursor, "Pipeline");
        
        if (PerformanceCollector.isPerfCollectionEnabled()) {
            Integer stepIter = (Integer)IDataUtil.get(evtCursor, "StepIteration");
            if (stepIter != null) {
                 //Save the time the transition has been taken from source to target step
                 PerformanceCollector.addTransitionEndTime(pid, src + "-" + tgt, stepIter, modelIdentifier, startTime);
            }
        }
        // The cursor is released before the fragment lookup; every field needed later has already
        // been read into locals.
        evtCursor.destroy();
        try {
            PRTFragmentDef frag = ModelIndexer.getFragmentForStep(modelIdentifier, tgt);
            if (frag == null) {
                throw new ProcessException(PRTExceptionConstants.EXC_SDC_NOFRAG, pid, modelIdentifier.getModelId(), tgt);
            }
            // The uuid is read from the incoming event's envelope and re-attached to the rebuilt
            // event so it survives into the dispatched step.
            String uuid = getUuid(evt);
            // With a null pid nothing is dispatched and null is returned, after the fragment check
            // has already run.
            if (pid != null) {
              // Blocks until no status change is in progress for this pid, so the transition never
              // runs against a half-updated instance status.
              waitForStatusChange(pid);
      
              MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.SD_PTE, pid, tgt, src);

                // decode the binary-encoded pipeline carried by the event
                IData realpipe = IDataCodingUtil.binDecode(pipe);
                // A fresh event is built holding the decoded pipeline and a new "_env" carrying
                // only the uuid; the original binary pipeline is not passed on.
                IData decodedEvt = IDataFactory.create();
                IDataCursor decodedEvtCursor = decodedEvt.getCursor();
                IDataUtil.put(decodedEvtCursor, "Pipeline", realpipe);
                IData env = IDataFactory.create();
                IDataCursor envCursor = env.getCursor();
                IDataUtil.put(envCursor, "uuid", uuid);
                IDataUtil.put(decodedEvtCursor, "_env", env);
                envCursor.destroy();
                decodedEvtCursor.destroy();
                QualityOfService qos = Storage.getModelQoS(modelIdentifier);
                retData = dispatchTransitionEvent(pid, frag, src, tgt, decodedEvt, deadPath, qos, startTime,inputExec);
                
                if (PerformanceCollector.isPerfCollectionEnabled()) {
                    // Store the CPU time used for the current transition execution
                    PerformanceCollector.addInstanceCPUTime(pid, modelIdentifier, startTime, new Date());
                }
                
            }
            return retData;
        } catch (ProcessException pe) {
            // Any processing failure fails the whole instance before the exception is rethrown to
            // the caller.
            MessageLogger.exceptionExecutionStep(pid, src, null, PRTMessageConstants.SD_ERR_HANDLEEVT, pe, new Object[]{pid, tgt});
            InstanceManager.requestFail(pid, modelIdentifier);
            throw pe;
        }
    }

    /**
     * Returns null when the event, its "_env" envelope or the uuid entry is absent.
     */
    private static String getUuid(IData evt) {
        String uuid = null;
        if (evt != null) {
            IDataCursor evtCursor = evt.getCursor();
            IData envelope = IDataUtil.getIData(evtCursor, "_env");
            evtCursor.destroy();
            if (envelope != null) {
                IDataCursor envelopeCursor = envelope.getCursor();
                uuid  = IDataUtil.getString(envelopeCursor, "uuid");
                envelopeCursor.destroy();
            }
        }
        return uuid;
    }
            
    /**
     * Polls every 200 ms with no upper bound; an interrupt is swallowed and the loop simply keeps
     * waiting while the sync variable stays locked.
     */
    private static void waitForStatusChange(String pid) {
      // wait for any changes in ProcessStatus by using a static object
      // which is the same every time for this pid
      StringBuffer syncVar = InstanceManager.getStatusSyncVar(pid);
      while (InstanceManager.isStatusSyncVarLocked(syncVar)) {
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
        }
      }
    }


    /**
     * Creates a TransitionEvent and dispatches it synchronously.
     * 
     * @param pid The process instance id
     * @param frag The current fragment
     * @param src The source stepId
     * @param tgt The target stepId
     * @param pipe The pipeline
     * @param deadPath Whether this is a dead path transition
     * @param qos QualityOfService
     * @param startTime The start time of this transition. May be null.
     */
    private static IData dispatchTransitionEvent(String pid, PRTFragmentDef frag, String src, String tgt, IData pipe,
            boolean deadPath, QualityOfService qos, Date startTime, boolean inputExec) throws ProcessException {
        ModelIdentifier modelIdentifier = frag.getModelIdentifier();
        TransitionEvent transEvent = new TransitionEvent(pid, modelIdentifier, tgt, src, pipe, deadPath, inputExec);
        // Transitions are always dispatched synchronously, on the calling thread.
        return StepDispatcher.dispatch(transEvent, frag, true, qos, startTime, inputExec);
    }


    /**
     * Start a subprocess by passing its start document to handleNativeDoc.
     * retryPid is the instance ID to reuse when a previous attempt is retried.
     */
    public static IData handleSubprocessStart(String retryPid, ModelIdentifier modelIdentifier, String fid, String dtd, IData doc, ProcessData stack, String filter, boolean debug) throws ProcessException {
        // The retry pid, create time, subprocess index and parent step iteration all come from the
        // stack, so stack must not be null here; pid is null so the instance is found through
        // correlation or created.
        return handleNativeDoc(modelIdentifier, fid, dtd, doc, stack, null, retryPid, null, filter, null, debug, stack.getCreateTime(), stack.getSubprocessIndex(), stack.getParentSubprocessStepIter(), null, true, false);
    }

    /**
     * Re-enter a subprocess in order to run return mappings or to run
     * the document-based return transition.
     */
    public static IData handleSubprocessReturn(ModelIdentifier modelIdentifier, String fid, String dtd, 
            IData doc, String pid, String wrapperID, int subprocessIndex, int subprocessStepIter, String subprocessModelId) {
        try {                                 
          // The wrapper id is trimmed and used as the step id to disambiguate the receiving step;
          // inputExec is false so a split or call-activity step is joined rather than started.
          return handleNativeDoc(modelIdentifier, fid, dtd, doc, null, pid, null, wrapperID.trim(), null, 
                  null, false, null, subprocessIndex, subprocessStepIter, subprocessModelId, false, false);
        } catch(ISRuntimeException e) {
          // Runtime exceptions propagate unchanged; any other exception is logged and turned into
          // a null result.
          throw e;
        } catch (Exception ex) {
          MessageLogger.exceptionExecutionStep( pid, wrapperID, subprocessStepIter, PRTMessageConstants.SD_ERR_DISPATCH, ex, new Object[] {pid,wrapperID});
          return null;
        }
    }


    /**
     * Handles completion, failure or cancellation of a child process.
     */
    public static void handleSubprocessDone(ModelIdentifier modelIdentifier, String pid, String fid, String wrapperId,
            String childPid, int childRetryCount, int status, IData pipeline, boolean escalateFailure) throws ProcessException {

        QualityOfService qos = Storage.getModelQoS(modelIdentifier);
        ProcessStatus parentStatus = Storage.getStatus(pid, false, qos.isVolatileTracking());
        PRTFragmentDef frag = ModelIndexer.getFragment(modelIdentifier, fid);

        // A parent that has already completed ignores the child's outcome.
        if (parentStatus.isCompleted(frag.isFailedNotEscalatedConsideredComplete()))
            return;

        BaseStep sdef = frag.getStep(wrapperId);
        // sdef may be a CallActivity or a subprocess step

        StepState ss = Storage.getStepState(pid, wrapperId, qos.isVolatileTracking());

        Integer stepIter = null;
        String sid = null;

        // The activity is marked finished before any retry or status handling, whatever the child
        // outcome.
        Storage.setActivityFinished(pid, sdef, false);

        // For split steps the iteration is the try count minus one and the step is the wrapper
        // itself; otherwise the current try count and the matching step's id are used.
        if (sdef instanceof ISplitStep) {
            stepIter = ss.getTryCount() - 1;
            sid = sdef.getStepId();
        } else {
            stepIter = ss.getTryCount();
            sid = sdef.getMatchingStep().getStepId();
        }

        boolean retryChild = evaluateRetryChildProcess(pid, sdef, childRetryCount, status, escalateFailure);

        // clean up if the child process was cancelled, the failure is escalated, or the child is retried
        if (!(sdef instanceof ISplitStep)) {
            // Pending events for the wrapper step are dropped on cancellation, escalated failure or
            // retry, but only for non-split steps.
            if (status == AuditProcess.CANCELLED || escalateFailure || retryChild)
                Storage.dequeueStepEvents(pid, wrapperId, qos.isVolatileTracking());
        }

        if (retryChild) {
            retryChildProcess(modelIdentifier, frag, sdef, pid, wrapperId, childPid, childRetryCount, ss, stepIter, qos);
        } else {
            // COMPLETED only logs the step end; FAILED handles failure; CANCELLED handles
            // cancellation; other status values do nothing.
            switch (status) {
                case AuditProcess.COMPLETED:
                    AuditStep.logStepEnd(qos, modelIdentifier, pid, wrapperId, stepIter);
                    break;
                case AuditProcess.FAILED:
                    // Pending events on the matching step are dropped on failure except for a
                    // dynamic call activity.
                    if (!(sdef instanceof CallActivity) || !((CallActivity) sdef).isDynamic()) {
                        Storage.dequeueStepEvents(pid, sid, qos.isVolatileTracking());
                    }
                    AuditStep.logStepFail(qos, modelIdentifier, pid, wrapperId, stepIter, null, true, null);
                    // A failure that is not escalated is only logged as a step failure; the parent
                    // is not advanced here.
                    if (escalateFailure)
                        handleFailedChildProcess(modelIdentifier, frag, sdef, pid, stepIter, pipeline, qos);
                    break;
                case AuditProcess.CANCELLED:
                    Storage.dequeueStepEvents(pid, sid, qos.isVolatileTracking());
                    AuditStep.logStepCanceled(qos, modelIdentifier, pid, wrapperId, stepIter, null, true);
                    handleCancelledChildProcess(frag, sdef, pid, qos);
            }
        }
    }


    /**
     * Check if we should retry a child process.
     */
    private static boolean evaluateRetryChildProcess(String pid, BaseStep sdef, int childRetryCount, int status,
            boolean escalateFailure) {
        // retry is only supported on failures that are escalated
        boolean retryChild = status == AuditProcess.FAILED && escalateFailure && sdef.getStepRetryCount() > 0
                && childRetryCount <= sdef.getStepRetryCount();

        // if the thread pool is at its threshold, the child process is not retried
        if (retryChild && ThreadUtils.threadPoolAtThreshold()) {
            // Retry is abandoned when the thread pool is at its threshold, so the failure is
            // handled as if no retry were configured.
            MessageLogger.logExecution(pid, 5, PRTMessageConstants.IS_THRESHOLD, pid, sdef.getStepId());
            retryChild = false;
        }
        return retryChild;
    }


    /**
     * Do what we need to when the child process was cancelled so that the parent process does not wait
     */
    private static void handleCancelledChildProcess(PRTFragmentDef frag, BaseStep sdef, String pid, QualityOfService qos)
            throws ProcessException {
        // Decrements the track count by one; if the instance is no longer running the dead-path
        // handling is skipped.
        boolean processRunning = InstanceManager.updateTrack(pid, -1, qos.isVolatileTracking(), frag, qos, null);
        if (!processRunning) {
            return;
        }
        // Propagates a dead path from the wrapper step so the parent does not wait for the
        // cancelled branch.
        StepDispatcherAgent.handleDeadPath(false, false, false, false, null, pid, sdef, qos, Storage.isDebug(pid, frag
                .getModelIdentifier()));
    }


    /**
     * Escalate process failure to a boundary error event or transition to our peers so that the parent process does not
     * wait
     */
    private static void handleFailedChildProcess(ModelIdentifier modelIdentifier, PRTFragmentDef frag, BaseStep sdef, String pid, Integer stepIter, IData pipeline, QualityOfService qos) throws ProcessException {
        try {
            // Exception info is added first so both the boundary-event path and the
            // error-transition path carry it.
            pipeline = ExceptionTransition.addExceptionInfoToPipe(pipeline, "StepError", sdef.getStepId(), stepIter, null);

            /* If a boundary error event is attached, use it */
            BoundaryErrorEvent boundaryEvent = BoundaryEventHandler.getBoundaryErrorEvent(sdef);
            if (boundaryEvent != null) {
                ProcessData stack = Storage.getProcessStack(pid, qos.isVolatileTracking());
                String boundaryEventPid = BoundaryEventHandler.getBoundaryPid(sdef.getStepId(), pid, boundaryEvent, stack, frag);
                pipeline = BoundaryEventHandler.getBoundaryErrorEventPipe(pid, boundaryEvent, pipeline, sdef, stepIter,
                        "StepError", null, qos);
                BaseStep containedStepDef = sdef.getContainerId() != null ? sdef : null;
                BoundaryEventHandler.handleTransitions(frag, boundaryEventPid, containedStepDef, boundaryEvent,
                        pipeline, qos, stack.isDebug());
                // A boundary error event takes precedence; no peer error transition is taken when
                // one is attached.
                return;
            }

            /* Boundary error is missing, so either take a peer error transition or just fail the process */
            PRTTransitionOutputDef errorOut = sdef.getErrorTransitionPrioritized();
            ProcessData stack = Storage.getProcessStack(pid, qos.isVolatileTracking());

            // Without an error transition, or when the parent step type is 3, the whole instance
            // is failed with the pipeline.
            if (errorOut == null || stack.getParentStepType() == 3) {
                InstanceManager.requestFail(pid, modelIdentifier, true, pipeline);
                return;
            }

            /* Peer error transition is present - go for it */
            try {
                IData pipe = pipeline;
                // For a transition of type 1 the pipeline is rebuilt from the container's start
                // step instead of using the child's output, then exception info is added again.
                if (errorOut.type == 1) {
                    BaseStep stepDef = sdef.getContainerStartStep();
                    String pipeSid = stepDef.getStepId();
                    StepState stepState = Storage.getStepState(pid, pipeSid, qos.isVolatileTracking());
                    pipe = StepDispatcherContext.getPipe(pid, pipeSid, qos, stepState, frag);
                    pipe = ExceptionTransition.addExceptionInfoToPipe(pipe, "StepError", sdef.getStepId(), stepIter,
                            null);
                }

                boolean isDebug = Storage.isDebug(pid, modelIdentifier);
                EventPublish.sendTx(pid, modelIdentifier, frag, sdef.getStepId(), frag.fragmentId, errorOut.targetStepId,
                        errorOut.destination, pipe, qos.isVolatileTransitions(), true, stepIter);
                // After sending the error transition, the remaining outputs of the step are marked
                // as dead paths.
                StepDispatcherAgent.handleDeadPath(true, false, false, false, null, pid, sdef, qos, isDebug);
                return;
            } catch (ProcessException ex) {
                // A failure while sending the error transition is logged and fails the instance,
                // as when there is no error transition, so the parent does not wait.
                JL.logGeneral(8, PRTMessageConstants.PRT_MESSAGE, new Object[] { FwException.stack(ex) });
                InstanceManager.requestFail(pid, modelIdentifier, true, pipeline);
            }
        } catch (ISRuntimeException e) {
            throw e;
        } catch (ProcessException pex) {
            throw pex;
        } catch (Exception ex) {
            // Any other checked exception is wrapped so callers only see ProcessException or
            // ISRuntimeException.
            throw new ProcessException(ex, PRTExceptionConstants.NO_MSG);
        }
    }


    /**
     * Re-run the child process.
     */
    private static void retryChildProcess(ModelIdentifier modelIdentifier, PRTFragmentDef frag, BaseStep sdef, String pid, String wrapperId, String childPid, int childRetryCount, StepState ss, Integer stepIter, QualityOfService qos) throws ProcessException {
        MessageLogger.exceptionExecutionStep(pid, sdef.getStepId(), stepIter, PRTMessageConstants.IS_SVC_RETRY, new ProcessException(
                PRTExceptionConstants.EXC_SD_CHILD_FAIL, ArrayUtils.ary(childPid)),
                new Object[] { pid, sdef.getStepId(), String.valueOf(childRetryCount), String.valueOf(sdef.getStepRetryCount()),
                        String.valueOf(sdef.getStepRetryInterval()) });

        try {
            // Blocks the calling thread for the configured retry interval before relaunching; an
            // interrupt aborts the retry with an exception.
            Thread.sleep(sdef.getStepRetryInterval());
        } catch (InterruptedException e1) {
            throw new ProcessException(e1, PRTExceptionConstants.EXC_TO_SLEEPFAIL, e1.getLocalizedMessage());
        }

        String processID = AuditLogging.getProcessID(childPid);
        // The retried child gets a new id built from the original process id and the incremented
        // retry count.
        childRetryCount++;
        String retryChildPid = AuditLogging.combineIds(processID, childRetryCount);
        ProcessData stack = Storage.getProcessStack(pid, qos.isVolatileTracking());

        if (sdef instanceof CallActivity) {
            retryChildProcessCA(modelIdentifier, frag, sdef, pid, retryChildPid, wrapperId, stepIter, childRetryCount,
                    ss, qos, stack);
        } else {
            retryChildProcessRSP(modelIdentifier, frag, sdef, pid, retryChildPid, wrapperId, stepIter, childRetryCount,
                    ss, qos, stack);
        }
    }


    /**
     * Re-run the Call Activity child process
     */
    private static void retryChildProcessCA(ModelIdentifier modelIdentifier, PRTFragmentDef frag, BaseStep sdef,
            String pid, String retryChildPid, String wrapperId, Integer stepIter, int childRetryCount, StepState ss,
            QualityOfService qos, ProcessData stack) throws ProcessException {
        CallActivity callActivity = (CallActivity) sdef;
        // The try count is decremented so re-invoking the input mapping does not count as a new
        // step attempt.
        ss.setTryCount(ss.getTryCount() - 1);
        IData svcPipe = StepDispatcherContext.getPipe(pid, sdef.getStepId(), qos, ss, frag);
        StepDispatcherAgent.prepareInputPipe(svcPipe, sdef);
        IData startPipe = StepDispatcherAgent.invokeStep(pid, sdef.getStepId(), stepIter,
                callActivity.getInputMappingService(), svcPipe, null, sdef);
        StepDispatcherAgent.launchSubprocessesForCallActivity(callActivity.getModelId(), retryChildPid, childRetryCount,
                wrapperId, stepIter, ss.getLoopCounter(), true, -1, pid, stack, frag, modelIdentifier, qos, startPipe);
    }


    /**
     * Re-run the child process started by the matching sending step
     */
    private static void retryChildProcessRSP(ModelIdentifier modelIdentifier, PRTFragmentDef frag, BaseStep sdef,
            String pid, String retryChildPid, String wrapperId, Integer stepIter, int childRetryCount, StepState ss,
            QualityOfService qos, ProcessData stack) throws ProcessException {
        // Invoke the sending step
        PRTStepOutputDef[] outs;
        String matchingStepId = sdef.getMatchingStep().getStepId();
        StepState matchingStepState = Storage.getStepState(pid, matchingStepId, qos.isVolatileTracking());
        // The sending step's try count is decremented before it is re-invoked, so the rerun keeps
        // the same iteration.
        matchingStepState.setTryCount(matchingStepState.getTryCount() - 1);

        IData svcPipe = StepDispatcherContext.getPipe(pid, matchingStepId, qos, matchingStepState, frag);
        StepDispatcherAgent.prepareInputPipe(svcPipe, sdef.getMatchingStep());
        IData startPipe = StepDispatcherAgent.invokeStep(pid, matchingStepId, matchingStepState.getTryCount(), sdef
                .getMatchingStep().getServiceName(), svcPipe, null, sdef.getMatchingStep());

        outs = sdef.getMatchingStep().getOutputs();
        // Every output of the matching step is replayed: transitions are queued and
        // subprocess-invoking published-doc outputs relaunch the child under the retry pid.
        for (int i = 0; i < outs.length; i++) {
            try {
                if (outs[i] != null) {
                    if (outs[i] instanceof PRTTransitionOutputDef) {
                        PRTTransitionOutputDef trans = (PRTTransitionOutputDef) outs[i];
                        TransitionEvent transEvent = new TransitionEvent(pid, modelIdentifier, trans.targetStepId,
                                matchingStepId, startPipe, false, true);
                        Storage.enqueueStepEvent(transEvent, qos.optimizeVolatileTracking(sdef));
                    } else if (outs[i] instanceof PRTPublishedDocOutputDef) {
                        PRTPublishedDocOutputDef pubDocOutDef = (PRTPublishedDocOutputDef) outs[i];
                        IDataCursor pipeCursor = startPipe.getCursor();
                        IData doc = IDataUtil.getIData(pipeCursor, pubDocOutDef.docName);
                        // A missing output document stops the retry; the exception is logged with
                        // the output index and count and rethrown.
                        if (doc == null) {
                            throw new ProcessException(PRTExceptionConstants.EXC_SDA_NODOCDATA, ArrayUtils
                                    .ary(pubDocOutDef.docName));
                        }
                        if (pubDocOutDef.isSubprocessInvoke) {
                            StepDispatcherAgent.launchSubprocess(pubDocOutDef.subprocessModelID, retryChildPid,
                                    childRetryCount, pubDocOutDef.docType, doc, ((SubprocessStepDef) sdef
                                            .getMatchingStep()).returnDocs, true, -1, wrapperId, stepIter, ss
                                            .getLoopCounter(), pid, stack, frag, modelIdentifier, qos);
                        }
                    }
                }
            } catch (ProcessException pex) {
                MessageLogger.exceptionExecutionStep(pid, matchingStepId, stepIter,
                        PRTMessageConstants.SDA_ERR_OUT, pex, new Object[] {pid, matchingStepId,
                                Integer.valueOf(i).toString(), Integer.valueOf(outs.length).toString()});
                throw pex;
            }
        }
    }

    /**
     * This method handles native documents. If pid is null, then find the pid
     * through correlation. This also handles the case where several steps
     * accept the same doctype, and the return from sub-processes.
     * 
     * @param inputModelIdentifier
     * The process model identifier
     * @param fid
     * The fragment ID
     * @param dtd
     * The document type
     * @param doc
     * The document contents
     * @param stack
     * The process stack
     * @param pid
     * The pid which is already assigned (may be null if the instance
     * needs to be correlated).
     * @param retryPid
     * In the case of a retried subprocess, this is the process ID of the
     * subprocess that was tried once already.
     * @param sid
     * The step ID, supplied to disambiguate which step handles the document
     * @param filter
     * A JMS filter
     * @param operation
     * The web service operation, or null
     * @param debug
     * @param startTime
     * The start time of this transition. May be null.
     * @param subprocessIndex
     * @param subprocessStepIter
     * @param subprocessModelId
     * @param inputExec
     * @param isSignal
     * Whether the document is wrapped in a signal
     * @return data
     * 
     * @throws ProcessException
     */
    public static IData handleNativeDoc(ModelIdentifier inputModelIdentifier, String fid, String dtd, IData doc, ProcessData stack, String pid, String retryPid, String sid, String filter, String operation, boolean debug, Date startTime, int subprocessIndex, int subprocessStepIter, String subprocessModelId, boolean inputExec, boolean isSignal) throws ProcessException, ISRuntimeException {
        /* Start: Temp fields. */
        Date stepStartTime = startTime;
        ModelIdentifier modelIdentifier = inputModelIdentifier;

        QualityOfService qos = Storage.getModelQoS(modelIdentifier);
        boolean volatileTracking = qos.isVolatileTracking();
        boolean newInstance = false;
        CrossRef.Result corrResult = null;
        /* End: Temp fields. */

        IData wrappedDoc = doc;
        // The wrapped form is kept because step selection uses it for filter evaluation; the
        // unwrapped pipe is what gets delivered.
        doc = JMSUtils.getPipe(doc);
        // Call/Wait support for JMS; the Call/Wait caller is put back into the retry pipe,
        // so we need to pull out the actual message body data.
        if (debug && stack != null && stack.getParentStepType() == 1){
            IData tempDoc = JMSUtils.getJMSBodyData(doc);
            if (tempDoc != null){
                doc = tempDoc;
            }
        }

        // Call/Wait support for JMS; the Call/Wait caller is put back into the retry pipe,
        // so we need to pull out the actual message body data.
        if (debug && stack != null && stack.getParentStepType() == 1) {
            IData tempDoc = JMSUtils.getJMSBodyData(doc);
            if (tempDoc != null) {
                doc = tempDoc;
            }
        }

        // Signal documents carry the payload under "DocData"; a signal missing it leaves doc null.
        if (isSignal){
            IDataCursor docCur = doc.getCursor();
            doc = IDataUtil.getIData(docCur,"DocData");
            docCur.destroy();
        }

        JL.logGeneral(5, PRTMessageConstants.SD_PUBLISH, new Object[] {dtd, fid});

        PRTFragmentDef frag = ModelIndexer.getFragment(modelIdentifier, fid);
        List<BaseStep> stepList = null;

        String ppid = (stack==null)?null:stack.getParentInstance();

        // Get the step or steps that should handle this doctype as part of running
        // a process.
        if (ppid != null && stack.getParentStepType() == 1) {
            String startStep = ModelIndexer.getStartNoneEvent(modelIdentifier);
            if (startStep != null) {
                stepList = new ArrayList<BaseStep>();
                stepList.add(frag.getStep(startStep));
            }
        } else {
            stepList = getStepDefsForDoc(modelIdentifier, fid, dtd, wrappedDoc, sid, filter, operation, frag);
        }

        // An empty step list means no step handles this document; it is ignored with a null
        // result. If the start-none lookup above found nothing, stepList stays null here and the
        // document is ignored the same way.
        if (stepList == null || stepList.isEmpty())
            return null;

        BaseStep sdef = stepList.get(0);

        // The first matching step drives correlation, instance creation and the synchronous
        // dispatch; any others are only notified.
        boolean verifyDocType = inputExec && !sdef.getPublishedDocInputs().isEmpty();
        PRTPublishedDocInputDef pub = sdef.getPublishedDocInputDef(dtd);

        // A message catch step gets a synthetic input definition built from its own doc name and
        // filter, overriding any looked-up one.
        if (sdef instanceof IMessageCatch) {
            pub = new PRTPublishedDocInputDef();
            pub.docName = ((IMessageCatch) sdef).getDocName();
            pub.docType = dtd;
            pub.filter = ((IMessageCatch) sdef).getFilter();
        }

        // When inputs are checked and the step declares published-doc inputs but none matches this
        // type, the document is ignored.
        if (verifyDocType && pub == null) {
            JL.logGeneral(5, PRTMessageConstants.SD_NOINPUT1, new Object[] {dtd});
            return null;
        }
        if (verifyDocType && pub.docName != null)
            JL.logGeneral(5, PRTMessageConstants.SD_INPUTMATCH, new Object[] {dtd});

        boolean skipReceiveStep = sdef.isSkip();

        try {
            boolean forceStart = false;

            // If there is no pid, then use the correlation properties to find the process.
            if (pid == null) {
                // Correlation either finds an existing instance, yields a new pid for a start
                // step, or returns null when the document is not handled.
                corrResult = checkCorrelation(retryPid, modelIdentifier, doc, volatileTracking, sdef, pub);
                if (corrResult == null)
                    return null;
                pid = corrResult.pid;
                forceStart = corrResult.isnewpid;
                // The instance runs a different model version, so QoS, fragment, steps and input
                // definition are all re-read against the stored version.
                if(corrResult.versionChanged) {
                    modelIdentifier = Storage.getModelId(pid);

                    qos = Storage.getModelQoS(modelIdentifier);
                    volatileTracking = qos.isVolatileTracking();
                    frag = ModelIndexer.getFragment(modelIdentifier, fid);
                    stepList = getStepDefsForDoc(modelIdentifier, fid, dtd, wrappedDoc, sid, filter, operation, frag);
                    if (stepList.isEmpty())
                        return null;
                    sdef = stepList.get(0);
                    pub = sdef.getPublishedDocInputDef(dtd);

                    // After a version change a missing input definition is tolerated only for a
                    // dynamic join step.
                    if (pub == null && !sdef.isDynamicJoin()) {
                        JL.logGeneral(5, PRTMessageConstants.SD_NOINPUT1, new Object[] {dtd});
                        return null;
                    }

                    skipReceiveStep = sdef.isSkip();
                }
                // An existing instance whose receive step is skipped gets its track count
                // increased by one here, since the step never runs to do so.
                if (skipReceiveStep && !forceStart && pid != null) {
                    InstanceManager.updateTrack(pid, 1, volatileTracking, frag, qos, null);
                }
            }

            // Track the step in the Process Instance manager.
            int trackCt = 0;

            // Handle Case when invokesSubprocess for return to calling process.
            // The process instance ids of the calling process and the subprocess are both known
            if(sdef instanceof CallActivity && !inputExec) {
              /* Now always use the track counter if we're getting here from a callback, however it's done (either
               * directly or through a trigger more or less identical to a CA deployed service) */
              trackCt = 1;
            }

            // For an existing instance, take its debug flag; otherwise start a new instance.
            if (pid != null && !forceStart) {
                // An existing instance keeps its stored debug flag, overriding the caller's.
                debug = Storage.isDebug(pid, modelIdentifier);
            } else {
                // Create a pid if necessary
                Date createStart = null;
                if (PerformanceCollector.isPerfCollectionEnabled())
                    createStart = new Date(); //Save the starting time for process creation

                // A retried subprocess reuses the previous attempt's id when correlation gave
                // none.
                if (pid == null && retryPid != null)
                    pid = retryPid;
                if (debug) {
                    if (stack == null)
                        stack = new ProcessData();
                    stack.setIsDebug(true);
                }

                // requestStart may replace the pid, so the returned value is the one used from
                // here on.
                pid = InstanceManager.requestStart(frag, sdef, stack, pid, qos);
                newInstance = true;
                trackCt = 1; // Instance was just created.
                Date createEnd = null;
                if (PerformanceCollector.isPerfCollectionEnabled() && startTime != null && createStart != null) {
                    createEnd = new Date();
                    PerformanceCollector.addInstanceStartTime(pid, modelIdentifier, startTime);
                    // Shift the step start time by the time spent creating the instance
                    stepStartTime = new Date((startTime.getTime()+(createEnd.getTime()-createStart.getTime())));
                }
                if (debug) {
                    DebugController controller = DebugController.getInstance();
                    controller.startDebugProcess(pid, modelIdentifier.getModelId(), ppid);
                }
            }

            // Runs for every dispatched document but acts only when the input is an e-form
            // definition.
            handleCSPProcess(doc, pid, pub);

            String parentPid = null;
            String parentStepId = null;
            if (stack != null) {
                parentPid = stack.getParentInstance();
                parentStepId = stack.getParentStep();
            }
            // Send notifications to other listeners if needed. Other
            // listeners are any listeners other than the first.
            if (stepList.size() > 1) {
                Iterator<BaseStep> iter = stepList.iterator();
                // The first step is dispatched last and synchronously; the rest are dispatched
                // asynchronously here.
                iter.next(); // Skip processing first step
                while (iter.hasNext()) {
                    BaseStep stepDef = iter.next();
                    /* Never increment the track count for a StartMessageEvent here */
                    int evtTrackCount = trackCt;
                    // A start message event among the extra listeners never adds a track.
                    if (stepDef instanceof StartMessageEvent) {
                        evtTrackCount = 0;
                    }
                    
                    dispatchPublishedDocEvent(dtd, doc, pid, stepDef, pub, evtTrackCount, qos, subprocessIndex,
                            subprocessStepIter, subprocessModelId, stepStartTime, skipReceiveStep, inputExec, false);

                    if (debug) { // indicate that this is a new track
                        DebugController controller = DebugController.getInstance();
                        controller.addStepInNewTrack(pid, modelIdentifier.getModelId(), stepDef.getStepId(), parentPid,
                                parentStepId, parentPid, parentStepId);
                    }
                }
            }
            if (debug && !(sdef instanceof BoundaryEvent)) {
              DebugController controller = DebugController.getInstance();
              if (parentStepId != null) { // indicate step is in current track
                controller.addStepInCurrentTrack(pid, subprocessModelId, sdef.getStepId(), parentPid, parentStepId, parentPid, parentStepId);
              } else { // indicate that this is a new track
                controller.addStepInNewTrack(pid, modelIdentifier.getModelId(), sdef.getStepId());
              }
            }

            // Only the first step runs synchronously, and its result is what the caller receives.
            IData data = dispatchPublishedDocEvent(dtd, doc, pid, sdef, pub, trackCt, qos, subprocessIndex,
                    subprocessStepIter, subprocessModelId, stepStartTime, skipReceiveStep, inputExec, true);
            // In debug the returned data always carries the instance id, creating an empty result
            // if needed.
            if (debug) {
                if (data == null) {
                    data = IDataFactory.create();
                }
                ValuesEmulator.put(data, "ProcessInstanceID", pid);
            }
            
            if (PerformanceCollector.isPerfCollectionEnabled() && startTime != null) {
                // Store the CPU time used for handling the document
                PerformanceCollector.addInstanceCPUTime(pid, modelIdentifier, startTime, new Date());
            }   
            
            return data;
        } catch (ISRuntimeException e) {
            // Only an instance created by this call is failed on a runtime exception; an existing
            // one is left as is.
            if (newInstance && pid != null) {
                InstanceManager.requestFail(pid, modelIdentifier);
            }
            throw e;
        } catch (ProcessException pe) {
            // Web service callers get an error reply before the instance is failed and the
            // exception rethrown.
            handleOperationErrorReply(doc, operation);
            handleFailRunningInstance(modelIdentifier, pid, volatileTracking, corrResult);
            throw pe;
        }
    }


    /**
     * When the process was started for a web service operation and an exception occurs,
     * respond with an error message.
     */
    private static void handleOperationErrorReply(IData doc, String operation) throws ProcessException {
        // Without an operation no reply is sent.
        if (operation != null) {
            IData webserviceReply = IDataFactory.create();
            IDataCursor webserviceReplyCursor = webserviceReply.getCursor();
            IDataUtil.put(webserviceReplyCursor, "ErrorMessage", "WebService failed");
            webserviceReplyCursor.destroy();
            EventPublish.reply(doc, webserviceReply, "wm.prt.webservices:WebserviceReply");
        }
    }


    /**
     * Forwards a signal or message event to the transition handling of the given step.
     */
    public static void handleSubprocessEvent(String pid, ModelIdentifier modelIdentifier, String fid, String sid, Object event)
            throws ProcessException {

        PRTFragmentDef frag = ModelIndexer.getFragment(modelIdentifier, fid);
        BaseStep sdef = frag.getStep(sid);
        QualityOfService qos = Storage.getModelQoS(modelIdentifier);
        boolean volatileTracking = qos.isVolatileTracking();
        ProcessData stack = Storage.getProcessStack(pid, volatileTracking);

        // A signal or message event is forwarded to its transition handler; any other event type
        // is ignored.
        if (event instanceof SignalEvent) {
            SignalEvent signalEvent = (SignalEvent) event;
            String connectionAlias = null;
            if (event instanceof IMessageThrow) {
                connectionAlias = ((IMessageThrow) event).getJmsConnectionAlias();
            }

            StepDispatcherAgent.handleSignalTransition(sdef, pid, signalEvent.getDocName(), signalEvent.getDocType(),
                    signalEvent.isUsesJMS(), connectionAlias, signalEvent.getJmsDestination(), signalEvent.getDoc(),
                    stack, qos);
        } else if (event instanceof MessageEvent) {
            MessageEvent messageEvent = (MessageEvent) event;
            String connectionAlias = null;
            if (event instanceof IMessageThrow) {
                connectionAlias = ((IMessageThrow) event).getJmsConnectionAlias();
            }

            StepDispatcherAgent.handleMessageTransition(sdef, pid, messageEvent.getDocName(), messageEvent.getDocType(),
                    messageEvent.isUsesJMS(), connectionAlias, messageEvent.getJmsDestination(), messageEvent.getDoc(),
                    stack, qos);
        }

    }
    
    
    /**
     * Records the pid in the CSP metadata of an e-form document and updates the repository on a
     * separate thread; all failures are ignored so the process carries on.
     */
    private static void handleCSPProcess(IData doc, final String pid, PRTPublishedDocInputDef pub) {
        
        CRManager eFormCRManager = null;
        final String processID = pid;
        List<String> processIDList = null;
        IDataCursor cursor = null;
        
        if (pub instanceof PRTEFormInputDef) {
            try {
                PRTEFormInputDef eFormDef = (PRTEFormInputDef) pub;
                
                String eFormName = eFormDef.friendlyName;
                String cspName="";
                
                // Get the appropriate Content Repository where the CSP will be updated with the process ID
                Map<String, CRManager> repoIndex = ListenerManager.getRepoIndex();
                if (repoIndex != null) {
                    eFormCRManager = repoIndex.get(eFormName);
                    
                    // When no manager is registered under the full name, the part before the first
                    // ";" is tried as the CSP name.
                    if (eFormCRManager == null && eFormName.contains(";")) { 
                        int index = eFormName.indexOf(';');
                        cspName = eFormName.substring(0, index);
                        eFormCRManager = repoIndex.get(cspName);
                        if(eFormCRManager instanceof CSPContentManager) {
                            // Extract process ID and CSP node ID from document
                            cursor = doc.getCursor();
                            // Only the first entry of the document is treated as the root node
                            // holding "cspMetadata".
                            if(cursor.next()){
                                IData rootNode = (IData)cursor.getValue();
                                cursor.destroy();
                                
                                cursor = rootNode.getCursor();
                                IData cspMetadata;
                                if((cspMetadata = IDataUtil.getIData(cursor, "cspMetadata")) != null){
                                    
                                    cursor.destroy();
                                    cursor = cspMetadata.getCursor();
                                    if(cursor.first("Process_IDs")){
                                        Object value = cursor.getValue();
                                        cursor.setValue(pid);
                                        
                                        if ( value == null ) {
                                            processIDList = new ArrayList<String>();
                                            processIDList.add(pid);
                                        } else if (value instanceof List) {
                                            ((List)value).add(pid);
                                            cursor.setValue(value);
                                        }
                                        if(cursor.first("contentID")){
                                            String modifiedContentID = (String) cursor.getValue();
                                            // contentID is expected as space-separated fields:
                                            // content id, node id, and, with four fields, an
                                            // update process id in the fourth; any other count
                                            // leaves it unchanged.
                                            String[] split = modifiedContentID.split(" ");
                                            if(split != null){
                                                if(split.length == 3 || split.length == 4){
                                                    final String contentID = split[0];
                                                    //set contentID back to original contentID
                                                    cursor.setValue(contentID);
                                                    final String nodeID = split[1];
                                                    final String updateProcessID;
                                                    if(split.length == 4){
                                                        updateProcessID = split[3];
                                                    }else
                                                    {
                                                        updateProcessID = null;
                                                    }

                                                    final EContentRepository repo = (EContentRepository)eFormCRManager.getRepo();
                                                        
                                                    Thread thread = new Thread(new Runnable() {
                                                        public void run() {
                                                            try{
                                                                // The repository is updated when the content id has
                                                                // no "#", or when it has one but the update process
                                                                // id is absent or empty.
                                                                if (!contentID.contains("#")) {
                                                                    repo.updateContentPID(contentID,processID,nodeID);
                                                                }else if (updateProcessID == null || (updateProcessID != null && updateProcessID.length() == 0)) {
                                                                    repo.updateContentPID(contentID,processID,nodeID);
                                                                }
                                                            }catch(Exception e){
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                    thread.start();
                                                }
                                                
                                            }
                                            
                                        }
                                        cursor.destroy();
                                    }
                                }

                            }
                            
                            
                        }
                    }
                }
            } catch (Exception e) {
                // do nothing follow normal process
            }
            
        }
    }


    /**
     * Skips the receive step: the document pipeline is forwarded directly to the
     * step's single transition, or otherwise sent to all of the step's outputs.
     */
    private static IData skipReceiveStep(ModelIdentifier modelIdentifier, String pid, PRTFragmentDef frag, BaseStep sdef, PublishedDocEvent pubDocEvt, Date startTime, QualityOfService qos) throws ProcessException {
        IData retData = null;

        StepPipeline pipe = new StepPipeline();
        pipe.merge(pubDocEvt);

        // A single output is assumed to be a transition and the pipeline goes straight to
        // handleTransition; any other count sends all outputs through the agent.
        if (sdef.getOutputs().length == 1) {
            PRTTransitionOutputDef nextStep = (PRTTransitionOutputDef) sdef.getOutputs()[0];
            IData evt = IDataFactory.create();
            IDataCursor evtCursor = evt.getCursor();
            IDataUtil.put(evtCursor, "ProcessInstanceID", pid);
            IDataUtil.put(evtCursor, "ProcessModelID", modelIdentifier.getModelId());
            IDataUtil.put(evtCursor, "ProcessModelVersion", modelIdentifier.getModelVersion());
            IDataUtil.put(evtCursor, "SourceStepID", sdef.getStepId());
            IDataUtil.put(evtCursor, "TargetStepID", nextStep.targetStepId);
            IDataUtil.put(evtCursor, "SourceServerID", nextStep.targetServerId);
            if (pipe.getPipe() != null) {
                IData sendPipe = null;
                try {
                    sendPipe = StepPipeline.getPipeline(nextStep, pipe.getPipe());
                    IDataUtil.put(evtCursor, "Pipeline", IDataCodingUtil.binEncode(sendPipe));
                } catch (Exception e) {
                    MessageLogger.exceptionExecutionStep(pid, sdef.getStepId(), null, PRTMessageConstants.EP_PIPEERR0, e, new Object[] {pid,sdef.getStepId(), nextStep.targetStepId});
                    evtCursor.destroy();
                    return IDataFactory.create();
                }

            }
            evtCursor.destroy();
            retData = handleTransition(evt, startTime);
        } else {
            retData = pipe.getPipe();
            StepDispatcherAgent sda = new StepDispatcherAgent(pid, frag, sdef, sdef.getStepId(), true, retData, qos);
            sda.sendOutputEvents(retData);
        }
        // Callers always receive a non-null result.
        if (retData == null) {
            retData = IDataFactory.create();
        }
        return retData;
    }


    /**
     * When an exception is thrown while pid is running, then fail the instance.
     */
    private static void handleFailRunningInstance(ModelIdentifier modelIdentifier, String pid, boolean volatileTracking, CrossRef.Result corrResult)
            throws ProcessException {

        // Only instances found by an explicit pid are failed here; a correlation result means no
        // failure is requested.
        if (pid != null && corrResult == null) {
            ProcessStatus procStatus = Storage.getStatus(pid, false, volatileTracking);
            PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
            // With no fragment for the model the instance is treated as running; status 2 is also
            // failed.
            if (procStatus.isRunning(frag != null ? frag.isFailedNotEscalatedConsideredRunning() : true) || procStatus.getStatus() == 2) {
                InstanceManager.requestFail(pid, modelIdentifier);
            }
        }
    }


    /**
     * Builds a PublishedDocEvent for the step and dispatches it, or skips the receive
     * step when requested.
     */
    private static IData dispatchPublishedDocEvent(String dtd, IData doc, String pid, BaseStep sdef, PRTPublishedDocInputDef pub, int trackCt, QualityOfService qos, int subprocessIndex, int subprocessStepIter, String subprocessModelId, Date stepStartTime, boolean skipReceiveStep, boolean inputExec, boolean synchRun) throws ProcessException {
        ModelIdentifier modelIdentifier = sdef.getFrag().getModelIdentifier();

        // A boundary event is dropped unless the step it is attached to is running; the "_Start"
        // id is tried when the plain id is not a step.
        if (sdef instanceof BoundaryEvent) {
            boolean dispatchBoundaryEvent = false;
            BoundaryEvent boundaryEvent = (BoundaryEvent) sdef;
            String attachedToStepId = boundaryEvent.getAttachedToStepId();
            BaseStep attachedToStep = boundaryEvent.getFrag().getStep(attachedToStepId);
            if(attachedToStep == null) {
              attachedToStep = boundaryEvent.getFrag().getStep(attachedToStepId + "_Start");
            }
            if (Storage.isActivityRunning(pid, attachedToStep)) {
                dispatchBoundaryEvent = true;
            } else {
                MessageLogger.logExecution(modelIdentifier, pid, 5,
                        PRTMessageConstants.SD_ACTIVITY_NOT_RUNNING, pid, attachedToStepId, boundaryEvent.getStepId());
            }
            if (!dispatchBoundaryEvent)
                return null;
        }

        // Any cached "ProcessData" is removed so a start-none event does not reuse stale process
        // data.
        if (sdef instanceof StartNoneEvent && doc != null) { // Just in case there's precached ProcData
          IDataCursor docCur = doc.getCursor();
          IDataUtil.remove(docCur,"ProcessData");
          docCur.destroy();
        }

        // Dispatch the event to start or resume the step
        PublishedDocEvent evt = new PublishedDocEvent();
        evt.setInstanceId(pid);
        evt.setModelId(modelIdentifier.getModelId());
        evt.setModelVersion(modelIdentifier.getModelVersion());
        evt.setTargetStepId(sdef.getStepId());
        evt.setDocType(dtd);
        evt.setSubprocessIndex(subprocessIndex);
        evt.setSubprocessStepIter(subprocessStepIter);
        evt.setSubprocessModelId(subprocessModelId);
        evt.setContent(doc);
        // Doc names are set for all steps except start-none events and split steps being joined.
        if ((!(sdef instanceof ISplitStep) || (sdef instanceof ISplitStep && inputExec)) &&
           !(sdef instanceof StartNoneEvent)) {
            if (pub == null) { // No published doc definition: derive the name from the doc type
                int colonIndex = dtd.indexOf(':');
                // Without an input definition the name is the part after the first ":"; for
                // "ns.a:Order" it is "Order".
                if (colonIndex > -1) {
                    evt.setDocName(dtd.substring(colonIndex + 1));
                } else {
                    evt.setDocName(dtd);
                }
            } else {
                evt.setDocName(pub.docName);
            }
        }
        if (sdef instanceof CallActivity && ((CallActivity)sdef).isDynamic()) {
          // On a dynamic call-activity return the name is the last "/" segment of the subprocess
          // model id, e.g. "a/b/Model" gives "Model".
          if(!inputExec) { // Just send back dynamic CA modelId
            int pos = subprocessModelId.lastIndexOf('/');
            if(pos > -1) {
              evt.setDocName(subprocessModelId.substring(pos+1));
            } else {
              evt.setDocName(subprocessModelId);
            }
          }
        }
        evt.setTrackCount(trackCt);

        if (skipReceiveStep) {
            return skipReceiveStep(modelIdentifier, pid, sdef.getFrag(), sdef, evt, stepStartTime, qos);
        }
        //we are receiving a new published document to execute a step, so we dispatch it
        return StepDispatcher.dispatch(evt, sdef.getFrag(), synchRun, qos, stepStartTime, inputExec);
    }


    /**
     * Get the step(s) (if any) in the process corresponding to this published document based on the fragment ID
     * and the document type.
     * 
     * @param modelIdentifier
     * The process model identifier
     * @param fid
     * The fragment ID to search
     * @param dtd
     * The doc type
     * @param doc
     * The doc, containing JMS headers, for using an XPATH filter
     * @param sid
     * The way to disambiguate
     * @param filter
     * A JMS filter or null
     * @return The step definitions found
     */
    private static List<BaseStep> getStepDefsForDoc(ModelIdentifier modelIdentifier, String fid, String dtd, IData doc, String sid, String filter, String operation, PRTFragmentDef frag) {
        List<BaseStep> returnList = new ArrayList<BaseStep>();
        List steps = new ArrayList();
        // A given step id bypasses the indexer and is used alone; otherwise the operation, when
        // present, replaces the filter in the lookup.
        if (sid == null) {
            if (operation == null)
                steps = ModelIndexer.getStepsForDoc(modelIdentifier, fid, dtd, filter, doc);
            else
                steps = ModelIndexer.getStepsForDoc(modelIdentifier, fid, dtd, operation, doc);
        } else {
            steps.add(sid);
        }
        Iterator iter = steps.iterator();
        while (iter.hasNext()) {
            String stepId = (String) iter.next();
            BaseStep sdef = (stepId != null && frag != null) ? frag.getStep(stepId) : null;
            // Step ids without a definition in the fragment are logged and skipped.
            if (sdef == null) {
                JL.logGeneral(5, PRTMessageConstants.SD_NOSTEP1, new Object[] {modelIdentifier.getModelId(), fid, dtd});
                continue;
            }
            JL.logGeneral(5, PRTMessageConstants.SD_STEPMATCH, new Object[] {modelIdentifier.getModelId(), fid, dtd, stepId});
            returnList.add(sdef);
        }
        return returnList;
    }


    /**
     * Get the process instance id by correlating the content of the document with the
     * correlation properties of the step.
     * 
     * @return The correlation result, or null if the document is not handled
     * @throws ProcessException
     * @throws ISRuntimeException
     */
    private static CrossRef.Result checkCorrelation(String retryPid, ModelIdentifier modelIdentifier, IData doc, boolean volatileTracking, BaseStep sdef, PRTPublishedDocInputDef pub) throws ProcessException, ISRuntimeException {

        CrossRef.Result result;
        String docName = null;
        String docType = null;

        if (pub != null) {
            docName = pub.docName;
            docType = pub.docType;
        }
        // A retry pid makes correlation replace the existing entry rather than add one.
        boolean replace = (retryPid != null);
        result = CrossRef.correlate(retryPid, sdef, docName, docType, doc, replace, volatileTracking);

        // A step that is not a start step and has no correlation properties does not handle the document
        if (! sdef.getIsStart() && result.noCorrelationProperties) {
            return null;
        }

        // If you could not find a process to attach the notification to and
        // this is not by design, then report an error
        if (result.pid != null) { // If new pid, then no need to verify record in db
            if (!result.isnewpid && ! validateExistingPid(volatileTracking, sdef, result, modelIdentifier) ) {
                return null;
            }
        } else { // pid is null and not a start event - must match
            // A non-start step with no matching instance is an error; a start step with no pid
            // falls through with a null pid.
            if (! sdef.getIsStart()) {
                // Could not find correlation.
                ProcessException pe = new ProcessException(PRTExceptionConstants.EXC_SD_CORR_FAIL,
                        modelIdentifier.getModelId(), modelIdentifier.getModelVersion(), sdef.getStepId());
                throw new ISRuntimeException(pe);
            }
        }
        return result;
    }

    /**
     * Be sure that the process instance to be reused is actually running.
     *
     * @throws ProcessException
     */
    private static boolean validateExistingPid(boolean volatileTracking, BaseStep sdef, CrossRef.Result result, ModelIdentifier modelIdentifier)
            throws ProcessException {
        // Check the retry limit and that the stored model matches the model of the step

        ProcessStatus procStatus = Storage.getStatus(result.pid, false, volatileTracking);
        int stepIter = Storage.getStepStateTryCount(result.pid, sdef.getStepId(), volatileTracking);
        PRTTransitionOutputDef retry = sdef.getRetryTransition();
        // The retry limit applies only to running instances with a positive maximum and no retry
        // transition; example max 3 rejects from try count 4.
        if (sdef.getRetryMax() > 0 && retry==null && procStatus.isRunning(sdef.getFrag().isFailedNotEscalatedConsideredRunning())) {
            if (stepIter > sdef.getRetryMax()) {
                // Max retry reached
                return false;
            }
        }
        ModelIdentifier modelIdentifierStore = Storage.getModelId(result.pid);
        if(modelIdentifierStore != null) {
            // A stored pid bound to a different model id is rejected; a different version of the
            // same model is accepted and flagged as a version change.
            if (!modelIdentifierStore.getModelId().equals(modelIdentifier.getModelId())) {
                MessageLogger.logExecution(modelIdentifier, result.pid, 5,
                        PRTMessageConstants.SD_CORRELBADMID, result.pid, sdef.getStepId(), modelIdentifier.getModelId(), modelIdentifierStore.getModelId());
                return false;
            } else {
                if (!modelIdentifierStore.getModelVersion().equals(modelIdentifier.getModelVersion())) {
                    result.versionChanged = true;
                    MessageLogger.logExecution(modelIdentifier, result.pid, 5,
                            PRTMessageConstants.SD_CORRELATE_DISABLED, result.pid, sdef.getStepId(), modelIdentifierStore.getModelId(), modelIdentifierStore.getModelVersion());
                }
            }
        }
        int statusRetries = 0;
        // There is a tiny window between creation of process instance and its assessment as RUNNING
        while (procStatus.getStatus() == 0 && statusRetries < 2) {
            try {
                statusRetries++;
                Thread.sleep(500);
                procStatus = Storage.getStatus(result.pid, false, volatileTracking);
            } catch (InterruptedException e) {
                // Will be caught by later test for running process
            }
        }
        // An instance that is neither running nor in status 2 after the wait raises an error
        // instead of being reused.
        if (!procStatus.isRunning(sdef.getFrag().isFailedNotEscalatedConsideredRunning()) && procStatus.getStatus() != 2) {
            throw new ProcessException(PRTExceptionConstants.EXC_SD_CORPIDNORUN, ArrayUtils.ary(result.pid));
        }
        return true;
    }


    /**
     * Dispatch the step.
     * 
     * @param evt
     * The event, which carries the instance id and the target step id.
     * @param frag
     * The fragment
     * @param synchRun
     * If true, then invoke the step synchronously here. Otherwise, invoke it asynchronously.
     * @param qos
     * @param stepStartTime
     * The start time of this transition. May be null.
     * @param inputExec
     * For split step only - if true, then indicates that it needs to be started. If false,
     * indicates that it needs to be joined.
     */
    public static IData dispatch(Event evt, PRTFragmentDef frag, boolean synchRun, QualityOfService qos, Date stepStartTime, boolean inputExec)
            throws ProcessException {
        String pid = evt.getInstanceId();
        ModelIdentifier modelIdentifier = frag.getModelIdentifier();
        // The pid-to-model mapping is recorded before the step starts so later lookups by pid find
        // the model.
        StorageMemory.addMidByPid(pid, modelIdentifier);
        String sid = evt.getTargetStepId();
        return startStep(pid, modelIdentifier, frag, sid, evt, synchRun, qos, stepStartTime, inputExec);
    }

    /**
     * Start the step. If synchronous is set, then run whatever needs to be run synchronously. Otherwise, send the
     * runner off to a separate request thread.
     * 
     * @param synchRun
     * If true, then invoke the step synchronously here. Otherwise, invoke it asynchronously.
     * @param stepStartTime
     * The start time of this transition. May be null.
     * @param inputExec
     * For split step only - if true, then indicates that it needs to be started. If false,
     * indicates that it needs to be joined.
     * @throws ProcessException
     */
    protected static IData startStep(String pid, ModelIdentifier modelIdentifier, PRTFragmentDef frag, String sid, Event evt, boolean synchRun, QualityOfService qos, Date stepStartTime, boolean inputExec) throws ProcessException {
        // A missing fragment is logged and the step is skipped with a null result.
        if (frag == null) {
            MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.SD_NOSTEPDEF, pid, sid, modelIdentifier.getModelId());
            return null;
        }
        MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.SD_STARTSTEP, pid, sid);
        BaseStep sdef = frag.getStep(sid);

        boolean optimizeVolatileTracking = qos.optimizeVolatileTracking(sdef);

        try {
            if (synchRun) {
                // In the case of synchronous invocation, we just run the rest
                // of the adapter in this thread
                MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.SD_STEPSYNCH, pid, sid);
                StepDispatcherAgent sda = new StepDispatcherAgent(pid, frag, sdef, sid, evt, optimizeVolatileTracking,
                        qos, inputExec);
                return sda.synchRun(true, stepStartTime);
            } else {
                // start processing in a different thread
                MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.SD_INVOKEDISPATCH, pid, sid);
                IData pipe = IDataFactory.create();
                IDataCursor pipeCursor = pipe.getCursor();
                IDataUtil.put(pipeCursor, "ProcessInstanceID", pid);
                IDataUtil.put(pipeCursor, "ProcessModelID", modelIdentifier.getModelId());
                IDataUtil.put(pipeCursor, "ProcessModelVersion", modelIdentifier.getModelVersion());
                IDataUtil.put(pipeCursor, "TargetStepID", sid);
                IDataUtil.put(pipeCursor, "$$$event$$$", evt);
                IDataUtil.put(pipeCursor, "UseOptimizeVolatileTracking", Boolean.TRUE);
                IDataUtil.put(pipeCursor, "InputExec", inputExec); 
                pipeCursor.destroy();
                // Asynchronous dispatch returns null at once; the event object itself travels in
                // the pipeline under "$$$event$$$".
                IntegrationServer.aSyncInvoke("wm.prt.dispatch:dispatchStep", pipe);
                return null;
            }
        } catch (ProcessException pex) {
            MessageLogger.exceptionExecutionStep(pid, sid, null, PRTMessageConstants.SD_ERR_DISPATCH, pex, new Object[]{pid, sid});
            throw pex;
        }

    }


    /**
     * Get the filter expression for the pub doc or the signal.
     * 
     * @param trg full pathed trigger of the process step
     * @param dtd The document type corresponding to the published document
     * @param isSignal For signal transition, look for the signal document type
     * @return the filter, if it has been set on the subscribed inputs on the trigger.
     */
    public static String getFilterString(String trg, String dtd, boolean isSignal) {
        // JMS-triggered calls take the filter from the JMS settings rather than the trigger's
        // conditions.
        if (JMSUtils.triggeredByJMS()) {
            return JMSUtils.getFilter(trg, isSignal, dtd);
        }
        NSTrigger trigger = (NSTrigger) Namespace.current().getNode(trg);
        if (trigger instanceof Trigger) {
            ICondition condition = ((Trigger) trigger).getCondition("Subscribed inputs");
            if (condition != null) {
                List filterPairs = condition.getMessageTypeFilterPairs();
                Iterator iter = filterPairs.iterator();
                while (iter.hasNext()) {
                    MessageTypeFilterPair pair = (MessageTypeFilterPair) iter.next();
                    // Signals match the fixed signal document type; other calls match the given
                    // doc type. The first matching pair wins.
                    if (isSignal && pair.getMessageType().equals("wm.prt.dispatch:Signal"))
                        return pair.getFilter().getSource();
                    if (!isSignal && pair.getMessageType().equals(dtd))
                        return pair.getFilter().getSource();
                }
            }
        }
        // An empty string means no filter was found.
        return "";
    }

}
