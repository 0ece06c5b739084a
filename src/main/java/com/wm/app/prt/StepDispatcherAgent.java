/*
 * Executes one step of a process instance and routes what follows it. The constructor builds a
 * StepDispatcherContext, and execute then runs three phases: pre-processing (instance status, join
 * queues, retries, loops), runStep (the step's service or its end, throw or boundary event), and
 * post-processing (logging, queue cleaning, transitions). Pre-processing leaves inPipe null when
 * the step must not run. A transition sent locally is kept in nextEvt and the context's next step
 * id, and synchRun chains a new agent onto it. Failures go to a boundary error event, an error
 * transition or an instance failure request, and static helpers start subprocesses and call
 * activities and send returns to parents.
 */
package com.wm.app.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.prt.aacase.Case;
import com.wm.app.prt.audit.AuditCustomData;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.audit.AuditProcess;
import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.audit.AuditStepLoop;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.debugger.DebugRun;
import com.wm.app.prt.debugger.DebugStepContext;
import com.wm.app.prt.event.DynamicCallActivityTransitionEvent;
import com.wm.app.prt.event.DynamicCallActivityTransitionMetaData;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.event.MessageEvent;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.SignalEvent;
import com.wm.app.prt.event.SubprocessTransitionEvent;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.event.TransitionMetaData;
import com.wm.app.prt.log.InstanceLogger;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.BoundaryEvent;
import com.wm.app.prt.model.BoundaryMessageEvent;
import com.wm.app.prt.model.BoundarySignalEvent;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.BusinessRuleTask;
import com.wm.app.prt.model.CallActivity;
import com.wm.app.prt.model.CaseUserTask;
import com.wm.app.prt.model.EndErrorEvent;
import com.wm.app.prt.model.EndMessageEvent;
import com.wm.app.prt.model.EndSignalEvent;
import com.wm.app.prt.model.EndTerminateEvent;
import com.wm.app.prt.model.ExclusiveGateway;
import com.wm.app.prt.model.Gateway;
import com.wm.app.prt.model.IMessageCatch;
import com.wm.app.prt.model.IMessageThrow;
import com.wm.app.prt.model.ISplitStep;
import com.wm.app.prt.model.InclusiveGateway;
import com.wm.app.prt.model.IntermediateThrowMessageEvent;
import com.wm.app.prt.model.IntermediateThrowSignalEvent;
import com.wm.app.prt.model.LoopCharacteristic;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTBizDocOutputDef;
import com.wm.app.prt.model.PRTDeadPathTargetDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTLoggedFieldDef;
import com.wm.app.prt.model.PRTPostTDEStep;
import com.wm.app.prt.model.PRTPreTDEStep;
import com.wm.app.prt.model.PRTPublishedDocOutputDef;
import com.wm.app.prt.model.PRTStepOutputDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.model.Subprocess;
import com.wm.app.prt.model.SubprocessStepDef;
import com.wm.app.prt.model.UserTask;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.rule.Rule;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.DebugStorageJDBC;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.storage.cache.StepLatchCache;
import com.wm.app.prt.timer.JoinTimeout;
import com.wm.app.prt.timer.StepTimeout;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.tn.TNFacade;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.LoopEval;
import com.wm.app.prt.util.MiscUtils;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.prt.util.ProcessData;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.app.prt.util.ThreadUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.MalformedExpressionException;
import com.wm.util.ArrayUtils;
import com.wm.util.IsUtils;
import com.wm.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wm.prt.aacase;
import wm.prt.debug;

/**
 * One agent serves one execution of one step. synchRun builds a new agent for every chained step,
 * and the fields below carry state from one phase of that execution to the next.
 */
public class StepDispatcherAgent {

    /**
     * Set in isStepAbleToRun from the model's QoS for this step, then overwritten in
     * storeTransition for the target step. synchRun and invokeErrorStepLocally hand it to the next
     * agent, and getInputPipe uses it to decide how a waiting join event is enqueued.
     */
    private boolean optimizeVolatileTracking;
    /**
     * The event that triggered this execution. The constructor without an event leaves it null,
     * which makes useStepQueue take the join path.
     */
    private final Event evt;
    /**
     * Set only by storeTransition. synchRun reads it together with the context's next step id to
     * run the following step in this thread.
     */
    private Event nextEvt = null;
    /**
     * Quality of service of the model. handleVersionChange replaces it when the instance moves to
     * another model version.
     */
    private QualityOfService qos = null;
    /**
     * Pipeline the step runs with. Pre-processing sets it to null whenever the step must not run,
     * and execute checks exactly that before running anything.
     */
    private IData inPipe = null;
    /**
     * Built only when the step has a dynamic join timeout, so the join timer can compute its
     * timeout from the pipe. Otherwise it stays null and is passed on as null.
     */
    private IData joinTimeoutPipe = null;

    // Task related information
    private boolean taskError = false;
    /**
     * taskError and taskErrorMsg are set by checkTDEReturnStatus when TaskCompletionInfo reports
     * status "error". taskError then suppresses step end logging and makes handleTaskError throw
     * again during post-processing.
     */
    private String taskErrorMsg = null;

    /**
     * Public, and replaced by handleVersionChange. It stays unassigned when the context
     * constructor throws.
     */
    public StepDispatcherContext ctx;

    public StepDispatcherAgent(String pid, PRTFragmentDef frag, BaseStep stepDef, String sid,
                               boolean useVolatileTracking, IData basePipe, QualityOfService qos) {
        // Used for a run with no event, such as the local error step in invokeErrorStepLocally.
        // With a null event the step takes the step-queue path in isStepAbleToRun.
        this(pid, frag, stepDef, sid, null, useVolatileTracking, basePipe, qos, true);
    }

    public StepDispatcherAgent(String pid, PRTFragmentDef frag, BaseStep stepDef, String sid, Event evt,
                               boolean useVolatileTracking, QualityOfService qos, boolean inputExec) {
        // Event-driven form without a base pipe; inputExec selects the input or output side of
        // split steps.
        this(pid, frag, stepDef, sid, evt, useVolatileTracking, null, qos, inputExec);
    }

    public StepDispatcherAgent(String pid, PRTFragmentDef frag, BaseStep stepDef, String sid, Event evt,
                               boolean useVolatileTracking, IData basePipe, QualityOfService qos, boolean inputExec) {
        // evt and qos are assigned before the context is built, so the failure branch below still
        // leaves them set.
        this.evt = evt;
        this.qos = qos;
        try {
            // A ProcessException from building the context is caught here rather than leaving the
            // constructor.
            this.ctx = new StepDispatcherContext(pid, frag, stepDef, sid, useVolatileTracking, basePipe, qos, inputExec);

            // Debugger tracks are set up once per agent, before any execution, so the step appears
            // in the debugger even if it then waits or is skipped.
            if(ctx.isDebug()){
                //setup data collection
                setupStepDebugging(pid, sid);
            }
        } catch (ProcessException pex) {
            // The failure is logged with pid and sid, and the instance is asked to fail; ctx is
            // not assigned in this case.
            MessageLogger.exceptionExecutionStep(pid, sid, null, PRTMessageConstants.SDA_ERR_GENERAL, pex, new Object[] {pid, sid});
            InstanceManager.requestFailHandled(frag.getModelIdentifier(), pid);
        }
    }

    /**
     * This method is called when the step is being debugged.
     * It will gather information from the step being executed and populate a debugger context object related to it.
     * Finally, it will add a new step in a new track making it the current active track.
     *
     * @param pid
     * @param sid
     *
     *            **/
    private void setupStepDebugging(String pid, String sid) {
        // Finds the parent the debugger should show. For a step inside a container, the parent is
        // that container in this same instance; otherwise it is the parent step and instance from
        // the process stack.
        String modelId = ctx.getModelIdentifier().getModelId();
        BaseStep step = ctx.getStepDef();
        String parentPid = null;
        String parentStepId = step.getContainerId();
        if( parentStepId != null) {
            parentPid = pid;
        } else {
            ProcessData stack = ctx.getProcessStack();
            parentStepId = stack.getParentStep();
            parentPid = stack.getParentInstance();
        }

        // check incoming transition info:
        String sourceStepId = null;
        // A source step id decides between extending the current track and opening a new one. It
        // comes from an incoming transition event or, for a boundary event without one, from the
        // step it is attached to.
        if ( evt != null && evt.asTransitionEvent() != null) {
            // currently the source step is needed when dealing with boundary event transitions
            sourceStepId = evt.asTransitionEvent().getSourceStepId();
        } else if ( ctx.getStepDef() instanceof BoundaryEvent) {
            sourceStepId = (((BoundaryEvent)ctx.getStepDef()).getAttachedToStepId() );
        }
        try {
            DebugController controller = DebugController.getInstance();
            boolean hasLoop = false;
            if (ctx.getStepDef().getLoopCharacteristic() != null) {
                hasLoop = true;
            }
            // Defaults to iteration "1" when the context has no step iteration yet.
            String stepIter = "1";
            if ( ctx.getStepIter() != null ) {
                stepIter = ctx.getStepIter().toString();
            }
            // With a source, the step continues the current debugger track. Each timer,
            // message-catch or error boundary event of the step is then added to a new track of
            // its own.
            if( sourceStepId != null ) { // it is a transition event ---
                controller.addStepInCurrentTrack(pid, modelId, sid, String.valueOf(ctx.getStepState().getLoopCounter()), stepIter,  parentPid, parentStepId, pid, sourceStepId, hasLoop);
                // timer, message catch and error boundary events each get a new track
                List<BoundaryEvent> boundaryEvents = ctx.getStepDef().getBoundaryEvents();
                if ( boundaryEvents != null) {
                    // traversing the boundary events.
                    for ( BoundaryEvent event: boundaryEvents) {
                        if((event instanceof BoundaryTimerEvent) || (event instanceof IMessageCatch) || (event instanceof BoundaryErrorEvent)){
                            controller.addStepInNewTrack(pid, modelId,  event.getStepId(), parentPid, parentStepId, pid, sid);
                        }

                    }
                }

            } else {	// it is a starting event ---
                // Without a source step this is a starting point, so it begins a new track with no
                // source.
                controller.addStepInNewTrack(pid, modelId, sid, String.valueOf(ctx.getStepState().getLoopCounter()), stepIter, parentPid, parentStepId, null, null, hasLoop );
            }
        } catch (Exception e) {
            // Debugger failures are only logged; they do not stop the step from running.
            MessageLogger.exceptionDebugger(5000, e, pid, modelId, sid );
        }
    }

    public IData synchRun(boolean optimizeLocally, Date stepStartTime) {
        IData outPipe;
        // synchRun runs the step in the calling thread, and the next step runs here too when a
        // transition was stored locally.
        MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_SYNCHBEG, ctx.getPid(), ctx.getSid());

        outPipe = execute(stepStartTime);

        MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_SYNCHEND, ctx.getPid(), ctx.getSid());
        // The output pipe is formatted only when level-8 execution logging or model logging is on,
        // so the work is done only when the result is written.
        if(JL.isLogExecutionEnabled(8) || InstanceLogger.isModelLogging(ctx.getModelIdentifier())) {
            MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 8, PRTMessageConstants.SDA_AFTER_STEP_PIPE, ctx.getPid(), ctx.getSid(), MiscUtils.formatIData(outPipe));
        }

        if (PerformanceCollector.isPerfCollectionEnabled()) {
            PerformanceCollector.addStepEndTime(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), ctx.getModelIdentifier(), new Date());
        }

        // Clean the cache if the instance has completed.
        instanceCleanup();

        // The context's next step id is set only by storeTransition. Chaining happens when local
        // optimization is requested or the step is a subprocess step definition, whose transitions
        // handleSendTransitions stores locally in every case.
        if (ctx.getNextSid() != null && (optimizeLocally || ctx.getStepDef() instanceof SubprocessStepDef)) {
            Date nextStepStartTime = new Date();
            PRTFragmentDef frag = ctx.getFrag();
            // Only transition events carry an input/output flag; the next step starts on its input
            // side for any other event type.
            boolean inputExec = (nextEvt instanceof TransitionEvent) ? ((TransitionEvent)nextEvt).isInputExec() : true;

            // The next step runs in the instance named by the stored event, which can differ from
            // this pid. Examples are an error track sent from the parent instance, or the start of
            // an inline subprocess.
            String nextPid = nextEvt.getInstanceId();
            String nextSid = ctx.getNextSid();

            MessageLogger.logExecution(ctx.getModelIdentifier(), nextPid, 5, PRTMessageConstants.SD_STEPSYNCH, nextPid, nextSid);

            // The new agent gets the base pipe, which storeTransition replaces when the target
            // step has a dynamic join timeout.
            StepDispatcherAgent sda =
                new StepDispatcherAgent(nextPid, frag, frag.getStep(nextSid), nextSid, nextEvt, optimizeVolatileTracking, ctx.getBasePipe(), qos, inputExec);
            // Each chained step recurses once, so a run of locally optimized steps adds one
            // synchRun frame per step.
            IData nextPipe = sda.synchRun(optimizeLocally, nextStepStartTime);
            // Returns the deepest non-null pipe. If step A produced pipeA and the chained step B
            // returned null, the caller gets pipeA.
            return (nextPipe == null) ? outPipe : nextPipe;
        } else {
            return outPipe;
        }
    }

    private void instanceCleanup() {

        // isInstanceCompleted is set by handleEndTerminateEvent for an inline subprocess end; the
        // memory cache and instance log of this pid are then released.
        if (ctx.isInstanceCompleted()) {
           StorageMemory.cleanCache(ctx.getPid(), qos.isVolatileTracking());

           // Close the instance log for this PID.
           InstanceLogger.closeLogFile(ctx.getModelIdentifier(), ctx.getPid());
       }
    }

    private IData execute(Date stepStartTime) throws ISRuntimeException {
        IData outPipe = null;
        // && binds tighter than ||, so the lock is taken in two cases: when the step definition
        // asks for it, or on the output side (inputExec false) of a dynamic call activity.
        boolean stepRequiresLock = ((ctx.getStepDef().stepRequiresLock()) ||
                                    (ctx.getStepDef() instanceof CallActivity) &&
                                    ((CallActivity) ctx.getStepDef()).isDynamic() &&
                                    !ctx.isInputExec());
        // Locked before the try: a lock that cannot be had stops the step, and the finally must
        // not release a lock that another holder has.
        if (stepRequiresLock) {
            Storage.setStepLocked(ctx.getPid(), ctx.getSid());
        }
        try {
            // Pre-processing leaves inPipe null when the step waits, is skipped, is held by the
            // debugger or fails.
            handlePreStepProcessing(stepStartTime);
            if (inPipe != null) {
                // boundary events and hidden end / split output executions are not marked as running
                if (!(ctx.getStepDef() instanceof BoundaryEvent || ctx.getStepDef().isHiddenEndStep() ||
                      isSplitStepOutputExec()) && ctx.getStepDef().isActivityRunningRequired()) {
                    Storage.setActivityRunning(ctx.getPid(), ctx.getStepDef());
                }
                if (JL.isLogExecutionEnabled(8) || InstanceLogger.isModelLogging(ctx.getModelIdentifier())) {
                    MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 8, PRTMessageConstants.SDA_BEFORE_STEP_PIPE, ctx.getPid(),
                                           ctx.getSid(), MiscUtils.formatIData(inPipe));
                }
                // the test harness holds the running step here while a latch is open for it
                if (debug.isTestHarnessEnabled()) StepLatchCache.holdAtLatch(ctx.getPid(), ctx.getSid());
                // runStep handles its own exceptions and returns null after routing an error, so
                // the finished mark below is still written.
                outPipe = runStep();

                // Running and finished marks bracket runStep. Hidden end steps and split output
                // sides are not marked running, and hidden start steps and split input sides are
                // not marked finished.
                if (!(ctx.getStepDef() instanceof BoundaryEvent || ctx.getStepDef().isHiddenStartStep() || isSplitStepInputExec()) &&
                    ctx.getStepDef().isActivityRunningRequired()) {
                    Storage.setActivityFinished(ctx.getPid(), ctx.getStepDef(), ctx.getStepDef().isContainerEnd());
                }
                // A null output means the error was already routed, so no post-processing runs. A
                // false result from post-processing is reported as null too.
                if (outPipe == null) {
                    return null;
                } else if (handlePostStepProcessing(outPipe, true)) {
                    return outPipe;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            // Runs even when pre-processing rethrows an ISRuntimeException, so a lock taken above
            // is released on every exit.
            if (stepRequiresLock) {
                Storage.setStepUnlocked(ctx.getPid(), ctx.getSid());
            }
        }
    }

    private void handlePreStepProcessing(Date stepStartTime) throws ISRuntimeException {
        // Cleared first, so any path that does not assign it ends with the step not running.
        inPipe = null;
        try {
            // Read before the checks so that wait and start logging can cross-reference it.
            String uuid = getUUIDForDuplicateDetection();

            // The try count is raised only for a step that will run and is not held by the
            // debugger. isStepAbleToRun has already set the step iteration before this increment.
            if (isStepAbleToRun(stepStartTime, uuid) && !debuggerStepToBeInterrupted()){
                ctx.getStepState().setTryCount(ctx.getStepState().getTryCount() + 1);
                handleStepStartLogging(uuid, ctx.getStepDef().getSubprocessModelId());
                checkLoopProcessing();
            }
        }catch (ISRuntimeException runtimeEx) {
            // A runtime failure of a join-synchronized step that already has a pipe is turned into
            // a handled instance failure. Any other runtime failure propagates to execute and its
            // caller.
            if (ctx.getStepDef().isJoinSynchronized() && (inPipe != null)) {
                MessageLogger.exceptionExecutionStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), PRTMessageConstants.ST_DB_CONNECT_ERR1, runtimeEx, ctx.getPid());
                InstanceManager.requestFailHandled(ctx.getModelIdentifier(), ctx.getPid());
                inPipe = null;
            } else {
                throw runtimeEx;
            }
        } catch (ProcessException exc) {
            // joinTimeoutPipe is the pipe built for a dynamic join timeout. It may still be null here.
            handleServiceError(exc, joinTimeoutPipe);
        } catch (Exception exc) {
            // Any other failure fails the instance and clears inPipe, so execute does not run the
            // step.
            MessageLogger.exceptionExecutionStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), PRTMessageConstants.SDA_ERR_GENERAL, exc, new Object[] {ctx.getPid(), ctx.getSid()});
            InstanceManager.requestFailHandled(ctx.getModelIdentifier(), ctx.getPid());
            inPipe = null;
        } finally {
            try {
                // The step state is saved on every path, including skipped and waiting steps, so
                // try count and loop counter changes made above persist.
                ctx.saveStepState();
            } catch (Exception exc) {
                MessageLogger.exceptionExecutionStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), PRTMessageConstants.SDA_ERR_SAVECTX, exc, new Object[] {ctx.getPid(), ctx.getSid()});
                InstanceManager.requestFailHandled(ctx.getModelIdentifier(), ctx.getPid());
                inPipe = null;
                // a failed state save ends pre-processing, even when an exception is pending
                return;
            }
        }
    }

    /**
     * This method is called prior to interrupting an step. If the step is the target and currently interrupted then it is marked as eligible step.
     * @return
     * @throws ProcessException
     */
    private boolean debuggerStepToBeInterrupted() throws ProcessException {
        // Only input-side executions in a debug run can be held. A true result means the step was
        // recorded as eligible and must not run now.
        if(ctx.isInputExec() && ctx.isDebug()){
            String pid = ctx.getPid();
            String thisSid = ctx.getSid();
            DebugController controller = DebugController.getInstance();
            boolean isMessageBoundary = false;
            BaseStep sdef = ctx.getStepDef();
            // Message catch steps are reported to shouldInterrupt with their own flag.
            if (sdef instanceof IMessageCatch) {
                isMessageBoundary = true;
            }
            if( controller.shouldInterrupt(pid, thisSid, String.valueOf(ctx.getStepState().getLoopCounter()), String.valueOf(ctx.getStepIter()), isMessageBoundary ) ) {
                storeContextForDebug(pid, thisSid, controller);
                return true;
            }
        }
        return false;
    }

    private void storeContextForDebug(String pid, String thisSid, DebugController controller) throws ProcessException {
        // Reads the event's metadata, so this path needs a non-null event. Transition metadata
        // supplies the execution side to resume with; other metadata resumes on the input side.
        EventMetaData emd = evt.getMetaData();
        boolean inputExec = true;
        if (emd instanceof TransitionMetaData) {
            TransitionMetaData tmd = (TransitionMetaData) emd;
            inputExec = tmd.isInputExec();
        }
        DebugStepContext dctx = new DebugStepContext();
        dctx.setProcessId(pid);
        ModelIdentifier model = ctx.getModelIdentifier();
        dctx.setModelId(model.getModelId());
        dctx.setModelVersion(model.getModelVersion());
        dctx.setTargetStepId(thisSid);
        // The stored context holds what a later run of this step needs: pid, model id and version,
        // target step, execution side and the triggering event.
        dctx.setUseOptVolTracking(true);
        dctx.setInputExec(inputExec);
        dctx.setEvent(evt);
        try {
            String stepIter = "1";
            if(ctx.getStepIter() != null){
                stepIter = ctx.getStepIter().toString();
            }
            // Loop iteration defaults to "0" and step iteration to "1" when the context has no
            // values.
            String loopIter = "0";
            if (ctx.getStepState() != null) {
                loopIter = String.valueOf(ctx.getStepState().getLoopCounter());
            }
            dctx.setLoopIteration(loopIter);
            dctx.setStepIteration(stepIter);
        }
        catch (Exception e) {
            MessageLogger.exceptionDebugger(5002, e, pid, thisSid);
        }
        // Once marked eligible, the step is recognised by determineDebugTrackUpdate and
        // debuggerIsStepEligible when it is resumed.
        controller.markEligibleStep(pid, thisSid, dctx, String.valueOf(ctx.getStepState().getLoopCounter()), String.valueOf(ctx.getStepIter()));
        // the inPipe should be null as the control will not execute the step data and service
        inPipe = null;
    }

    /**
     * Check for loop processing and then update debugger as required.
     *
     * @throws ProcessException
     */
    private void checkLoopProcessing() throws ProcessException {
        // Loop decisions are made only on the start side of a loop: at a hidden container start
        // step or on the input side of a split step.
        LoopCharacteristic loopCharacteristic = ctx.getStepDef().getLoopCharacteristic();
        if (loopCharacteristic != null
            && (ctx.getStepDef().isHiddenStartStep() || isSplitStepInputExec())) {
            // The loop is over, so the step moves to its end side and post-processing runs without
            // loop evaluation, sending the end side's outputs. inPipe is then cleared so execute
            // does not also run the step.
            if (!LoopEval.continueLoop(loopCharacteristic, inPipe)) {

                if (ctx.getStepDef().isHiddenStartStep()) {// start end container step, not a split step.
                    // Swaps to the matching step, saving state and carrying the try count over.
                    swapWithMatchingStep(true);
                } else if (isSplitStepInputExec()) {
                    // A split step switches to its output side within the same agent.
                    ctx.setInputExec(false);
                }
                handlePostStepProcessing(inPipe, false);
                inPipe = null;
            } else {
                // Another iteration starts: the debugger closes the previous one, the loop counter
                // of this step and its matching step is raised, and the new iteration is logged.
                debuggerLoopIterationEnded();
                incrementLoopCounter();

                // Container start steps get no loop start audit here; other start sides log one.
                if (!(ctx.getStepDef().isContainerStart())) {
                    handleStepLoopStartLogging();
                }
                debuggerLoopIterationStarted();
            }
        }
    }

    /**
     *
     * This method invokes when an loop iteration is started and updates of the debugger if needed.
     */

    private void debuggerLoopIterationStarted() {
        // Only container start steps in a debug run report loop iteration status from here; the
        // other steps report through their loop logging.
        if(ctx.isDebug() && ctx.getStepDef().isContainerStart()){
            try{
                DebugController controller = DebugController.getInstance();
                String stepIter = null;
                if( ctx.getStepIter() != null){
                    stepIter = ctx.getStepIter().toString();
                }
                controller.logStepStatus(ctx.getPid(), ctx.getSid(), String.valueOf(ctx.getStepState().getLoopCounter() ),
                                         stepIter, ctx.getStepDef() instanceof UserTask, new Date().getTime(), 0L, 1 );
            }
            catch (Exception e) {
                MessageLogger.exceptionDebugger(5002, e, ctx.getPid(), ctx.getSid() );
            }
        }
    }

    /**
     * This method invokes when a loop iteration is completed and updates of the debugger if needed
     * */
    private void debuggerLoopIterationEnded() {
        if(ctx.isDebug() && ctx.getStepDef().isContainerStart()){
            try{
                DebugController controller = DebugController.getInstance();
                String stepIter = null;
                if( ctx.getStepIter() != null){
                    stepIter = ctx.getStepIter().toString();
                }
                controller.logStepStatus(ctx.getPid(), ctx.getSid(), String.valueOf(ctx.getStepState().getLoopCounter() ),
                                         stepIter, ctx.getStepDef() instanceof UserTask, 0L, new Date().getTime(), 2);
            }
            catch (Exception e) {
                MessageLogger.exceptionDebugger(43, e );
            }
        }
    }

    private boolean isStepAbleToRun(Date stepStartTime, String uuid) throws ProcessException {
        // Deprecated steps fail the instance instead of running.
        if (ctx.getStepDef().isDeprecated()) {
            MessageLogger.exceptionExecutionStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), PRTMessageConstants.SDA_INVALID_STEP, new ProcessException(PRTExceptionConstants.NO_MSG), new Object[] {ctx.getPid(), ctx.getSid()});
            InstanceManager.requestFail(ctx.getPid(), ctx.getModelIdentifier());
            return false;
        }
        // dead path transitions into a synchronization point do not run the step
        if (ctx.getStepDef().getIsSynchronizationPoint() && isDeadPathTransitionEvent()) {
            MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_DEAD_INGORED, ctx.getPid(), ctx.getSid(), evt.asTransitionEvent().getSourceStepId());
            return false;
        } else {
            // Transition events that carry a Pipeline document have it unwrapped before the pipe
            // is used.
            handleTransitionEventPipeline();
        }

        // For steps that are not parallel, a published document's subprocess iteration is reset to
        // -1, so the step iteration below comes from the try count.
        if(!ctx.getStepDef().isParallelExecute() && evt instanceof  PublishedDocEvent) {
             ((PublishedDocEvent)evt).setSubprocessStepIter(-1);
        }

        // Instance status can stop the step or queue it. For status 6, handleVersionChange may
        // replace ctx and qos before the lines below read them.
        boolean unrunnableStatus = handleNonRunningStatus();
        if (unrunnableStatus == true) {
            return false;
        }

        // Read after the status check because handleVersionChange may have replaced qos and the
        // step definition.
        optimizeVolatileTracking = qos.optimizeVolatileTracking(ctx.getStepDef());
        int tryCount = ctx.getStepState().getTryCount();
        // The output side of a split step reuses the iteration of its input side. For a UserTask
        // the count comes from the event's ProcessData; otherwise it is lowered by one here. The
        // increment in handlePreStepProcessing then restores it, e.g. 3 becomes 2 here and 3 again
        // after the increment.
        if (isSplitStepOutputExec()) {
            // split step outputExec need reuse same tryCount in inputExec
            if (ctx.getStepDef() instanceof UserTask) {
                ctx.getStepState().setTryCount(getStepTryCountFromEvt());
            } else {
                ctx.getStepState().setTryCount(--tryCount);
            }
        }

        // A parallel step reached by a published document with an iteration uses that iteration;
        // any other step uses its try count.
        if (ctx.getStepDef().isParallelExecute() && (evt instanceof  PublishedDocEvent )
            && ((PublishedDocEvent)evt).getSubprocessStepIter() != -1) {
            // Set the Parallel step iteration number
            ctx.setStepIter(((PublishedDocEvent)evt).getSubprocessStepIter());
        } else {
            // Set the step iteration number
            ctx.setStepIter(ctx.getStepState().getTryCount());

        }
        if (PerformanceCollector.isPerfCollectionEnabled()) {
            PerformanceCollector.addStepStartTime(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), ctx.getModelIdentifier(), stepStartTime);
        }

        // Three routes fill inPipe. The output side of a dynamic call activity waits for all of
        // its children. Join steps and steps without an event use the step queue. Every other step
        // builds the pipe from the event alone.
        int executionStatus = PRTConstants.READY_FOR_EXECUTION;

        if (ctx.getStepDef() instanceof CallActivity && ((CallActivity)ctx.getStepDef()).isDynamic()
            && !ctx.isInputExec()) {
            if (!isDynamicCallActivityComplete()) {
                executionStatus = PRTConstants.NOT_READY_FOR_EXECUTION;
                // A waiting step skips the increment in handlePreStepProcessing, so the count
                // lowered above for the split output side is raised back here, e.g. 3 becomes 2
                // and then 3 again.
                ctx.getStepState().setTryCount(++tryCount);
            }
        } else if (useStepQueue()) {
            executionStatus = getInputPipe(qos.isVolatileTracking(), uuid);
        } else {
            prepareStepPipeline(qos.isVolatileTracking());
        }

        // NOT_READY_FOR_EXECUTION means the step waits, for the join or for further child returns.
        if (executionStatus != PRTConstants.READY_FOR_EXECUTION) {
            return false;
        }

        // Retries are checked last, once the step iteration is known and the pipe is ready. A step
        // over its limit takes its retry or error transition and does not run.
        boolean tooManyTries = handleRetriesExceeded();
        if (tooManyTries) {
            inPipe = null;
            return false;
        }
        return true;
    }

    private void swapWithMatchingStep(boolean saveStepState) throws ProcessException {
        // The try count is read before the swap because it belongs to the step being left.
        int tryCount = ctx.getStepState().getTryCount();
        if (saveStepState) {
            ctx.saveStepState();
        }
        // The context now points to the other step of the pair, e.g. from a hidden start step to
        // its matching step or back.
        ctx.setStepDef(ctx.getStepDef().getMatchingStep());
        ctx.setSid(ctx.getStepDef().getStepId());

        // With saving, the carried try count is written into the context's step state after the
        // switch and saved. Without saving, the context's state is dropped.
        if (saveStepState) {
            ctx.getStepState().setTryCount(tryCount);
            ctx.saveStepState();
        } else {
            ctx.setStepState(null);
        }
    }

    private void handleTransitionEventPipeline() {
        /*A transition event may carry its pipeline in the Pipeline property.
         *In that case the Pipeline document, with the _env envelope added,
         *becomes the event pipe. Other events are left untouched.
         */
        if (evt instanceof TransitionEvent) {
            IData evtdata = ((TransitionEvent)evt).getPipe();
            // Expects the transition event to carry a pipe.
            IDataCursor evtdataCursor = evtdata.getCursor();
            IData env = IDataUtil.getIData(evtdataCursor, "_env");
            IData transitionpipe = IDataUtil.getIData(evtdataCursor, "Pipeline");
            evtdataCursor.destroy();
            // The _env envelope is copied into the Pipeline document, so later readers of the
            // event pipe still find it. One such reader is the duplicate-detection lookup in
            // post-processing.
            if (transitionpipe != null) {
                IDataCursor pipeCursor = transitionpipe.getCursor();
                IDataUtil.put(pipeCursor, "_env", env);
                pipeCursor.destroy();
                ((TransitionEvent)evt).setPipe(transitionpipe);
            }
        }
    }

    private void prepareStepPipeline(boolean volatileTracking) throws ProcessException {
        // A step with a starting queue keeps its triggering event queued. The output side of a
        // split step skips this because its input side already queued the event.
        if (ctx.getStepDef().isStartingQueueNeeded()) {
            if (!isSplitStepOutputExec()) {  //queue already enqueued in outputExec
                Storage.enqueueStepEvent(evt, qos.isVolatileTracking());
            }
        }

        // Merge any data in event (if present)
        StepPipeline pipe = new StepPipeline();
        StepState stepState = ctx.getStepState();
        // Event data is merged into a fresh StepPipeline, then ProcessData is set from the root
        // instance, step id, try count and loop counter.
        pipe.merge(evt);

        // Set ProcessData
        pipe.setProcessData(ctx.getRootInstance(), ctx.getSid(), stepState.getTryCount(), stepState.getLoopCounter(), ctx.getFrag());

        // When the event metadata's track count is 0, the instance's track count is raised by one.
        // The exception is a debug run in which the debugger already holds this step as eligible.
        if (evt.getMetaData().getTrackCount() == 0 && !debuggerIsStepEligible(stepState)) {
            // Update Instance-Tracking
            InstanceManager.updateTrack(ctx.getPid(), 1, volatileTracking, ctx.getFrag(), qos, null);
        }
        inPipe = pipe.getPipe();
    }

    private boolean debuggerIsStepEligible(StepState stepState) {
        //If is in debug mode, then check if it isn't an eligible step.
        if(ctx.isDebug() && DebugController.getInstance().isStepEligible(ctx.getPid(), ctx.getSid(), stepState.getLoopCounter(), stepState.getTryCount())){
            return true;
        }
        return false;
    }

    /**
     * Join path. Returns READY_FOR_EXECUTION when inPipe is ready to run, and
     * NOT_READY_FOR_EXECUTION when the event was queued to wait or the join is unsatisfied.
     */
    private int getInputPipe(boolean volatileTracking, String uuid) throws ProcessException {
        // Cleared so that only the branches below that set it run the step.
        inPipe = null;

        // Either pull event data into queue or dequeue all the content
        // if this is the first end join matching execution.
        int stepExecuteStatus = ctx.getNextEventSet(evt);
        // READY_FOR_EXECUTION means the join is satisfied. UNSATISFIED_JOIN means it can never be
        // satisfied. XOR_DROP means the event is not queued again. Any other status with an event
        // queues it and waits.
        if (stepExecuteStatus == PRTConstants.READY_FOR_EXECUTION) { //Step Able to run
            // We now have a fully merged Step Pipeline to use for our join
            // transition.
            StepState stepState = ctx.getStepState();
            // Outside debugging, creating the step pipe also updates the track count. In debug
            // mode, determineDebugTrackUpdate may turn that off for a resumed step.
            boolean updateTrack = true;

            if (ctx.isDebug()) {
                updateTrack = determineDebugTrackUpdate(stepState);
            }

            inPipe = StepDispatcherContext.createStepPipe(evt, updateTrack,
                                                          qos, ctx.getPid(), ctx.getSid(), ctx.getFrag(),
                                                          stepState.getTryCount(), stepState.getLoopCounter(),
                                                          ctx.isUseVolatileTracking(), ctx.getSubprocessParallelMatches());


            // A step with a starting queue keeps the triggering event queued once the join is
            // satisfied.
            if (ctx.getStepDef().isStartingQueueNeeded()) {
                Storage.enqueueStepEvent(evt, qos.isVolatileTracking());
            }
            // The join no longer waits, so its timer entry is removed.
            clearJoinTimer(volatileTracking);

            return PRTConstants.READY_FOR_EXECUTION;
        } else if (stepExecuteStatus == PRTConstants.UNSATISFIED_JOIN) { //UNSATISFIED JOIN
            // An unsatisfied join at a container end step still runs that hidden step, with one
            // more track and an empty pipe.
            if (ctx.getStepDef().isContainerEnd()) {
                // Update Instance-Tracking
                InstanceManager.updateTrack(ctx.getPid(), 1, volatileTracking, ctx.getFrag(), qos, null);
                inPipe = IDataFactory.create(); // Hidden steps shouldn't process client supplied pipelines.
                return PRTConstants.READY_FOR_EXECUTION;
            } else {
                // Any other step routes the unsatisfied join and does not run.
                handleUnsatisfiedJoin(volatileTracking);
                return PRTConstants.NOT_READY_FOR_EXECUTION;
            }
        } else if (evt != null && stepExecuteStatus != PRTConstants.XOR_DROP ) {
            //Enqueue the transition event to wait for the join
            Storage.enqueueStepEvent(evt, optimizeVolatileTracking);
            // Logged when the event is queued to wait for the join.
            MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_NOPIPE, ctx.getPid(), ctx.getSid());
            // Dead-path events are queued but do not log a wait or start a join timer.
            if (!isDeadPathTransitionEvent()) {
                handleStepWaitLogging(uuid, ctx.getStepDef().getLogSid());
                handleJoinTimeoutStarting(volatileTracking);
            }
        }

        return PRTConstants.NOT_READY_FOR_EXECUTION;
    }

   /**
	 * Checks to see if the track count needs should be immediately updated or not.
	 * @param stepState
	 * @return
	 */
	private boolean determineDebugTrackUpdate(StepState stepState) {
    	// Only a step the debugger holds as eligible is affected. It keeps the track update only
    	// when it was held for a join timeout, and in that case its eligibility entry is cleared
    	// in debug storage.
    	boolean updateTrack = true;
    	DebugController dc = DebugController.getInstance();
    	String pid = ctx.getPid();
    	String sid = ctx.getSid();
    	int loopIter = stepState.getLoopCounter();
    	int stepIter = stepState.getTryCount();

    	if(dc.isStepEligible(pid, sid, loopIter, stepIter)){
    		// unless the step continues after a join timeout, the track count is not updated here
    		if (!"joinTimeout".equals(dc.getContextTimeoutType(pid, sid, loopIter, stepIter))) {
    			updateTrack = false;
    		} else {
    			String runId = dc.getRunId(pid);
    			DebugStorageJDBC.setIneligible(runId, pid, sid, Integer.toString(loopIter), Integer.toString(stepIter));
    		}
    	}
    	return updateTrack;
    }

    private void handleUnsatisfiedJoin(boolean volatileTracking) throws ProcessException {
        // The join timer entry is removed before the queued events are resolved.
        clearJoinTimer(volatileTracking);

        // Pull all remaining events from queue, merge them into an event we can
        // use
        // to send out to alternate JoinTimeout transitions.
        StepPipeline stepPipe = new StepPipeline();

        int liveTransitions = 0;
        // Every queued event of this step is read. Dead-path events are skipped, and
        // liveTransitions counts the live events merged into the pipe.
        List<Event> stepEvents = Storage.getStepEventData(ctx.getPid(), ctx.getSid(), evt, null, ctx.isUseVolatileTracking());
        for (Iterator<Event> iter = stepEvents.iterator(); iter.hasNext();) {
            Event evt = iter.next();
            EventMetaData evtMetaData = evt.getMetaData();
            // Merge this event into dynamic step pipeline only if is not a dead path meta data
            if (!StepDispatcherContext.isDeadPathTransition(evtMetaData)) {
                stepPipe.merge(evt);
                liveTransitions++;
            }
        }

        // Set ProcessData using one of the join step transitions
        stepPipe.setProcessData(ctx.getRootInstance(), ctx.getSid(), ctx.getStepIter(), ctx.getStepState().getLoopCounter(), ctx.getFrag());

        handleStepUnsatisfiedJoinLogging();
        // With suppression set, the queue is emptied and every output of the step is sent as a
        // dead path.
        if (ctx.getStepDef().isSuppressUnsatisfiedJoin()) { // we should send out no transitions, not even dead paths
            Storage.dequeueStepEvents(ctx.getPid(), ctx.getSid(), ctx.isUseVolatileTracking());
            handleDeadPath(false, false, false, false, null, ctx.getPid(), ctx.getStepDef(), qos, ctx.isDebug());
        } else { // need to either take the UnsatisfiedJoin transition or Error transition
            // A taken transition keeps one track, so one fewer is removed; a failed instance
            // removes none.
            if (handleUnsatisfiedJoinTransition(stepPipe.getPipe())) {
                liveTransitions--;
            } else {
                liveTransitions = 0;
            }
        }
        // Example with three live events queued: a taken transition gives delta -2, a suppressed
        // join gives -3, and a failure gives 0, which updateTrackCount only logs.
        updateTrackCount(volatileTracking, -liveTransitions, null);
    }

    private boolean handleUnsatisfiedJoinTransition(IData pipe) throws ProcessException {
        // Exception info of type "UnsatisfiedJoin" is added to the pipe that every route below
        // receives.
        pipe = ExceptionTransition.addExceptionInfoToPipe(pipe, "UnsatisfiedJoin", ctx.getStepDef().getLogSid(), ctx.getStepIter(), null);
        boolean takeUnsatisfiedJoinTransition = false;
        boolean takeStepErrorTransition = false;

        // First, check step's UnsatisfiedJoin transition
        PRTTransitionOutputDef trans = ctx.getStepDef().getUnsatisfiedJoinTransition();
        // Routes in priority order: the step's UnsatisfiedJoin transition, then a boundary error
        // event, then the step's prioritized error transition. An error transition of type 3 is
        // still taken but is not flagged as a step error transition for dead paths.
        if (trans == null) {
            // no UnsatisfiedJoin transition; check boundary error event, then step's Error transition
            BoundaryErrorEvent boundaryEvent = BoundaryEventHandler.getBoundaryErrorEvent(ctx.getStepDef());
            if (boundaryEvent != null) {
                String boundaryEventPid = BoundaryEventHandler.getBoundaryPid(ctx.getSid(), ctx.getPid(), boundaryEvent, ctx.getProcessStack(), ctx.getFrag());
                pipe = BoundaryEventHandler.getBoundaryErrorEventPipe(ctx.getPid(), boundaryEvent, pipe,
                                                                      ctx.getStepDef(), ctx.getStepIter(), "UnsatisfiedJoin", null, qos);

                // The step definition is passed only when the step is inside a container.
                BaseStep containedStepDef = (ctx.getStepDef().getContainerId() != null) ? ctx.getStepDef() : null;
                BoundaryEventHandler.handleTransitions(ctx.getFrag(), boundaryEventPid, containedStepDef, boundaryEvent, pipe, qos, ctx.isDebug());
                // The boundary event sends its own transitions, and true is returned without
                // dequeuing here.
                return true;
            } else {
                trans = ctx.getStepDef().getErrorTransitionPrioritized();
                if (trans != null && trans.type != 3) {
                    takeStepErrorTransition = true;
                }
            }
        } else { // UnsatisfiedJoin transition
            takeUnsatisfiedJoinTransition = true;
        }
        MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_UNSATISFIED_JOIN, ctx.getPid(), ctx.getSid(),
                                   trans != null? trans.targetStepId: "");

        // A transition that targets this same step is not taken; that case is handled like no
        // transition.
        if (trans != null && !trans.targetStepId.equals(ctx.getSid())) {
            Storage.dequeueStepEvents(ctx.getPid(), ctx.getSid(), ctx.isUseVolatileTracking());

            // Transitions of type 3 are not audit-logged.
            boolean log = (trans.type != 3);
            // Local storing needs the target server to be this fragment, local optimization in the
            // QoS, and no debug run.
            boolean useOptimizeLocally = (ctx.getFragId().equals(trans.targetServerId) &&
                                         qos.isOptimizeLocally() &&
                                         !ctx.isDebug());
            sendTransition(trans, pipe, useOptimizeLocally, log, ctx.getSid(), true);
            // Each route sends dead paths for the outputs it does not use; the flags tell
            // getDeadPathTransitions which kind of transition was taken.
            if (takeUnsatisfiedJoinTransition) {
                // dead path for currently running children if takes UnsatisfiedJoin transition
                handleDeadPath(false, false, false, true, null, ctx.getPid(), ctx.getStepDef(), qos, ctx.isDebug());
            } else if (takeStepErrorTransition) {
                // dead path for currently running children if takes Error transition
                handleDeadPath(true, false, false, false, null, ctx.getPid(), ctx.getStepDef(), qos, ctx.isDebug());
            } else {
                handleDeadPath(false, false, false, false, null, ctx.getPid(), ctx.getStepDef(), qos, ctx.isDebug());
            }
            return true;
        } else {
            // Queued events are dropped before failing only when the fragment escalates unhandled
            // failures.
            if (ctx.getFrag().escalateUnhandledFailures()) {
                Storage.dequeueStepEvents(ctx.getPid(), ctx.getSid(), ctx.isUseVolatileTracking());
            }
            InstanceManager.requestFail(ctx.getPid(), ctx.getModelIdentifier(), ctx.getFrag().escalateUnhandledFailures(), pipe);
            return false;
        }
    }

    /**
     * Undoes setupInterruptableStep once the service returns. A step timeout is stopped for the
     * iteration it was started with.
     */
    private void clearInterruptableStep() throws ProcessException {
        // setupInterruptableStep skips hidden end steps and split output sides. This method skips
        // hidden start steps, and in its boundary branch it also skips split input sides and
        // business rule tasks.
        BaseStep step = ctx.getStepDef();
        if (step.isHiddenStartStep()) {
            return;
        }
        if (step.hasStepTimeout()) {
            // The registered invoke is removed, then the step timer is stopped for the current
            // step iteration.
            StepInvoke.removeStepInvoke(ctx.getPid(), step, ctx.getStepInvoke());
            StepTimeout.stop(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), qos.isVolatileTracking());
        } else if (!isSplitStepInputExec() && !(step instanceof BusinessRuleTask)) {
            if (BoundaryEventHandler.hasCancelEvent(step)) {
                StepInvoke.removeStepInvoke(ctx.getPid(), step, ctx.getStepInvoke());
            }
            List<BoundaryTimerEvent> boundaryTimerEvents = BoundaryEventHandler.getBoundaryTimerEvents(ctx.getStepDef());
            if (boundaryTimerEvents.isEmpty()) {
                // fall back to the boundary timers of the matching step
                boundaryTimerEvents = BoundaryEventHandler.getBoundaryTimerEvents(ctx.getStepDef().getMatchingStep());
            }
            for (BoundaryTimerEvent boundaryTimerEvent : boundaryTimerEvents) {
                // boundary timers are stopped with iteration 1
                StepTimeout.stop(ctx.getPid(), boundaryTimerEvent.getStepId(), 1, qos.isVolatileTracking());
            }
        }
    }

    private void setupInterruptableStep(String svc) throws ProcessException {
        BaseStep step = ctx.getStepDef();
        if (step.isHiddenEndStep()) {
            return;
        }
        if (step.hasStepTimeout()) {
            // A step with its own timeout registers this agent and the current protocol info as an
            // interruptable invoke, then starts its step timer with the input pipe.
            StepInvoke.addStepInvoke(this, svc, inPipe, getStateProtocolInfo());
            StepTimeout.createStepTimer(ctx.getPid(), ctx.getFrag(), step, ctx.getStepIter(), inPipe);
        } else if (!isSplitStepOutputExec()) {
            // A cancelling boundary event also needs the registered invoke, except on business
            // rule tasks.
            if (BoundaryEventHandler.hasCancelEvent(step) && !(step instanceof BusinessRuleTask)) {
                StepInvoke.addStepInvoke(this, svc, inPipe, getStateProtocolInfo());
            }
            if (!(step instanceof Subprocess)) {
                // boundary timers are not started for an inline subprocess here
                startBoundaryTimers();
            }
        }
    }

    private ProtocolInfoIf getStateProtocolInfo() {
        // Returns the protocol info of the current invoke, or null when the thread has no invoke
        // state.
        InvokeState invokeState = InvokeState.getCurrentState();
        if (invokeState != null) {
            return invokeState.getProtocolInfoIf();
        }
        return null;
    }

    private void startBoundaryTimers() throws ProcessException {
        // Starts one step timer per boundary timer event, each with the current inPipe.
        List<BoundaryTimerEvent> boundaryTimerEvents = BoundaryEventHandler.getBoundaryTimerEvents(ctx.getStepDef());
        for (BoundaryTimerEvent boundaryTimerEvent : boundaryTimerEvents) {
            StepTimeout.createStepTimer(ctx.getPid(), ctx.getSid(), ctx.getFrag(), boundaryTimerEvent, inPipe);
        }
    }

    private void clearJoinTimer(boolean volatileTracking) throws ProcessException {
        if ((ctx.getStepDef()).hasJoinTimeout()) {
            // Removes only the join-timeout entry of this pid, step and iteration.
            Storage.removeTimerEntry(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), volatileTracking, Timeout.JOIN_TIMEOUT_TYPE);
        }
    }

    private void handleJoinTimeoutStarting(boolean volatileTracking) throws ProcessException {
        // Dead-path events start no join timer.
        if (evt != null && !isDeadPathTransitionEvent()) {
            if (ctx.getStepDef().hasDynamicJoinTimeout()) {
                // A dynamic join timeout is computed from the pipe, so the pipe is built and kept
                // in joinTimeoutPipe for the timer.
                StepPipeline pipe = new StepPipeline();
                pipe.merge(evt);
                pipe.setProcessData(ctx.getRootInstance(), ctx.getSid(), ctx.getStepState().getTryCount(),  ctx.getStepState().getLoopCounter(), ctx.getFrag());
                joinTimeoutPipe = pipe.getPipe();
            }
            // Only the first waiting event starts the timer; later events find the existing entry
            // for this pid, step and iteration.
            if ((ctx.getStepDef()).hasJoinTimeout()
                && !Storage.hasTimerEntry(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), volatileTracking, Timeout.JOIN_TIMEOUT_TYPE)) {
                ctx.getStepState();
                JoinTimeout.createJoinTimer(ctx.getPid(), ctx.getFrag(), ctx.getStepDef(), ctx.getStepIter(), joinTimeoutPipe, qos);
            }
        }
    }

    private boolean handleNonRunningStatus()
        throws ProcessException {
        // Returns true when the step must not run. The walk below may replace the status read here
        // before the checks use it.
        boolean volatileTracking = qos.isVolatileTracking();
        boolean unrunnable = false;
        String spid = null;
        ProcessStatus stat = Storage.getStatus(ctx.getPid(), false, volatileTracking);
        ProcessData stack = ctx.getProcessStack();

        // Applies to an inline subprocess, which has parent step type 3 (the type
        // launchInlineSubprocess gives it). The walk checks this instance and then each instance
        // fetched from ppids, stopping once it fetches the root instance. A completed instance
        // stops the step and gives back its track unless the event is a dead path. After the walk,
        // stat holds the root instance's status.
        if (stack != null && stack.getParentStepType() == 3) {
            spid = ctx.getPid();
            String [] ppids = stack.getParentInstanceStack();
            int i=0;
            do {
                if (stat.isCompleted(ctx.getFrag().isFailedNotEscalatedConsideredComplete())) {
                    if (!isDeadPathTransitionEvent()) {
                        updateTrackCount(volatileTracking, -1, null);
                    }
                    return true;
                }
                stat = Storage.getStatus(ppids[i], false, volatileTracking);
            } while (!ctx.getRootInstance().equals( ppids[i++] ));
        }

        // For status 2, the event is queued first. If the root instance also has status 2, the
        // step is added to the root's suspension list and waits. Otherwise the event just queued
        // is removed again and the step runs.
        if (stat.getStatus() == 2) {
            Storage.enqueueStepEvent(evt, volatileTracking);
            ProcessStatus currentStat = Storage.getStatus(ctx.getRootInstance(), false, volatileTracking);
            if (currentStat.getStatus() == 2) {
                MessageLogger.logExecution(ctx.getModelIdentifier(), spid, 5, PRTMessageConstants.SDA_PROCSTATS,
                                           spid, ctx.getSid());
                Storage.pushSuspensionList(ctx.getRootInstance(), spid, ctx.getSid());
                unrunnable = true;
            } else {
                Set eventSet = new HashSet();
                eventSet.add(EventIdentifier.createEventIdentifier(evt));
                Storage.dequeueStepEvents(ctx.getPid(), ctx.getSid(), eventSet, volatileTracking);
                unrunnable = false;
            }
        } else if (stat.isCompleted(ctx.getFrag().isFailedNotEscalatedConsideredComplete())
                   || stat.getStatus() == 7
                   || (stat.getStatus() == 0
                       && qos.isVolatileTracking()
                       && StorageMemory.pidWasDecached(ctx.getPid())) ) {
            // Completed instances stop the step, and so do status 7 and status 0 when tracking is
            // volatile and the pid was already removed from the memory cache. A cancel-track event
            // still runs. A stopped step gives back its track unless the event is a dead path.
            boolean isCancelTrack = getCancelTrack(stat);
            if (isCancelTrack) {
                unrunnable = false;
            } else {
                if (!isDeadPathTransitionEvent()) {
                    updateTrackCount(volatileTracking, -1, null);
                }
                unrunnable = true;
            }
        } else if (stat.getStatus() == 6) {
            // For status 6 the step runs, after possibly moving the instance to another model
            // version.
            handleVersionChange();
        } else if (stat.getStatus() == 0) {
            // Any other status 0 stops the step without changing the track count.
            unrunnable = true;
        }

        return unrunnable;
    }

    private boolean getCancelTrack(ProcessStatus stat) {
        // Checked only for status 7 with an event. A transition event counts when its pipe carries
        // the cancel-track mark; a published document event counts in every case.
        boolean isCancelTrack = false;
        if (stat.getStatus() == 7 && evt != null) {
            if (evt instanceof TransitionEvent) {
                StepPipeline evtPipe = new StepPipeline(((TransitionEvent)evt).getPipe());
                isCancelTrack = evtPipe.hasCancelTrack();
            } else if (evt instanceof PublishedDocEvent) {
                isCancelTrack = true;
            }
        }

        return isCancelTrack;
    }

    /**
     * Returns whether the incoming transition event pipeline is marked as a process-wide error track.
     */
    private boolean isProcessWideErrorTrack() {
        // Events that are not transition events do not count.
        boolean isErrorTrack = false;
        if (evt instanceof TransitionEvent) {
            StepPipeline evtPipe = new StepPipeline(((TransitionEvent)evt).getPipe());
            isErrorTrack = evtPipe.isProcessWideErrorTrack();
        }

        return isErrorTrack;
    }

    private void handleVersionChange() throws ProcessException {
        //Only change version for input exec
        if (!ctx.isInputExec()) {
            return;
        }

        // A version change held in memory for this instance wins; otherwise the model's enabled
        // version is used.
        String changeVersion = StorageMemory.getVersionChange(ctx.getPid());
        if (changeVersion == null) {
            changeVersion = Storage.whichModelVersionEnabled(ctx.getModelIdentifier().getModelId());
        }

        // Nothing changes when the instance already runs the chosen version.
        if (!ctx.getModelIdentifier().getModelVersion().equals(changeVersion)) {
            MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_CHANGE_VERSION,
                                       ctx.getPid(), ctx.getSid(), ctx.getModelIdentifier().getModelVersion(), changeVersion);

            String sid = ctx.getSid();
            ModelIdentifier modelIdentifier = new ModelIdentifier(ctx.getModelIdentifier().getModelId(), changeVersion);
            // The same step id must exist in the new version. If no fragment holds it, the
            // ProcessException thrown here reaches handleServiceError through pre-processing.
            PRTFragmentDef frag = ModelIndexer.getFragmentForStep(modelIdentifier, sid);
            if (frag == null) {
                // No matching fragment for that step in that version
                throw new ProcessException(PRTExceptionConstants.EXC_SDC_CHANGE_VERSION,
                                           ArrayUtils.ary(ctx.getPid(), modelIdentifier.getModelId(), sid,
                                                          ctx.getModelIdentifier().getModelVersion(), changeVersion));
            }
            BaseStep stepDef = frag.getStep(sid);
            // qos and ctx are rebuilt for the new version on the input side, with the same pid,
            // step id and base pipe; the event is kept as it is.
            qos = Storage.getModelQoS(modelIdentifier);
            ctx = new StepDispatcherContext(ctx.getPid(), frag, stepDef, sid, qos.optimizeVolatileTracking(stepDef), ctx.getBasePipe(), qos, true);
        }
    }

    private String getUUIDForDuplicateDetection() {
        String uuid = null;
        // An id is looked up only under four conditions: the duplicate check property is on,
        // tracking is not volatile, the current thread runs for a trigger, and that trigger has
        // in-doubt detection. Every other case returns null.
        if (PRTProperties.checkDuplicates && !qos.isVolatileTracking()) {
            String triggerName = IntegrationServer.getTriggerName();
            if (triggerName == null) {
                return null;
            }
            boolean isTriggeredByJMS = JMSUtils.triggeredByJMS();
            if (!ModelManager.isInDoubtDetection(triggerName, isTriggeredByJMS)) {
                return null;
            }
            IData evtdata = null;
            // Published documents keep the envelope in their content and transition events keep it
            // in their pipe; other events yield no id.
            if (evt instanceof PublishedDocEvent) {
                evtdata = ((PublishedDocEvent)evt).getContent();
            } else if (evt instanceof TransitionEvent) {
                evtdata = ((TransitionEvent)evt).getPipe();
            } else {
                return null;
            }
            IDataCursor evtdataCursor = evtdata.getCursor();
            IData envelope = IDataUtil.getIData(evtdataCursor, "_env");
            if (envelope != null) {
                IDataCursor envelopeCursor = envelope.getCursor();
                // JMS triggers use the envelope's JMSMessageID; other triggers use its uuid.
                if (isTriggeredByJMS) {
                    uuid = IDataUtil.getString(envelopeCursor, "JMSMessageID");
                } else {
                    uuid = IDataUtil.getString(envelopeCursor, "uuid");
                }
                envelopeCursor.destroy();
            }
            evtdataCursor.destroy();
        }

        return uuid;
    }

    private boolean handleRetriesExceeded() throws ProcessException {
        boolean tooManyTries = false;
        // A retry limit of 0 or less disables the check. With a limit of 3, iterations 1 to 3 run
        // and iteration 4 is over the limit.
        if ((ctx.getStepDef()).getRetryMax() > 0 && ctx.getStepIter() > (ctx.getStepDef()).getRetryMax()) {
            AuditStep.logStepTooManyTries(qos, ctx.getModelIdentifier(),
                                          ctx.getPid(),
                                          ctx.getStepDef().getLogSid(), ctx.getStepIter(),
                                          ctx.getStepDef().isISStep(), ctx.getStepDef().getIsStart());
            // The step's queued events are dropped because the step will not run with them.
            Storage.dequeueStepEvents(ctx.getPid(), ctx.getSid(), ctx.isUseVolatileTracking());

            handleRetriesExceededTransition();
            tooManyTries = true;
        }
        return tooManyTries;
    }

    private void handleRetriesExceededTransition() throws ProcessException {
        boolean takeRetryTransition = false;
        boolean takeStepErrorTransition = false;
        BaseStep sdef = ctx.getStepDef();
        // First, check step's RetriesExceeded transition
        PRTTransitionOutputDef trans = sdef.getRetryTransition();
        // Routes in priority order: the step's RetriesExceeded transition, then its prioritized
        // error transition. An error transition of type 3 is taken but not flagged as a step error
        // transition.
        if (trans == null) {
            // no RetriesExceeded transition; check step's Error transition
            trans = sdef.getErrorTransitionPrioritized();
            if (trans != null && trans.type != 3) {
                takeStepErrorTransition = true;
            }
        } else { // RetriesExceeded transition
            takeRetryTransition = true;
        }
        MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_RETRIES, ctx.getPid(), ctx.getSid());
        if (trans != null && !trans.targetStepId.equals(ctx.getSid())) {
            boolean log = (trans.type != 3);
            String logsid = ctx.getStepDef().getLogSid();
            // Transition types 1 and 4 log against the step's container instead of the step
            // itself.
            if (trans.type == 1
                || trans.type == 4) {
                logsid = sdef.getContainerId();  // log against the container
            }
            // For type 1, the transition carries the stored pipeline of the container's start step
            // rather than this step's pipe.
            if (trans.type == 1) {
                // Set the inPipe to the container start step pipeline.
                BaseStep stepDef = ctx.getStepDef().getContainerStartStep();
                String pipeSid = stepDef.getStepId();
                StepState stepState = Storage.getStepState(ctx.getPid(), pipeSid, qos.isVolatileTracking());
                inPipe = StepDispatcherContext.getPipe(ctx.getPid(), pipeSid, qos, stepState, ctx.getFrag());
            }
            inPipe = ExceptionTransition.addExceptionInfoToPipe(inPipe, "RetriesExceeded", logsid, ctx.getStepIter(), null);
            boolean useOptimizeLocally = (ctx.getFragId().equals(trans.targetServerId) &&
                                         qos.isOptimizeLocally() &&
                                         !ctx.isDebug());
            sendTransition(trans, inPipe, useOptimizeLocally, log, logsid, true);
            // Dead paths follow the same choice: RetriesExceeded, error, or neither.
            if (takeRetryTransition) {
                handleDeadPath(false, false, true, false, null, ctx.getPid(), ctx.getStepDef(), qos, ctx.isDebug());
            } else if (takeStepErrorTransition) {
                // dead path for currently running children if takes Error transition
                handleDeadPath(true, false, false, false, null, ctx.getPid(), ctx.getStepDef(), qos, ctx.isDebug());
            } else {
                handleDeadPath(false, false, false, false, null, ctx.getPid(), ctx.getStepDef(), qos, ctx.isDebug());
            }
        } else {
            // Without a usable transition the instance fails. The queue is cleared first only when
            // the fragment escalates unhandled failures.
            if (ctx.getFrag().escalateUnhandledFailures()) {
                Storage.dequeueStepEvents(ctx.getPid(), ctx.getSid(), ctx.isUseVolatileTracking());
            }
            InstanceManager.requestFail(ctx.getPid(), ctx.getModelIdentifier());
        }
    }

    private void handleStepWaitLogging(String uuid, String logSid) throws ProcessException {
        // Hidden end steps and split output sides log no wait.
        if (!ctx.getStepDef().isHiddenEndStep() &&
            !isSplitStepOutputExec()) {
            // Every wait logged here is marked external and cross-referenced under "W" when a
            // duplicate-detection id exists.
            boolean externalStep = true;
            debuggerHandleStepWaitLogging();
            AuditStep.logStepWait(qos, ctx.getModelIdentifier(), ctx.getPid(), logSid, ctx.getStepIter(),
                                  externalStep, ctx.getStepDef().getIsStart(), null);
            if (uuid != null) {
                StorageJDBC.putPidUUIDXRef(uuid, ctx.getModelIdentifier(), ctx.getPid(), logSid, ctx.getStepIter(), externalStep, "W");
            }
        }
    }

    /**
     *
     * This method is called on confirming that the step is waiting and updates the debugger.
     */
    private void debuggerHandleStepWaitLogging() {
        if(ctx.isDebug()){
            try {
                String stepIter = "1";
                if(ctx.getStepIter() != null){
                    stepIter = ctx.getStepIter().toString();
                }
                DebugController controller = DebugController.getInstance();
                //Update the debugger with current step execution status with zero wait time
                controller.logStepStatus( ctx.getPid(), ctx.getSid(), String.valueOf(ctx.getStepState().getLoopCounter()),
                                          stepIter, ctx.getStepDef() instanceof UserTask, 0L, 0L, 16);
            }
            catch (Exception e) {
                MessageLogger.exceptionDebugger(5002, e, ctx.getPid(), ctx.getSid() );
            }
        }
    }

    /**
     * Performs default logging of a step's input
     */
    private void handleStepStartLogging(String uuid, String subprocess) throws ProcessException {
        String logSid = ctx.getStepDef().getLogSid();
        boolean isISStep = ctx.getStepDef().isISStep();
        // Hidden end steps and split output sides log no start, so a pair logs its start from its
        // start side.
        if (!ctx.getStepDef().isHiddenEndStep() &&
            !isSplitStepOutputExec()) {
            debuggerHandleStepStartLogging();
            AuditStep.logStepStart(qos, ctx.getModelIdentifier(), ctx.getPid(), logSid, ctx.getStepIter(),
                                   ctx.getStepDef().getLoggedInputFields(), inPipe, isISStep,
                                   ctx.getStepDef().getIsStart(), subprocess, ctx.getProcessStack());
            // With a duplicate-detection id, the start is cross-referenced under "S";
            // post-processing later updates that entry.
            if (uuid != null) {
                StorageJDBC.putPidUUIDXRef(uuid, ctx.getModelIdentifier(), ctx.getPid(), logSid, ctx.getStepIter(), isISStep, "S");
            }
            // Custom input fields are logged after the standard start audit.
            handleCustomDataLogging(true);
        }
    }

    /**
     * If operating in debug mode, then this method is used to update the debugger of a step
     * initiating its execution.
     */
    private void debuggerHandleStepStartLogging() {
        if (ctx.isDebug()) {
            DebugController controller = DebugController.getInstance();
            try {
                String stepIter = "1";
                if ( ctx.getStepIter() != null ) {
                    stepIter = ctx.getStepIter().toString();
                }
                controller = DebugController.getInstance();
                controller.logStepStatus( ctx.getPid(), ctx.getSid(), String.valueOf(ctx.getStepState().getLoopCounter() ),
                                          stepIter, ctx.getStepDef() instanceof UserTask, new Date().getTime(), 0L, 1);
            }
            catch (Exception e) {
                MessageLogger.exceptionDebugger(5002, e, ctx.getPid(), ctx.getSid() );
            }
        }
    }

    /**
     * Performs default logging of a step's output
     */
    private void handleStepEndLogging(IData outPipe) throws ProcessException {
        // Skipped for hidden start steps, split input sides, task errors and a null pipe. A task
        // reporting an error is logged through handleStepFailLogging instead.
        if (!ctx.getStepDef().isHiddenStartStep() &&
            !isSplitStepInputExec() &&
            !taskError &&
            (outPipe != null)) {
            debuggerHandleStepEndLogging();
            AuditStep.logStepEnd(qos, ctx.getModelIdentifier(), ctx.getPid(), ctx.getStepDef().getLogSid(), ctx.getStepIter(),
                                 ctx.getStepDef().getLoggedOutputFields(), outPipe, ctx.getStepDef().isISStep(),
                                 ctx.getStepDef().getIsStart());
            handleCustomDataLogging(false);
        }
    }

    /**
     * If operating in debug mode, logs the step end status to the debugger
     * and cleans up boundary event context.
     *
     */
    private void debuggerHandleStepEndLogging() {
        if (ctx.isDebug()) {
            try {
                String stepIter = "1";
                if(ctx.getStepIter() != null){
                    stepIter = ctx.getStepIter().toString();
                }
                DebugController controller = DebugController.getInstance();
                controller.logStepStatus( ctx.getPid(), ctx.getSid(), String.valueOf(ctx.getStepState().getLoopCounter() ), stepIter, ctx.getStepDef() instanceof UserTask, 0L, new Date().getTime(), 2);
                // The debugger's boundary event context for this step is cleared once the step has
                // ended.
                controller.cleanupBoundaryEventContextAndStatus(ctx.getPid(), ctx.getSid());
            }
            catch (Exception e) {
                MessageLogger.exceptionDebugger(5002, e, ctx.getPid(), ctx.getSid() );
            }
        }
    }

    /**
     * Performs default logging of a step loop's start
     */
    private void handleStepLoopStartLogging() throws ProcessException {
        // Each loop iteration start is audited with the current loop counter and the logged input
        // fields read from inPipe.
        AuditStepLoop.logStepLoopStart(qos, ctx.getModelIdentifier(), ctx.getPid(), ctx.getStepDef().getLogSid(),
                                       ctx.getStepIter(), ctx.getStepState().getLoopCounter(),
                                       ctx.getStepDef().getLoggedInputFields(), inPipe, ctx.getStepDef().isISStep());
        debuggerHandleStepLoopStartLogging();
        handleCustomLoopDataLogging(true);
    }

    /**
     *
     * Method updates the debugger after an step-loop is started
     *
     */
    private void debuggerHandleStepLoopStartLogging() {
        if(ctx.isDebug()){
            try {
                DebugController controller = DebugController.getInstance();
                String stepIter = null;
                if( ctx.getStepIter() != null )
                    stepIter = ctx.getStepIter().toString();
                controller.logStepStatus( ctx.getPid(), ctx.getSid(), String.valueOf(ctx.getStepState().getLoopCounter() ), stepIter, ctx.getStepDef() instanceof UserTask, new Date().getTime(), 0L, 1 );
            }
            catch (Exception e) {
                MessageLogger.exceptionDebugger(5002, e, ctx.getPid(), ctx.getSid() );
            }
        }
    }

    /**
     * Performs default logging of a step loop's end
     */
    private void handleStepLoopEndLogging() throws ProcessException {
        // On the loop path of handlePostStepProcessing, the loop end is audited before inPipe is
        // replaced by the next iteration's result.
        AuditStepLoop.logStepLoopEnd(qos, ctx.getModelIdentifier(), ctx.getPid(), ctx.getStepDef().getLogSid(),
                                     ctx.getStepIter(), ctx.getStepState().getLoopCounter(),
                                     ctx.getStepDef().getLoggedOutputFields(), inPipe, ctx.getStepDef().isISStep());
        debuggerHandleStepLoopEndLogging();
        handleCustomLoopDataLogging(false);
    }

    /**
     * Updates the debugger after a step-loop iteration has ended.
     *
     */
    private void debuggerHandleStepLoopEndLogging() {
        if(ctx.isDebug()){
            try {
                DebugController controller = DebugController.getInstance();
                String stepIter = null;
                if( ctx.getStepIter() != null ){
                    stepIter = ctx.getStepIter().toString();
                }
                controller.logStepStatus( ctx.getPid(), ctx.getSid(), String.valueOf(ctx.getStepState().getLoopCounter() ), stepIter, ctx.getStepDef() instanceof UserTask, 0L, new Date().getTime(), 2);
            }
            catch (Exception e) {
                MessageLogger.exceptionDebugger(5002, e, ctx.getPid(), ctx.getSid() );
            }
        }
    }

    /**
     * Performs user-defined logging of all loop data associated with this step
     */
    private void handleCustomLoopDataLogging(boolean logInput) throws ProcessException {
        // Uses the step's custom logged inputs or outputs; a step with none logs nothing.
        PRTLoggedFieldDef[] logged = logInput ? ctx.getStepDef().getLoggedInputs() :
            ctx.getStepDef().getLoggedOutputs();
        int msgCode = logInput ? PRTMessageConstants.SDA_LOG_STEP_LOOP_INPUT_DATA : PRTMessageConstants.SDA_LOG_STEP_LOOP_OUTPUT_DATA;

        if (logged != null) {
            MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, msgCode, ctx.getPid(), ctx.getSid());
            String logsid = ctx.getStepDef().getLogSid();
            AuditCustomData.logCustomLoopData(ctx.getPid(), logsid, ctx.getStepIter(), ctx.getStepState().getLoopCounter(),
                                              logged, logInput, inPipe);
        }
    }

    private void handleStepUnsatisfiedJoinLogging() throws ProcessException {
        debuggerHandleStepUnsatisfiedJoinLogging();
        // The unsatisfied join is audited with no pipe.
        AuditStep.logStepUnsatisfiedJoin(qos, ctx.getModelIdentifier(), ctx.getPid(), ctx.getStepDef().getLogSid(), ctx.getStepIter(),
                                         null, ctx.getStepDef().isISStep(), ctx.getStepDef().getIsStart());
    }

    private void debuggerHandleStepUnsatisfiedJoinLogging() {
        if (ctx.isDebug()) {
            try {
                String stepIter = "1";
                if(ctx.getStepIter() != null){
                    stepIter = ctx.getStepIter().toString();
                }
                DebugController controller = DebugController.getInstance();
                controller.logStepStatus( ctx.getPid(), ctx.getSid(), String.valueOf(ctx.getStepState().getLoopCounter() ), stepIter, ctx.getStepDef() instanceof UserTask, 0L, new Date().getTime(), AuditStatus.UNSATISFIED_JOIN_INT.intValue());
            } catch (Exception e) {
                e.printStackTrace( System.out );
            }
        }
    }

    /**
     * Logs the transition that will be generated from a step.
     * Suppresses hidden start and hidden end step aspects for logging.
     */
    private void handleTransitionLogging(PRTTransitionOutputDef trans, String srcSid) {
        // Source ids starting with "PRESUB_" or ending with "_Start" are not logged, and neither
        // are target ids ending with "_End". Both ids pass through BaseStep.getLogSid before
        // logging.
        if (!srcSid.startsWith("PRESUB_") && !srcSid.endsWith("_Start") && !trans.targetStepId.endsWith("_End")) {
            String logto = BaseStep.getLogSid(trans.targetStepId);
            String logsid = BaseStep.getLogSid(srcSid);
            AuditLogging.logTransition(qos, ctx.getModelIdentifier(), ctx.getPid(), logsid, logto, ctx.getStepIter());
        }
    }

    /**
     * Performs user-defined logging of all data associated with this step
     */
    private void handleCustomDataLogging(boolean logInput) {
        PRTLoggedFieldDef[] logged = logInput ? ctx.getStepDef().getLoggedInputs() :
            ctx.getStepDef().getLoggedOutputs();
        int msgCode = logInput ? PRTMessageConstants.SDA_LOG_STEP_INPUT_DATA : PRTMessageConstants.SDA_LOG_STEP_OUTPUT_DATA;

        // Custom fields are read from inPipe for both input and output logging.
        if (logged != null) {
            MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, msgCode, ctx.getPid(), ctx.getSid());
            String logsid = ctx.getStepDef().getLogSid();
            AuditCustomData.logCustomData(ctx.getPid(), logsid, ctx.getStepIter(), logged, logInput,
                                          inPipe, ctx.isModelTrackingEnabled());
        }
    }


    /**
     * Runs the step: invokes its service if it has one, otherwise handles
     * end terminate, end error, throw message/signal and boundary events.
     */
    private IData runStep() {
        BaseStep step = ctx.getStepDef();
        IData outPipe = null;
        String svc = null;

        int logLevel = qos.getLoggingLevel();

        // Split steps run their input mapping service on the input side and their output mapping
        // service on the output side; other steps use their single service name.
        if (step instanceof ISplitStep) {
            if (ctx.isInputExec()) {
                svc = ((ISplitStep)step).getInputMappingService();
            } else {
                svc = ((ISplitStep)step).getOutputMappingService();
            }
        } else {
            svc = step.getServiceName();
        }

        try {
            // A step with a service returns right after the invoke; the event handling below
            // applies only to steps without a service.
            if (svc != null) {
                MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_SVC, ctx.getPid(), ctx.getSid(),
                                           svc, ctx.getStepDef().getServicePackage());

                // The step's constant service inputs are merged into inPipe before the task data
                // is prepared, so the encoded copy includes them.
                prepareInputPipe(inPipe, ctx.getStepDef());
                // May throw when a returning task reports an error. The catch below then routes it
                // as a step error before any service runs.
                prepareTDEPipe(logLevel);
                // Timers and interruptable invokes registered here are removed by
                // clearInterruptableStep after the invoke.
                setupInterruptableStep(svc);
                if (PerformanceCollector.isPerfCollectionEnabled()) {
                    PerformanceCollector.addBizLogicStartTime(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), ctx.getModelIdentifier(), new Date());
                }

                // On their input side, business rule and case tasks run a chain of services;
                // everything else is one invoke.
                if (step instanceof BusinessRuleTask && ctx.isInputExec()) {
                    outPipe = invokeRuleEntity(inPipe, (BusinessRuleTask)step);
                } else if (step instanceof CaseUserTask && ctx.isInputExec()) {
                    outPipe = invokeCaseEntity(inPipe, (CaseUserTask)step);
                } else {
                    outPipe = invokeStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), svc, inPipe, ctx.getStepInvoke(), ctx.getStepDef());
                }
                if (PerformanceCollector.isPerfCollectionEnabled()) {
                    PerformanceCollector.addBizLogicEndTime(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), ctx.getModelIdentifier(), new Date());
                }
                clearInterruptableStep();

                return outPipe;
            }

            // Event steps pass their input pipe through as the output.
            outPipe = inPipe;

            if (step instanceof EndTerminateEvent) {
                handleEndTerminateEvent();
            } else if (step instanceof EndErrorEvent) {
                // An end error event routes its own error, and its null output stops
                // post-processing.
                handleEndErrorEvent(inPipe);
                outPipe = null;
            } else if (step instanceof EndMessageEvent || step instanceof IntermediateThrowMessageEvent ||
                       step instanceof EndSignalEvent || step instanceof IntermediateThrowSignalEvent ) {
                // Message and signal throw events hand the named document to
                // handleThrowMessageEvent.
                handleThrowMessageEvent(inPipe);
            } else if (step instanceof BoundaryEvent) {
                // handleBoundaryEvent acts only for interrupting boundary events; other boundary
                // events pass through.
                handleBoundaryEvent();
            }
        } catch (ProcessException exc) {
            // A ProcessException is routed as a step error with the input pipe, and any other
            // failure fails the instance. Each returns null, so execute skips post-processing.
            handleServiceError(exc, inPipe);
            outPipe = null;
        } catch (ISRuntimeException runtimeEx) {
            MessageLogger.exceptionExecutionStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), PRTMessageConstants.ST_DB_CONNECT_ERR2, runtimeEx, new Object[] {ctx.getPid(), ctx.getSid()});
            InstanceManager.requestFailHandled(ctx.getModelIdentifier(), ctx.getPid());
            outPipe = null;
        } catch (Exception exc) {
            MessageLogger.exceptionExecutionStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), PRTMessageConstants.SDA_ERR_GENERAL, exc, new Object[] {ctx.getPid(), ctx.getSid()});
            InstanceManager.requestFailHandled(ctx.getModelIdentifier(), ctx.getPid());
            outPipe = null;
        }

        return outPipe;
    }

    public static IData invokeStep(String pid, String sid, Integer stepIter, String svc, IData pipe,
                           StepInvoke stepInvoke, BaseStep sdef)
        throws ProcessException {
        IData outPipe = null;

        // With a registered invoke, it runs through ThreadManager.runTarget and its stored output
        // is returned. Otherwise the service is called through IntegrationServer.invokeWrapper
        // with the step's retry count and interval.
        if (stepInvoke != null) {
            ThreadManager.runTarget(stepInvoke);
            outPipe = stepInvoke.getOutput();
        } else {
            outPipe = IntegrationServer.invokeWrapper(pid, sid, stepIter, svc, pipe, sdef.getStepRetryCount(), sdef.getStepRetryInterval());
        }

        return outPipe;
    }

    private IData invokeRuleEntity(IData pipe, BusinessRuleTask ruleStep) throws Exception {
        // Three services run in order: input mapping, then the rule invoke service, then output
        // mapping. A null result from either of the first two returns null.
        IData ruleInputData = invokeRuleEntityService(ruleStep.getInputMappingService(), pipe);
        if (ruleInputData == null) {
            return null;
        }

        IData ruleInputPipe = Rule.prepareRuleInput(ruleInputData, ruleStep);
        IData ruleOutputPipe = invokeRuleEntityService("wm.businessrules.runtime.consumer:invoke", ruleInputPipe);
        if (ruleOutputPipe == null) {
            return null;
        }
        IData ruleOutputData = Rule.getRuleOutput(ruleOutputPipe, ruleStep);

        // The rule output is merged into the step pipe, which is what the output mapping service
        // receives.
        IDataUtil.merge(ruleOutputData, pipe);
        IData processData = (IData) ValuesEmulator.get(ruleOutputData, "ProcessData");
        String manualInvoked = null;
        if (processData != null) {
            manualInvoked = (String) ValuesEmulator.get(processData, "manualAction");
        }
        // A manualAction value other than "false" returns the pipe without output mapping, and the
        // context stays on the input side.
        if (manualInvoked!= null && !manualInvoked.equals("false")) {
            return pipe;
        }

        // Switching to the output side makes post-processing treat this single run as the split
        // step's output side.
        ctx.setInputExec(false);
        return invokeRuleEntityService(ruleStep.getOutputMappingService(), pipe);
    }

    private IData invokeRuleEntityService(String svc, IData pipe) throws ProcessException {

        // The step definition's service name is overwritten, so a later handleServiceError reports
        // the mapping or rule service that was running.
        ctx.getStepDef().setServiceName(svc);
        return invokeStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), svc, pipe, ctx.getStepInvoke(), ctx.getStepDef());
    }

    private IData invokeCaseEntity(IData pipe, CaseUserTask caseStep) throws Exception {
        // Only the input mapping runs here. Its result becomes a case input that is queued, and
        // the original pipe is returned as the output.
        IData caseInputData = invokeCaseEntityService(caseStep.getInputMappingService(), pipe);
        if (caseInputData == null) {
            return null;
        }

        if (evt != null) {
            // The triggering event is queued for the step before the case is queued.
            Storage.enqueueStepEvent(evt, qos.isVolatileTracking());
        }

        IData caseInputPipe = Case.prepareCaseInput(caseInputData, caseStep);

        aacase.queueCase(caseInputPipe);
        return pipe;
    }

    private IData invokeCaseEntityService(String svc, IData pipe) throws ProcessException {

        ctx.getStepDef().setServiceName(svc);
        return invokeStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), svc, pipe, ctx.getStepInvoke(), ctx.getStepDef());
    }


    /**
     * This handles the steps after step execution is over. Things like logging of step data, increments
     * loop iteration etc are handled here.
     *
     * @param outPipe
     * @param evaluateLoop- A flag indicates that if looping has to be done. This flag is required as there is a special case
     * for HiddenStart steps where using the same StepState need to be swapped.
     * @return
     */
    private boolean handlePostStepProcessing(IData outPipe, boolean evaluateLoop) {
        try {
            // The loop branch covers steps that run both sides in one agent: split output sides
            // and hidden end steps that are neither container start nor container end. Container
            // end loops are handled by sendOutputEvents.
            if (evaluateLoop &&
                (isSplitStepOutputExec() || ctx.getStepDef().isHiddenEndStep()) &&
                !ctx.getStepDef().isContainerStart() &&
                !ctx.getStepDef().isContainerEnd()) {
                LoopCharacteristic loopCharacteristic = ctx.getStepDef().getLoopCharacteristic();
                if (loopCharacteristic != null) {
                    //Log the end of this step iteration since split steps do both input and output in the same execution
                    handleStepLoopEndLogging();

                    // continueLoop receives the output pipe and the current loop counter.
                    if (LoopEval.continueLoop(loopCharacteristic, outPipe, ctx.getStepState().getLoopCounter())) {
                        // Reverse the try count for this start step so the while loop proceeds through all tries properly
                        if (ctx.getStepDef().isHiddenEndStep()) {
                            ctx.getStepState().setTryCount(ctx.getStepState().getTryCount() - 1);
                        }
                        incrementLoopCounter();

                        // A split step goes back to its input side; a dynamic call activity first
                        // drops the queued returns of the finished iteration.
                        if ((isSplitStepOutputExec())) {
                            if (ctx.getStepDef() instanceof CallActivity && ((CallActivity)ctx.getStepDef()).isDynamic()) {
                                handleQueueCleaning();
                            }
                            ctx.setInputExec(true);
                        } else {
                            // A hidden end step cleans its queue and becomes its matching start
                            // step without saving state.
                            handleQueueCleaning();
                            swapWithMatchingStep(false);
                        }
                        //Log the start of this step iteration since split steps do both input and output in the same execution
                        handleStepLoopStartLogging();
                        // The next iteration runs at once in this agent, and its result becomes
                        // inPipe. sendOutputEvents then sends it; on a split input side that sends
                        // no output transitions but may launch call activities and subprocesses.
                        inPipe = runStep();
                        debuggerHandlePostStepProcessing(outPipe);
                        sendOutputEvents(inPipe);
                        // A hidden end step that swapped to its start step swaps back, so the
                        // context ends on the end step.
                        if (ctx.getStepDef().isHiddenStartStep()) { //Container start step check HiddenStartStep
                            swapWithMatchingStep(false);
                        }
                        return true;
                    } else {
                        // reset LoopCounter for all iterations of loop complete
                        resetLoopCounter();
                    }
                }
            }
            // On normal completion, end audit, queue cleaning and debugger data come before any
            // output is sent.
            handleStepEndLogging(outPipe);
            handleQueueCleaning();

            debuggerHandlePostStepProcessing(outPipe);
            if (outPipe != null) {
                try {
                    // A task error found earlier is raised here and routed as a step error instead
                    // of sending outputs.
                    handleTaskError();
                    sendOutputEvents(outPipe);
                } catch (ProcessException exc) {
                    // The result of error routing becomes the result of post-processing.
                    return handleServiceError(exc, outPipe);
                } catch (ISRuntimeException runtimeEx) {
                    MessageLogger.exceptionExecutionStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), PRTMessageConstants.ST_DB_CONNECT_ERR1, runtimeEx, ctx.getPid());
                    InstanceManager.requestFailHandled(ctx.getModelIdentifier(), ctx.getPid());
                    return false;
                }
            }

            // The duplicate-detection entry written at start is updated once the step has
            // completed.
            String uuid = getUUIDForDuplicateDetection();
            if (uuid != null) {
                StorageJDBC.updatePidUUIDXref(uuid, ctx.getModelIdentifier());
            }

            return true;
        } catch (Exception exc) {
            // Any other failure fails the instance and returns false, so execute returns null.
            MessageLogger.exceptionExecutionStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), PRTMessageConstants.SDA_ERR_GENERAL, exc, new Object[] {ctx.getPid(), ctx.getSid()});
            InstanceManager.requestFailHandled(ctx.getModelIdentifier(), ctx.getPid());
            return false;
        }
    }

    // Stores the step output data in the debugger
    private void debuggerHandlePostStepProcessing(IData outPipe) throws ProcessException {
        if (ctx.isDebug()) {
            DebugController controller = DebugController.getInstance();
            DebugRun run = controller.getRun(ctx.getPid());

            // The pipe is stored against step id, loop counter and step iteration.
            run.addStepPipeData(ctx.getPid(), ctx.getStepDef().getStepId(), ctx.getStepState().getLoopCounter(), ctx.getStepIter(), outPipe);
        }
    }

    private void incrementLoopCounter() throws ProcessException {
        // The loop counters of this step and its matching step are both raised and saved, so both
        // sides of a pair report the same iteration, e.g. 2 becomes 3 on each.
        ctx.getStepState().setLoopCounter(ctx.getStepState().getLoopCounter() + 1);

        Storage.saveStepState(ctx.getStepState(), qos.isVolatileTracking());

        BaseStep matchingStep = ctx.getStepDef().getMatchingStep();
        if (matchingStep != null) {
            StepState matchingStepState = Storage.getStepState(ctx.getPid(), matchingStep.getStepId(), qos.isVolatileTracking());
            matchingStepState.setLoopCounter(matchingStepState.getLoopCounter() + 1);
            Storage.saveStepState(matchingStepState, qos.isVolatileTracking());
        }
    }

    private void resetLoopCounter() throws ProcessException {
        // Resets and saves the counter on both sides of the pair, as incrementLoopCounter raises
        // it.
        ctx.getStepState().resetLoopCounter();

        Storage.saveStepState(ctx.getStepState(), qos.isVolatileTracking());
        BaseStep matchingStep = ctx.getStepDef().getMatchingStep();
        if (matchingStep != null) {
            StepState matchingStepState = Storage.getStepState(ctx.getPid(), matchingStep.getStepId(), qos.isVolatileTracking());
            matchingStepState.resetLoopCounter();
            Storage.saveStepState(matchingStepState, qos.isVolatileTracking());
        }
    }

    // Task related. If there is an error then the status in the pipeline will be "error".
    private void handleTaskError() throws ProcessException {
        if (taskError) {
            // Raised again with the message read from TaskCompletionInfo.
            throw new ProcessException(PRTExceptionConstants.EXC_SDA_TDE_ERR, "error", taskErrorMsg);
        }
    }

    private void handleQueueCleaning() throws ProcessException {
        // && binds tighter than ||. Queues stay when a step with a starting queue is on its
        // container start or split input side, and a subprocess step definition keeps its queues
        // in every case.
        if (ctx.getStepDef().isStartingQueueNeeded() &&
            (ctx.getStepDef().isContainerStart() || isSplitStepInputExec()) ||
             ctx.getStepDef() instanceof SubprocessStepDef) {
            // Do nothing. Steps with starting queues keep their queues between start & end
            return;
        }

        // The output side of a dynamic call activity drops its queued returns; a parallel step
        // drops only those of its current iteration.
        if (ctx.getStepDef() instanceof CallActivity && ((CallActivity)ctx.getStepDef()).isDynamic() && !ctx.isInputExec()) {
            if(ctx.getStepDef().isParallelExecute()) {
                // dequeue for matching iteration
                Storage.dequeueStepEvents(ctx.getPid(), ctx.getSid(),ctx.getStepIter().intValue(), qos.isVolatileTracking());
            } else {
               Storage.dequeueStepEvents(ctx.getPid(), ctx.getSid(), qos.isVolatileTracking());
            }
        }

        // A container end step clears its start step's starting queue and every event queued for
        // itself, then stops.
        if (ctx.getStepDef().isContainerEnd()) {
            dequeueMatchingStep();
            Storage.dequeueAllStepEvents(ctx.getPid(), ctx.getSid(), ctx.isUseVolatileTracking());
            return;
        }
        // A subprocess end also clears its matching start step's queue, then goes on to its own
        // queue.
        if (ctx.getStepDef().isSubEnd()) {
            dequeueMatchingStep();
        }

        if (useStepQueue() || ctx.getStepDef().isStartingQueueNeeded()) {
            // A parallel subprocess end drops only the events of its current iteration.
            if(ctx.getStepDef().isSubEnd() && ctx.getStepDef().isParallelExecute()) {
                // dequeue for matching iteration
                Storage.dequeueStepEvents(ctx.getPid(), ctx.getSid(),ctx.getStepIter().intValue(), ctx.isUseVolatileTracking());
            }else {
               Storage.dequeueStepEvents(ctx.getPid(), ctx.getSid(), ctx.isUseVolatileTracking());
            }
        }

    }

    private void dequeueMatchingStep() throws ProcessException{
        BaseStep startDef = ctx.getStepDef().getMatchingStep();
        // Only a matching step that keeps a starting queue has anything to drop.
        if (startDef != null && startDef.isStartingQueueNeeded()) {
            Storage.dequeueStepEvents(ctx.getPid(), startDef.getStepId(), qos.isVolatileTracking());
        }
    }

    /**
     * Merges the service input configured in the given step definition
     * into the input pipeline.
     */
    public static void prepareInputPipe(IData inPipe, BaseStep sdef) {
        // Inject in constants
        IData sip = sdef.getServiceInput();
        // Constants configured as service input on the step are merged into the given pipe; a step
        // without them leaves it unchanged.
        if (sip != null) {
            IDataUtil.merge(sip, inPipe);
        }

    }


    private void prepareTDEPipe(int logLevel) throws ProcessException {
        // At most one of the two acts on a given run: input preparation on the input side of human
        // and rule tasks, and the status check on their output side.
        handleTDEInputPipe(logLevel);
        checkTDEReturnStatus();
    }

    private void handleTDEInputPipe(int logLevel) throws ProcessException {
        // Prepared for the input side of UserTask and BusinessRuleTask steps, and for every
        // PRTPreTDEStep.
        if ((ctx.getStepDef() instanceof UserTask && ctx.isInputExec()) ||
            (ctx.getStepDef() instanceof PRTPreTDEStep) || 
            (ctx.getStepDef() instanceof BusinessRuleTask && ctx.isInputExec())) {
            IData pipeCopy = null;
            try {
                // A deep copy is encoded, so removing task data from it leaves inPipe unchanged.
                pipeCopy = IDataUtil.deepClone(inPipe);
            } catch (IOException ioe) {
                throw new ProcessException(ioe, PRTExceptionConstants.EXC_STORE_CLONEER);
            }
            IDataCursor pipeCopyCursor = pipeCopy.getCursor();
            IDataUtil.remove(pipeCopyCursor, "TaskCompletionInfo");
            IDataUtil.remove(pipeCopyCursor, "TaskData");

            // add ProcessInstanceID
            ProcessData stack = ctx.getProcessStack();
            int parentStepType = stack.getParentStepType();
            // ProcessInstanceID is added only for parent step types 3, 1 and 0.
            if(stack.getParentStepType() == 3 ||
               parentStepType == 1 ||
               parentStepType == 0) {
                IDataUtil.put(pipeCopyCursor, "ProcessInstanceID", AuditLogging.getProcessID(ctx.getPid()));
            }
            pipeCopyCursor.destroy();
            // The encoded copy is stored in ProcessData under _PRT_PRIVATE_PIPELINE_; inPipe must
            // already contain ProcessData.
            byte[] pipeBytes = IDataCodingUtil.binEncode(pipeCopy);
            IDataCursor inPipeCursor = inPipe.getCursor();
            IData processData = IDataUtil.getIData(inPipeCursor, "ProcessData");
            IDataCursor processDataCursor = processData.getCursor();
            IDataUtil.put(processDataCursor, "_PRT_PRIVATE_PIPELINE_", pipeBytes);
            processDataCursor.destroy();
            boolean tracking = Storage.isModelTrackingEnabled(ctx.getModelIdentifier());
            // The analytics flag follows model tracking, and the step data logging flag is true
            // from logging level 5 up.
            IDataUtil.put(inPipeCursor, "_PRT_TDE_ANALYTICS_ENABLED_", Boolean.toString(tracking));
            IDataUtil.put(inPipeCursor, "_PRT_TDE_LOG_STEP_DATA_", logLevel >= 5);
            inPipeCursor.destroy();
        }
    }

    private void checkTDEReturnStatus() throws ProcessException {
        // Checked on the output side of UserTask and BusinessRuleTask steps and for every
        // PRTPostTDEStep; inPipe must contain TaskCompletionInfo.
        if ((ctx.getStepDef() instanceof UserTask && !ctx.isInputExec()) ||
            (ctx.getStepDef() instanceof PRTPostTDEStep) ||
            (ctx.getStepDef() instanceof BusinessRuleTask && !ctx.isInputExec())) {
            IDataCursor inPipeCur = inPipe.getCursor();
            IData taskCompInfo = (IData) IDataUtil.get(inPipeCur, "TaskCompletionInfo");
            inPipeCur.destroy();
            IDataCursor taskCompInfoCur = taskCompInfo.getCursor();
            String taskStatus = IDataUtil.getString(taskCompInfoCur, "status");
            // An "error" status records the error and throws, so runStep routes it as a step
            // error. Any other status lets the service run.
            if ("error".equals(taskStatus)) {
                taskError = true;
                taskErrorMsg = IDataUtil.getString(taskCompInfoCur, "errorMessage");
                throw new ProcessException(PRTExceptionConstants.EXC_SDA_TDE_ERR, "error", taskErrorMsg);
            }
            taskCompInfoCur.destroy();
        }
    }

    private boolean handleServiceError(Throwable throwable, IData pipe) {
        // Reports the step's current service name.
        return handleServiceError(throwable, ctx.getStepDef().getServiceName(), pipe);
    }

    protected boolean handleServiceError(Throwable throwable, String svc, IData pipe) {
        try {
            // Logs "none" when there is no service name.
            MessageLogger.exceptionExecutionStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), PRTMessageConstants.SDA_SVC_ERR_MSG, throwable, new Object[] {ctx.getPid(), ctx.getSid(), svc != null? svc: "none"});
            // Error info is added to a clone, so the caller's pipe stays as it was.
            IData pipeClone = IDataUtil.clone(pipe);
            debugerHandleServiceError(throwable);
            handleStepFailLogging(pipeClone);
            // The step's queued events are dropped before the error route is chosen.
            Storage.dequeueStepEvents(ctx.getPid(), ctx.getSid(), ctx.isUseVolatileTracking());
            return handleErrorTransition(pipeClone, "StepError", throwable);
        } catch (ISRuntimeException x) {
            // If routing itself fails, the instance is asked to fail and the result of that
            // request is returned.
            return InstanceManager.requestFailHandled(ctx.getModelIdentifier(), ctx.getPid());
        }  catch (ProcessException x) {
            return InstanceManager.requestFailHandled(ctx.getModelIdentifier(), ctx.getPid());
        }
    }

    /**
     * Stores the stack trace of a step error in the debugger so that it can be viewed
     * even if the model defines an error handler.
     *
     * @param throwable
     * @throws ProcessException
     */
    private void debugerHandleServiceError(Throwable throwable) throws ProcessException {
        if(ctx.isDebug()){
            DebugController controller = DebugController.getInstance();
            // The stack trace is stored per loop and step iteration before any error handler runs.
            controller.addStepErrorStackTrace(ctx.getPid(), ctx.getSid(), String.valueOf(ctx.getStepState().getLoopCounter()), String.valueOf(ctx.getStepIter().intValue()), throwable);
        }
    }

    private void handleEndTerminateEvent() throws ProcessException {
        // In an inline subprocess (parent step type 3), the end terminate event finishes only that
        // subprocess instance and marks it completed. synchRun then releases its cache.
        if (ctx.getProcessStack().getParentStepType() == 3) {
            InstanceManager.markInstanceDone(ctx.getPid(), this, ctx.getFrag(), qos, inPipe, false, false);
            ctx.setInstanceCompleted(true);
        } else {
            EndTerminateEvent etv = (EndTerminateEvent)ctx.getStepDef();
            // DONE completes, CANCEL cancels and FAIL fails the instance. Any other action changes
            // nothing.
            int action = PRTConstants.instanceAction(etv.getAction());
            // The debugger is told before the instance changes state.
            debuggerLogEndTerminateStepStatus(action);
            switch (action) {
                case PRTConstants.SACT_DONE: {
                    InstanceManager.requestDone(ctx.getPid(), this, ctx.getFrag(), qos, inPipe);
                    break;
                }
                case PRTConstants.SACT_CANCEL:
                    InstanceManager.requestCancel(ctx.getPid(), ctx.getModelIdentifier());
                    break;
                // Failure escalates only when the fragment escalates unhandled failures and the
                // event's own escalation flag is set.
                case PRTConstants.SACT_FAIL:
                    // Fail will only escalate according to model property
                    InstanceManager.requestFail(ctx.getPid(), ctx.getModelIdentifier(),
                                                ctx.getFrag().escalateUnhandledFailures()? etv.getEscalateFailure().booleanValue(): false,
                                                inPipe);
                    break;
                default:
                    break;
            }
        }

        // For every action, this path gives up its track; sendOutputEvents sends nothing for end
        // terminate events.
        updateTrackCount(qos.isVolatileTracking(), -1, inPipe);
    }

    /**
     * This method logs the termination step status to the debugger.
     *
     * @param action
     */
    private void debuggerLogEndTerminateStepStatus(int action) {
        if (ctx.isDebug()) {
            if ((action == PRTConstants.SACT_FAIL || action == PRTConstants.SACT_DONE)) {
                DebugController.getInstance().logStepStatus(ctx.getPid(), ctx.getStepDef().getStepId(), false, 0L, new Date().getTime(), 2);
            } else if (action == PRTConstants.SACT_CANCEL) {
                DebugController.getInstance().logStepStatus(ctx.getPid(), ctx.getStepDef().getStepId(), false, 0L, new Date().getTime(), 1024);

            }
        }
    }

    /**
     * Handles an end error event: logs the step end, dequeues its events and
     * takes the error transition.
     *
     * @param pipe
     * @throws ProcessException
     */
    private boolean handleEndErrorEvent(IData pipe) throws ProcessException {
        // clone here to not mess with what gets
        // sent up in error handler
        IData pipeClone = IDataUtil.clone(pipe);

        // The end is logged with the clone, then the queue is cleared and the error is routed as
        // "EndErrorEvent" with no throwable.
        handleStepEndLogging(pipeClone);
        Storage.dequeueStepEvents(ctx.getPid(), ctx.getSid(), ctx.isUseVolatileTracking());
        return handleErrorTransition(pipeClone, "EndErrorEvent", null);
    }

    private boolean handleErrorTransition(IData pipe, String errorType, Throwable throwable) throws ProcessException {
        // A throwable's error info goes into the pipe under perror.
        if (throwable != null) {
            IData error = IntegrationServer.getErrorInfo(throwable);
            IDataCursor pipeCur = pipe.getCursor();
            IDataUtil.put(pipeCur, "perror", error);
            pipeCur.destroy();
        }
        pipe = ExceptionTransition.addExceptionInfoToPipe(pipe, errorType, ctx.getSid(), ctx.getStepIter(),
                                                          throwable != null? throwable.getLocalizedMessage(): null);
        // A boundary error event on the step catches the error first and sends its own
        // transitions.
        BoundaryErrorEvent boundaryEvent = BoundaryEventHandler.getBoundaryErrorEvent(ctx.getStepDef());
        if (boundaryEvent != null) {
            String boundaryEventPid = BoundaryEventHandler.getBoundaryPid(ctx.getSid(), ctx.getPid(), boundaryEvent, ctx.getProcessStack(), ctx.getFrag());
            pipe = BoundaryEventHandler.getBoundaryErrorEventPipe(ctx.getPid(), boundaryEvent, pipe,
                                                                  ctx.getStepDef(), ctx.getStepIter(), errorType, throwable, qos);
            BaseStep containedStepDef = (ctx.getStepDef().getContainerId() != null)? ctx.getStepDef(): null;
            BoundaryEventHandler.handleTransitions(ctx.getFrag(), boundaryEventPid, containedStepDef, boundaryEvent, pipe, qos, ctx.isDebug());
            return true;
        }
        PRTTransitionOutputDef err = null;

        // skip the step's error transition when already on a process-wide error track
        if (!isProcessWideErrorTrack()) {
            err = ctx.getStepDef().getErrorTransitionPrioritized();
        }
        // An error transition back to this same step is not taken; the instance fails instead.
        if (err != null && !ctx.getStepDef().getStepId().equals(err.targetStepId)) {
            String savePid = ctx.getPid();

            MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_SVC_ERR_TX, ctx.getPid(), ctx.getSid(),
                                       err.targetStepId);

            boolean log = true;

            // Type 1 sends the container start step's stored pipeline, with the exception info
            // added again.
            if (err.type == 1) {
                // Set the pipe to the container start step pipeline.
                BaseStep stepDef = ctx.getStepDef().getContainerStartStep();
                String pipeSid = stepDef.getStepId();
                StepState stepState = Storage.getStepState(ctx.getPid(), pipeSid, qos.isVolatileTracking());
                IData inputPipe = StepDispatcherContext.getPipe(ctx.getPid(), pipeSid, qos, stepState, ctx.getFrag());
                inputPipe = ExceptionTransition.addExceptionInfoToPipe(inputPipe, errorType, ctx.getSid(), ctx.getStepIter(),
                                                                       throwable != null? throwable.getLocalizedMessage(): null);
                pipe = inputPipe;
            }

            // Type 3 is not audit-logged and marks the pipe as a process-wide error track; a step
            // reached on it skips its own error transition in this method.
            if (err.type == 3) {
                log = false;

                StepPipeline errorTrackPipe = new StepPipeline(pipe);
                errorTrackPipe.markProcessWideErrorTrack();

                // Inside an inline subprocess, that subprocess instance fails and gives up a
                // track, and the transition is sent from the parent instance. The pid is restored
                // right after sending.
                if (ctx.getProcessStack() !=  null && ctx.getProcessStack().getParentStepType() == 3) {
                    InstanceManager.requestFail(ctx.getPid(), ctx.getModelIdentifier(), ctx.getFrag().escalateUnhandledFailures(), pipe);
                    InstanceManager.updateTrack(ctx.getPid(), -1, qos.isVolatileTracking(), ctx.getFrag(), qos, null);
                    ctx.setPid(ctx.getProcessStack().getParentInstance());
                }
            }
            // Local storing needs this fragment as the target server, local optimization, and no
            // debug run.
            boolean useOptimizeLocally = (ctx.getFragId().equals(err.targetServerId) &&
                                         qos.isOptimizeLocally() &&
                                         !ctx.isDebug());
            sendTransition(err, pipe, useOptimizeLocally, log, ctx.getSid(), true);
            ctx.setPid(savePid);
            // Dead paths are sent for the outputs not taken, flagged as an error route.
            handleDeadPath(true, false, false, false, null, ctx.getPid(), ctx.getStepDef(), qos, ctx.isDebug());
        } else {
            // Without a transition, an inline subprocess fails its root instance and any other
            // instance fails itself; one track is given up in both cases.
            if (ctx.getProcessStack() != null && ctx.getProcessStack().getParentStepType() == 3) {
                InstanceManager.requestFail(ctx.getProcessStack().getRootInstance(), ctx.getProcessStack().getParentModelId(), ctx.getFrag().escalateUnhandledFailures(), pipe);
            } else {
                InstanceManager.requestFail(ctx.getPid(), ctx.getModelIdentifier(), ctx.getFrag().escalateUnhandledFailures(), pipe);
            }
            InstanceManager.updateTrack(ctx.getPid(), -1, qos.isVolatileTracking(), ctx.getFrag(), qos, null);
        }
        // Returns true on every path that does not throw.
        return true;
    }

    private void handleThrowMessageEvent(IData pipe) throws ProcessException {
        IMessageThrow event = ((IMessageThrow)ctx.getStepDef());
        String docName = event.getDocName();
        String docType = event.getDocType();
        String jmsDestination = event.getJmsDestination();
        // Message throws and signal throws share the document, type and JMS settings but are
        // routed by different handlers.
        if(event instanceof EndMessageEvent || event instanceof IntermediateThrowMessageEvent) {
            handleMessageTransition(ctx.getStepDef(), ctx.getPid(), docName, docType, ctx.getFrag().usesJMS, event.getJmsConnectionAlias(), jmsDestination, pipe, ctx.getProcessStack(), qos);
        } else if (event instanceof EndSignalEvent || event instanceof IntermediateThrowSignalEvent) {
            handleSignalTransition(ctx.getStepDef(),  ctx.getPid(), docName, docType, ctx.getFrag().usesJMS, event.getJmsConnectionAlias(), jmsDestination, pipe, ctx.getProcessStack(), qos);
        }
    }

    private void handleBoundaryEvent() throws ProcessException {
        // Non-interrupting boundary events do nothing here.
        BoundaryEvent boundaryEvent = (BoundaryEvent)ctx.getStepDef();
        if (boundaryEvent.isCancelActivity()) {
            BaseStep attachedTo = ctx.getFrag().getStep(boundaryEvent.getAttachedToStepId());
            // For an attached subprocess, its boundary timers are stopped for iteration 1 and
            // every child instance recorded for it is marked interrupted. For any other attached
            // step, its running invoke is killed.
            if (attachedTo instanceof Subprocess) {
                // stop the boundary timers and interrupt all instances of the subprocess
                List<BoundaryTimerEvent> boundaryTimerEvents = BoundaryEventHandler.getBoundaryTimerEvents(attachedTo);
                for (BoundaryTimerEvent boundaryTimerEvent : boundaryTimerEvents) {
                    StepTimeout.stop(ctx.getPid(), boundaryTimerEvent.getStepId(), 1, qos.isVolatileTracking());
                }
                List<String> subprocesses = Storage.getSubprocesses(ctx.getPid(), attachedTo.getStepId(), qos.isVolatileTracking());
                for (String subprocessId : subprocesses) {
                    InstanceManager.markSubprocessInterrupted(subprocessId, ctx.getFrag(), qos);
                }
            } else {
                StepInvoke.killStep(ctx.getPid(), attachedTo);
            }
            // The interruption is logged for the attached step's try count minus one, e.g. a
            // stored try count of 3 logs iteration 2.
            int stepIter = Storage.getStepStateTryCount(ctx.getPid(), attachedTo.getStepId(), qos.isVolatileTracking()) - 1;
            AuditStep.logStepInterrupted(qos, ctx.getModelIdentifier(), ctx.getPid(), attachedTo.getLogSid(), stepIter, true,
                                         attachedTo.getIsStart());
            // This boundary path gives up one track, and the attached step's outputs are sent as
            // dead paths along with the boundary event.
            InstanceManager.updateTrack(ctx.getPid(), -1, qos.isVolatileTracking(), ctx.getFrag(), qos, null);
            debuggerHandleBoundaryEvent(boundaryEvent);
            handleDeadPath(false, false, false, false, boundaryEvent, ctx.getPid(), attachedTo, qos, ctx.isDebug());
        }

    }

    /**
     *
     * Updates the debugger after an interrupting boundary event has been handled.
     *
     * @param boundaryEvent
     * @throws ProcessException
     */
    private void debuggerHandleBoundaryEvent(BoundaryEvent boundaryEvent) throws ProcessException {
        if(ctx.isDebug()){
            DebugController.getInstance().logStepStatus(ctx.getPid(), boundaryEvent.getAttachedToStepId(), String.valueOf(ctx.getStepState().getLoopCounter()), "1", false, 0L, new Date().getTime(), 776);
        }
    }

    /**
     * If there are boundary message events matching this message, take their transitions;
     * if the process has a non-subprocess parent, return the message to it; otherwise publish the message.
     */
    public static void handleMessageTransition(BaseStep stepDef, String pid, String docName, String docType,
                                               boolean usesJms, String jmsConnectionAlias, String jmsDestination, IData pipe, ProcessData stack,
                                               QualityOfService qos) throws ProcessException {
        PRTFragmentDef frag = stepDef.getFrag();
        IDataCursor pipeCursor = pipe.getCursor();
        // The named document must be in the pipe.
        IData doc = IDataUtil.getIData(pipeCursor, docName);
        pipeCursor.destroy();

        if (doc == null) {
            throw new ProcessException(PRTExceptionConstants.EXC_SDA_NODOCDATA, ArrayUtils.ary(docName));
        }

        // Matching boundary message events take precedence. Each sends its own transitions in the
        // instance that getBoundaryPid resolves.
        List<BoundaryMessageEvent> boundaryEvents = BoundaryEventHandler.getBoundaryMessageEvent(stepDef, docType, doc);
        if (!boundaryEvents.isEmpty()) {
            for (BoundaryMessageEvent boundaryEvent: boundaryEvents) {
                String boundaryEventPid = BoundaryEventHandler.getBoundaryPid(stepDef.getStepId(), pid, boundaryEvent, stack, frag);
                BaseStep containedStepDef = (stepDef.getContainerId() != null)? stepDef: null;
                BoundaryEventHandler.handleTransitions(frag, boundaryEventPid, containedStepDef, boundaryEvent, pipe, qos, stack.isDebug());
            }
        } else if(stack!=null && stack.getParentInstance()!=null && stack.getParentStepType()!=3){
            IData docPipe = IDataFactory.create(new Object[][]
                { { docName, doc } });

            MessageEvent messageEvent = new MessageEvent(docPipe, docName, docType, usesJms, jmsDestination);
            if(stack.getParentStepType() == 1){
                publishCallActivityReturn(frag, pid, stack, PRTConstants.KEY_SP_STATUS_ESCALATE_EVENT, null, messageEvent, qos);
            }else{
                publishSubprocessReturn(frag, stack, null, null, messageEvent, PRTConstants.KEY_SP_STATUS_ESCALATE_EVENT, qos);
            }
        }else {
            // Otherwise the document is published, as an EDA event when the throwing step uses
            // EDA.
            boolean usesEDA = false;
            if (stepDef instanceof IMessageThrow) {
                usesEDA = ((IMessageThrow)stepDef).usesEDA();
            }

            if (usesEDA) {
                String stepId = stepDef.getStepId();
                EventPublish.publishEDAEvent(doc, frag, stepId);
            } else {
                EventPublish.publish(doc, docType, usesJms, frag.getModelIdentifier(), jmsConnectionAlias, jmsDestination);
            }
        }
    }

    public static void handleSignalTransition(BaseStep stepDef, String pid, String docName, String docType,
                                               boolean usesJms, String jmsConnectionAlias, String jmsDestination, IData pipe, ProcessData stack,
                                               QualityOfService qos) throws ProcessException {
        PRTFragmentDef frag = stepDef.getFrag();
        IDataCursor pipeCursor = pipe.getCursor();
        IData doc = IDataUtil.getIData(pipeCursor, docName);
        pipeCursor.destroy();

        if (doc == null) {
            throw new ProcessException(PRTExceptionConstants.EXC_SDA_NODOCDATA, ArrayUtils.ary(docName));
        }

        // Boundary signal events are matched by document name as well as type.
        List<BoundarySignalEvent> boundaryEvents = BoundaryEventHandler.getBoundarySignalEvent(stepDef, docName, docType, doc);
        if (!boundaryEvents.isEmpty()) {
            for (BoundarySignalEvent boundaryEvent: boundaryEvents) {
                String boundaryEventPid = BoundaryEventHandler.getBoundaryPid(stepDef.getStepId(), pid, boundaryEvent, stack, frag);
                BaseStep containedStepDef = (stepDef.getContainerId() != null)? stepDef: null;
                BoundaryEventHandler.handleTransitions(frag, boundaryEventPid, containedStepDef, boundaryEvent, pipe, qos, stack.isDebug());
            }
        } else if(stack!=null && stack.getParentInstance()!=null){
            IData docPipe = IDataFactory.create(new Object[][]
                { { docName, doc } });

            SignalEvent signalEvent = new SignalEvent(docPipe, docName, docType, usesJms, jmsDestination);
            if(stack.getParentStepType() == 1){
                publishCallActivityReturn(frag, pid, stack, PRTConstants.KEY_SP_STATUS_ESCALATE_EVENT, null, signalEvent, qos);
            }else{
                publishSubprocessReturn(frag, stack, null, null, signalEvent, PRTConstants.KEY_SP_STATUS_ESCALATE_EVENT, qos);
            }
        } else {
            // Published signals are wrapped by constructSignal into a DocName, DocType and DocData
            // document.
            IData signal = constructSignal(docName, docType, doc);
            EventPublish.publish(signal, "wm.prt.dispatch:Signal", usesJms, frag.getModelIdentifier(), jmsConnectionAlias, jmsDestination);
        }
    }

    public static IData constructSignal(String docName, String docType, IData docData) {
        IData signal = IDataFactory.create();
        IDataCursor signalCur = signal.getCursor();
        IDataUtil.put(signalCur, "DocName", docName);
        IDataUtil.put(signalCur, "DocType", docType);
        IDataUtil.put(signalCur, "DocData", docData);
        signalCur.destroy();
        return signal;
    }

    private void handleStepFailLogging(IData newPipe) throws ProcessException {
        int logLevel = qos.getLoggingLevel();
        debuggerHandleStepFailLogging();
        // At logging level 2, each instance from this one up through its parents is logged as
        // started before the failure is logged. The last one is logged with no stack. For a step
        // two levels down, three starts are logged: this instance, its parent, then the top one.
        if (logLevel == 2) {
            // Log the containing process as started before closing it.
            String tpid = ctx.getPid();
            ModelIdentifier tModelIdentifier = new ModelIdentifier(ctx.getModelIdentifier().getModelId(),
                                                                   ctx.getModelIdentifier().getModelVersion());
            ProcessData stack = ctx.getProcessStack();
            String ppid = stack.getParentInstance();
            while (ppid != null) {
                AuditProcess.logProcessStarted(qos, tpid, stack, tModelIdentifier, true, false);
                tpid = ppid;
                tModelIdentifier = stack.getParentModelId();
                // Each parent's model QoS decides whether its process stack is read from volatile
                // storage.
                boolean tVolatileTracking = Storage.getModelQoS(tModelIdentifier).isVolatileTracking();
                stack = Storage.getProcessStack(tpid, tVolatileTracking);
                ppid = stack.getParentInstance();
            }
            AuditProcess.logProcessStarted(qos, tpid, null, tModelIdentifier, true, false);
        }
        AuditStep.logStepFail(qos, ctx.getModelIdentifier(), ctx.getPid(), ctx.getStepDef().getLogSid(), ctx.getStepIter(),
                              newPipe, ctx.getStepDef().isISStep(), ctx.getProcessStack());
    }

    private void debuggerHandleStepFailLogging() {
        if(ctx.isDebug()){
            try{
                String stepIter = "1";
                if( ctx.getStepIter() != null) {
                    stepIter = ctx.getStepIter().toString();
                }
                DebugController controller = DebugController.getInstance();
                controller.logStepStatus( ctx.getPid(), ctx.getSid(), String.valueOf(ctx.getStepState().getLoopCounter() ),
                                          stepIter, ctx.getStepDef() instanceof UserTask, 0L, new Date().getTime(), 4);
            }catch(Exception e){
                MessageLogger.exceptionDebugger(5002, e, ctx.getPid(), ctx.getSid() );
            }
        }
    }

    protected void sendOutputEvents(IData pipe) throws ProcessException, ISRuntimeException {
        List liveTransitions = new ArrayList();
        List deadTransitions = new ArrayList();
        boolean loopingContainer = false;
        boolean volatileTracking = qos.isVolatileTracking();

        // End terminate events send no output events.
        if (ctx.getStepDef() instanceof EndTerminateEvent) {
            return;
        }

        // A container end step with a loop evaluates it first. While the loop goes on, a
        // transition back to the matching start step is the only live output and the step's own
        // outputs are skipped.
        if (ctx.getStepDef().isContainerEnd()) {
            LoopCharacteristic loopCharacteristic = ctx.getStepDef().getLoopCharacteristic();
            if (loopCharacteristic != null) {
                if (LoopEval.continueLoop(loopCharacteristic, pipe, ctx.getStepState().getLoopCounter())) {
                    // loop back to the matching container start step
                    PRTTransitionOutputDef loopTransition = new PRTTransitionOutputDef();
                    loopTransition.targetServerId = ctx.getFragId();
                    loopTransition.targetStepId = ctx.getStepDef().getMatchingStep().getStepId();
                    liveTransitions.add(loopTransition);
                    loopingContainer = true;
                } else {
                    // A finished loop resets the counter, and the regular outputs are evaluated.
                    resetLoopCounter();
                }
            }
        }

        PRTStepOutputDef[] outs = ctx.getStepDef().getOutputs();
        ProcessData stack = ctx.getProcessStack();

        // Outputs are skipped on split input sides, for PRTPreTDEStep steps, and while a container
        // loops.
        if (outs != null &&
            !isSplitStepInputExec() &&
            !(ctx.getStepDef() instanceof PRTPreTDEStep) &&
            !loopingContainer) {
            boolean exclusiveGatewayLiveOutputAdded = false;
            for (int i = 0; i < outs.length; i++) {
                try {
                    if (outs[i] != null) {
                        if (outs[i] instanceof PRTTransitionOutputDef) {
                            // An exclusive gateway keeps its first live output. Each later
                            // transition that has dead-path targets becomes a dead path without
                            // its condition being evaluated.
                            if (exclusiveGatewayLiveOutputAdded) {
                                // an exclusive gateway already has a live output; the rest become dead paths
                                if (((PRTTransitionOutputDef)outs[i]).deadPathTargets != null) {
                                    deadTransitions.add(outs[i]);
                                }
                            } else {
                                handleTransitionOutput(pipe, liveTransitions, deadTransitions, (PRTTransitionOutputDef)outs[i]);
                                if (ctx.getStepDef() instanceof ExclusiveGateway && !liveTransitions.isEmpty()) {
                                    exclusiveGatewayLiveOutputAdded = true;
                                }
                            }
                        } else if (outs[i] instanceof PRTPublishedDocOutputDef) {
                            // Published and B2B document outputs run in output order; a B2B output
                            // replaces the pipe used by later outputs.
                            handlePublishedOutput(pipe, stack, (PRTPublishedDocOutputDef)outs[i]);
                        } else if (outs[i] instanceof PRTBizDocOutputDef) {
                            pipe = handleBizDocOutput(pipe, (PRTBizDocOutputDef)outs[i]);
                        }
                    }
                } catch (ProcessException e) {
                    // The index of the failing output and the output count are logged before the
                    // exception is rethrown.
                    MessageLogger.exceptionExecutionStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), PRTMessageConstants.SDA_ERR_OUT,
                                                         e, new Object[] {ctx.getPid(), ctx.getSid(), Integer.valueOf(i).toString(), Integer.valueOf(outs.length).toString()});
                    throw e;
                }
            }
        }
        // A gateway with no live output falls back to its default transition and fails when it has
        // none. A gateway with live outputs sends its default transition as a dead path.
        if ((ctx.getStepDef() instanceof ExclusiveGateway) || (ctx.getStepDef() instanceof InclusiveGateway)) {
            //if there is no transition on ExclusiveGateway or InclusiveGateway take default output transition as a live path
            if (liveTransitions.isEmpty()) {
                if (((Gateway)ctx.getStepDef()).getDefaultTransition() == null) {
                    throw new ProcessException(PRTExceptionConstants.EXC_SDA_GATEWAY_NO_TX);
                }
                liveTransitions.add(((Gateway)ctx.getStepDef()).getDefaultTransition());
            } else if (((Gateway)ctx.getStepDef()).getDefaultTransition() != null) {
                //if there are transitions from ExclusiveGateway or InclusiveGateway which are taken then
                //default transition is dead path.
                deadTransitions.add(((Gateway)ctx.getStepDef()).getDefaultTransition());
            }
        }

        // Children start before the track count and transitions are handled. This covers dynamic
        // subprocess steps, and call activities and inline subprocesses on their input side.
        if ((ctx.getStepDef() instanceof SubprocessStepDef) && (((SubprocessStepDef)ctx.getStepDef()).isDynamic())) {
            launchSubprocesses(null, null, pipe);
        }

        if (ctx.getStepDef() instanceof CallActivity && ctx.isInputExec()) {
            launchSubprocessesForCallActivity(pipe);
        }

        if (ctx.getStepDef() instanceof Subprocess && ctx.isInputExec()) {
            launchInlineSubprocess(pipe);
        }

        // One track comes in and each live transition leaves on its own: 3 live transitions give
        // +2, one gives 0, none gives -1.
        int threadDelta = liveTransitions.size() - 1;

        // Split input sides and PRTPreTDEStep steps leave the track count alone. If the update
        // reports that the instance is no longer running, nothing is sent.
        if (!isSplitStepInputExec() &&
            !(ctx.getStepDef() instanceof PRTPreTDEStep)) {
            boolean processRunning = updateTrackCount(volatileTracking, threadDelta, pipe);
            if (!processRunning) {
                return;
            }
        }

        // A container end step whose single live transition leads back to its own start step is
        // treated as looping, so no dead paths are sent for it.
        if (ctx.getStepDef().isContainerEnd() && liveTransitions.size() == 1 && !loopingContainer) {
            PRTTransitionOutputDef out = (PRTTransitionOutputDef)liveTransitions.get(0);
            if (ctx.getStepDef().getMatchingStep().getStepId().equals(out.targetStepId)) {
                // loop here instead
                loopingContainer = true;
            }
        }

        if (!loopingContainer &&
            !isSplitStepInputExec() &&
            !ctx.getStepDef().isContainerStart() &&
            !(ctx.getStepDef() instanceof SubprocessStepDef)) {
            // no dead path outputs for looping containers, split step input, container start and subprocess steps
            handleDeadPath(deadTransitions, false, false, false, false, null, ctx.getPid(), ctx.getStepDef(), qos, ctx.isDebug());
        }

        // Live transitions go out last, after the track count already reflects them.
        handleSendTransitions(pipe, liveTransitions, threadDelta);
    }


    private void handleSendTransitions(IData pipe, List transitions, int threadDelta) {
        if (!transitions.isEmpty()) {
            debuggerHandleSendTransitions(transitions);
            int transitionCount = transitions.size();
            for (Iterator iter = transitions.iterator(); iter.hasNext();) {
                PRTTransitionOutputDef transOutDef =(PRTTransitionOutputDef)iter.next();

                // nextEvt holds one event, and local storing is used for a lone transition to this
                // fragment under local optimization. Transitions of a subprocess step definition
                // are stored locally in every case.
                boolean useOptimizeLocally = (qos.isOptimizeLocally() &&
                                             transOutDef.targetServerId.equals(ctx.getFragId()) &&
                                             transitionCount == 1) ||
                                              ctx.getStepDef() instanceof SubprocessStepDef;

                try {
                    sendTransition(transOutDef, pipe, useOptimizeLocally, true, ctx.getSid(),true);
                } catch (ProcessException e) {
                    // A failed send is handed to the fragment's error step, run locally, and the
                    // remaining transitions are still sent.
                    invokeErrorStepLocally(e, pipe);
                }
            }
        }
        // The logged count is threadDelta plus one, the number of live transitions.
        MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_SVC_SENDOUT, ctx.getPid(), ctx.getSid(),
                                   Integer.valueOf(threadDelta + 1).toString());
    }

    /**
     * Updates the debugger with the full set of transitions coming out of the step.
     *
     * @param transitions
     */
    private void debuggerHandleSendTransitions(List transitions) {
        if (ctx.isDebug()) {
            int transitionCount = transitions.size();
            for (Iterator iter = transitions.iterator(); iter.hasNext();) {
                PRTTransitionOutputDef transOutDef = (PRTTransitionOutputDef)iter.next();
                DebugController controller = DebugController.getInstance();
                String pid = ctx.getPid();
                String modelId = ctx.getModelIdentifier().getModelId();
                String sourceSid = ctx.getSid();
                String targetSid = transOutDef.targetStepId;

                // A single transition continues the current debugger track; with several, each
                // opens a new track.
                if (transitionCount == 1) {
                    controller.addStepInCurrentTrack(pid, modelId, targetSid, null, null, pid, sourceSid);
                }else {
                    controller.addStepInNewTrack(pid, modelId, targetSid, null, null, pid, sourceSid);
                }
            }
        }
    }

    private boolean updateTrackCount(boolean volatileTracking, int threadDelta, IData pipe) {

        boolean processRunning = true;
        // A delta of 0 only logs and reports the instance as running.
        if (threadDelta != 0) {
            try {
                processRunning = InstanceManager.updateTrack(ctx.getPid(), this, threadDelta, volatileTracking,
                                                             ctx.getFrag(), qos, pipe);
            } catch (ISRuntimeException e) {
                // Runtime failures propagate. A process failure fails the instance and returns
                // false, and callers then stop sending.
                throw e;
            } catch (ProcessException e) {
                MessageLogger.exceptionExecutionStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), PRTMessageConstants.SDA_ERR_TX, e, new Object[] {ctx.getPid(), ctx.getSid()});
                InstanceManager.requestFailHandled(ctx.getModelIdentifier(), ctx.getPid());
                return false;
            }
        } else {
            MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_TDELTA0,
                                       ctx.getPid(), ctx.getSid());
        }
        return processRunning;
    }

    private IData handleBizDocOutput(IData pipe, PRTBizDocOutputDef bizDocOutDef)
        throws ProcessException {
        // The returned pipe replaces the caller's pipe for the outputs that follow.
        pipe = TNFacade.handleBizDocOutput(bizDocOutDef, ctx.getFrag(), pipe, ctx.getPid());

        return pipe;
    }

    private void handlePublishedOutput(IData pipe, ProcessData stack, PRTPublishedDocOutputDef pubDocOutDef)
        throws ProcessException {
        IDataCursor pipeCursor = pipe.getCursor();
        // The named document must be in the pipe; without it a ProcessException is thrown.
        IData doc = IDataUtil.getIData(pipeCursor, pubDocOutDef.docName);
        if (doc != null) {
            // Branches in order: launch a subprocess, answer a web service with a WebserviceReply
            // wrapper, reply to the source document, or publish. A document the parent requires is
            // not published here.
            if (pubDocOutDef.isSubprocessInvoke) {
                launchSubprocesses(pubDocOutDef, doc, pipe);
            } else if (pubDocOutDef.sourceDocName != null && pubDocOutDef.isWebserviceReply) {
                IData src = IDataUtil.getIData(pipeCursor, pubDocOutDef.sourceDocName);
                if (src == null) {
                    src = IDataFactory.create();
                }
                IData webserviceReply = IDataFactory.create();
                IDataCursor webserviceReplyCursor = webserviceReply.getCursor();
                IDataUtil.put(webserviceReplyCursor, "DocType", pubDocOutDef.docType);
                IDataUtil.put(webserviceReplyCursor, "DocData", doc);
                webserviceReplyCursor.destroy();
                EventPublish.reply(src, webserviceReply, "wm.prt.webservices:WebserviceReply");
            } else if (pubDocOutDef.sourceDocName != null) {
                IData src = IDataUtil.getIData(pipeCursor, pubDocOutDef.sourceDocName);
                EventPublish.reply(src, doc, pubDocOutDef.docType);
            } else if (!isRequiredDoc(stack, pubDocOutDef, doc)) {
                EventPublish.publish(doc, pubDocOutDef.docType, ctx.getFrag(), pubDocOutDef);
            }
            // Required documents are returned to the parent on every branch.
            handleRequiredDocs(stack, pubDocOutDef, doc);
            pipeCursor.destroy();
            MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_PUBLISH1,
                                       ctx.getPid(), ctx.getSid(), pubDocOutDef.docName);
        } else {
            pipeCursor.destroy();
            throw new ProcessException(PRTExceptionConstants.EXC_SDA_NODOCDATA, ArrayUtils.ary(pubDocOutDef.docName));
        }
    }

    private void handleRequiredDocs(ProcessData stack, PRTPublishedDocOutputDef pubDocOutDef, IData doc) throws ProcessException {
        // publish the subprocess return if stack.needsReply=true AND
        // the doctype of this doc is on the required documents list.
        boolean publishSubReturn = false;
        // Acts only when the process stack says the parent needs a reply and lists required
        // documents. A document whose type is in that list is sent as a subprocess return.
        if ((stack != null) && (stack.isNeedsReply())) {
            String [] requiredDocs = stack.getRequiredDocs();
            if (requiredDocs != null) {
                for (int k=0; k < requiredDocs.length; k++) {
                    if (requiredDocs[k].equals(pubDocOutDef.docType)) {
                        publishSubReturn = true;
                        break;
                    }
                }
            } else {
                // No required documents list means nothing to return.
                return;
            }
            if (publishSubReturn) {
                publishSubprocessReturn(ctx.getFrag(), stack, pubDocOutDef.docType,
                                        pubDocOutDef.docName, doc, null, qos);
            }

        }
    }

    private boolean isRequiredDoc(ProcessData stack, PRTPublishedDocOutputDef pubDocOutDef, IData doc) {
        // a doc is a return doc if stack.needsReply=true AND
        // its doctype is on the required documents list.
        boolean isReturnDoc = false;
        // Same test as handleRequiredDocs, but it only reports whether the document type matches.
        if ((stack != null) && (stack.isNeedsReply())) {
            String [] requiredDocs = stack.getRequiredDocs();
            if (requiredDocs != null) {
                for (int k=0; k < requiredDocs.length; k++) {
                    if (requiredDocs[k].equals(pubDocOutDef.docType)) {
                        isReturnDoc = true;
                        break;
                    }
                }
            }
        }
        return isReturnDoc;
    }

    public static void publishCallActivityReturn(PRTFragmentDef frag, String pid,
                                                 ProcessData stack, Integer status, Boolean escalateFailure,
                                                 Object data, QualityOfService qos) throws ProcessException {
        // The return event carries this instance and the parent's instance, model, step and
        // iteration, plus the retry count, status and escalation flag.
        IData event = IDataFactory.create();
        IDataCursor eventCur = event.getCursor();
        IDataUtil.put(eventCur, "ProcessInstanceID", pid);
        IDataUtil.put(eventCur, "ParentInstanceID", stack.getParentInstance());
        IDataUtil.put(eventCur, "ParentModelID", stack.getParentModelId().getModelId());
        IDataUtil.put(eventCur, "ParentModelVersion", stack.getParentModelId().getModelVersion());
        IDataUtil.put(eventCur, "ParentStepID", stack.getParentStep());
        IDataUtil.put(eventCur, "ParentStepIter", stack.getParentSubprocessStepIter());
        IDataUtil.put(eventCur, "ChildRetryCount", stack.getRetryCountAsString());
        IDataUtil.put(eventCur, "Status", status);
        IDataUtil.put(eventCur, "EscalateFailure", escalateFailure);
        // Index and the call activity's model id are added only for an indexed child, such as one
        // started by a dynamic call activity.
        if (stack.getSubprocessIndex() != -1) {
            IDataUtil.put(eventCur, "Index", String.valueOf(stack.getSubprocessIndex()));
            // CallActivity Process model Id
            IDataUtil.put(eventCur, "SubprocessModelId", frag.getModelIdentifier().getModelId());
        }
        // IData data is wrapped as a JMS message for fragments that use JMS; other data is put as
        // is.
        IDataUtil.put(eventCur, "Data", (frag.usesJMS && (data instanceof IData)) ? JMSUtils.constructMessage((IData)data) : data);
        // FragmentID of call activity
        IDataUtil.put(eventCur, "FragmentID", frag.fragmentId);
        eventCur.destroy();

        //Let's find the parent.
        String fid = ModelIndexer.getFragmentIDForStep(stack.getParentModelId(), stack.getParentStep());

        // Check if protocol matches.  If not then we need to publish.
        boolean protocolMatch = (frag.usesJMS && JMSUtils.triggeredByJMS()) ||
            (!frag.usesJMS && !JMSUtils.triggeredByJMS());

        // A local asynchronous invoke needs five things: local optimization, the parent step's
        // fragment known here, a thread pool below its threshold, no debug run, and a matching
        // protocol. Otherwise the event is published to the parent's first fragment, or by model
        // id with the connection alias of this fragment's input trigger.
        boolean useOptimizeLocally = qos.isOptimizeLocally() &&
            fid != null && !ThreadUtils.threadPoolAtThreshold() && !stack.isDebug() && protocolMatch;
        if (useOptimizeLocally) {
            IntegrationServer.aSyncInvoke("wm.prt.dispatch:invokeCallActivityReturn", event);
        } else {
            PRTFragmentDef parentFrag = ModelIndexer.getFirstFragforMid(stack.getParentModelId());
            if (parentFrag == null) {
                String  connectionAlias = JMSUtils.getJMSAliasConnection(frag.inputTriggerName);
                EventPublish.publish(event, "wm.prt.dispatch:CallActivityReturn", frag.usesJMS,
                                     stack.getParentModelId(), connectionAlias, null);
            } else{
                EventPublish.publish(event, "wm.prt.dispatch:CallActivityReturn", parentFrag, null);
            }
        }
    }

    public static void publishSubprocessReturn(PRTFragmentDef frag, ProcessData stack, String docType, String docName,
                                               Object doc, Integer status, QualityOfService qos) throws ProcessException {
        // Addressed to the parent instance and its model.
        String pid = stack.getParentInstance();

        IData data = IDataFactory.create();
        IDataCursor dataCursor = data.getCursor();
        IDataUtil.put(dataCursor, "ProcessInstanceID", pid);
        IDataUtil.put(dataCursor, "ProcessModelID", stack.getParentModelId().getModelId());
        IDataUtil.put(dataCursor, "ProcessModelVersion", stack.getParentModelId().getModelVersion());
        IDataUtil.put(dataCursor, "DocType", docType);
        IDataUtil.put(dataCursor, "DocData", (frag.usesJMS && (doc instanceof IData)) ? JMSUtils.constructMessage((IData)doc) : doc);
        IDataUtil.put(dataCursor, "DocName", docName);
        IDataUtil.put(dataCursor, "TargetStepID", stack.getParentStep());
        int stepIter = stack.getParentSubprocessStepIter();
        // StepIter is sent only for a parent iteration other than -1, and Index with the
        // subprocess model id only for an indexed child.
        if (stepIter != -1) {
            IDataUtil.put(dataCursor, "StepIter", String.valueOf(stepIter));
        }
        if (stack.getSubprocessIndex() != -1) {
            IDataUtil.put(dataCursor, "Index", String.valueOf(stack.getSubprocessIndex()));
            // Subprocess Process model Id
            IDataUtil.put(dataCursor, "SubprocessModelId", frag.getModelIdentifier().getModelId());
        }
        // FragmentID of subprocess
        IDataUtil.put(dataCursor, "FragmentID", frag.fragmentId);
        IDataUtil.put(dataCursor, "Status", status);
        dataCursor.destroy();

        //Let's find the parent.
        String fid = ModelIndexer.getFragmentIDForStep(stack.getParentModelId(), stack.getParentStep());

        // Check if protocol matches.  If not then we need to publish.
        boolean protocolMatch = (frag.usesJMS && JMSUtils.triggeredByJMS()) ||
            (!frag.usesJMS && !JMSUtils.triggeredByJMS());

        // Unlike call activity returns, a local invoke also requires the parent step to be in this
        // same fragment, and there is no debug check.
        boolean useOptimizeLocally = qos.isOptimizeLocally() &&
            fid != null && fid.equals(frag.fragmentId) && !ThreadUtils.threadPoolAtThreshold() && protocolMatch;
        if (useOptimizeLocally) {
            IntegrationServer.aSyncInvoke("wm.prt.dispatch:invokeSubprocessReturn", data);
        } else {
            PRTFragmentDef parentFrag = ModelIndexer.getFirstFragforMid(stack.getParentModelId());
            if (parentFrag == null) {
                EventPublish.publish(data, "wm.prt.dispatch:SubprocessReturn", frag.usesJMS, stack.getParentModelId(), null, null);
            } else{
                EventPublish.publish(data, "wm.prt.dispatch:SubprocessReturn", parentFrag, null);
            }

        }
    }

    /**
     * One entry of the SubprocessModels list; waiting defaults to true.
     */
    private static class SubprocessModel {
        protected boolean waitForSubprocess = true;
        protected String subprocessModelId = null;
        protected String[] requiredDocs = null;
        protected List instances = new ArrayList();
    }

    /**
     * The starting documents of one subprocess instance.
     */
    private static class SubprocessInstance {
        protected List inputs = new ArrayList();
    }

    /**
     * One starting document and its type.
     */
    private static class SubprocessInput {
        protected String documentType = null;
        protected IData document = null;
    }

    private void launchSubprocesses(PRTPublishedDocOutputDef pubDocOutDef, IData doc,
                                    IData pipe) throws ProcessException {
        // A dynamic step reads its subprocesses from the pipe. Otherwise the published output
        // names one child, which is started with a reply needed.
        boolean isDynamic = ((SubprocessStepDef)ctx.getStepDef()).isDynamic();
        if (isDynamic) {
            int index = 0;
            List subprocesses = getSubprocessInvocationsFromPipe(pipe);
            for (Iterator modelIterator = subprocesses.iterator(); modelIterator.hasNext();) {
                SubprocessModel model = (SubprocessModel)modelIterator.next();
                List instances = model.instances;
                for (Iterator instanceIterator = instances.iterator(); instanceIterator.hasNext();) {
                    SubprocessInstance instance = (SubprocessInstance)instanceIterator.next();
                    List inputs = instance.inputs;
                    for (Iterator inputIterator = inputs.iterator(); inputIterator.hasNext();) {
                        SubprocessInput input = (SubprocessInput)inputIterator.next();
                        // Every input of an instance starts a child with the same index. The index
                        // advances per instance across all models, e.g. model A with two instances
                        // and model B with one give indices 0, 1 and 2.
                        launchSubprocess(model.subprocessModelId, input.documentType, input.document, model.requiredDocs, model.waitForSubprocess, index);
                    }
                    ++index;
                }
            }
        } else {
            // A static launch uses index -1 and the step's return documents.
            launchSubprocess(pubDocOutDef.subprocessModelID, pubDocOutDef.docType, doc, ((SubprocessStepDef)ctx.getStepDef()).returnDocs, true, -1);
        }
    }

    /**
     * Launches the inline subprocess by starting a new ProcessData, Instance model, and
     * inserting transition events to be executed on the new model
     *
     * @param pipe
     * @throws ProcessException
     */
    private void launchInlineSubprocess(IData pipe) throws ProcessException {
        Subprocess subprocess = (Subprocess)ctx.getStepDef();
        // The new instance id is built from a fresh unique id.
        String spid = AuditLogging.combineIds(AuditLogging.newUniqueId(), 1);
        // The child's stack extends every parent stack with this instance, step, step iteration
        // and loop counter. It uses parent step type 3 and records the try count minus one as its
        // retry count.
        ProcessData subprocessStack = new ProcessData(ctx.getRootInstance(),
            ArrayUtils.addToStringArray(ctx.getProcessStack().getParentInstanceStack(), ctx.getPid()),
            ctx.getModelIdentifier(),
            ArrayUtils.addToStringArray(ctx.getProcessStack().getParentStepStack(), ctx.getSid()),
            3, null, -1, true,
            ArrayUtils.addToIntegerArray(ctx.getProcessStack().getSubprocessStepIterStack(), ctx.getStepIter()),
            ArrayUtils.addToIntegerArray(ctx.getProcessStack().getSubprocessLoopIterStack(), Integer.valueOf(ctx.getStepState().getLoopCounter())),
            ctx.getStepState().getTryCount() - 1,
            new Date(),
            ctx.isDebug());
        subprocessStack = InstanceManager.getContextStack(subprocessStack);
        Storage.createProcessInstance(spid, ctx.getModelIdentifier(), subprocessStack, qos.isVolatileTracking());
        // The cross reference maps "pid:stepId" of the Subprocess step to the new instance.
        String cid = ctx.getPid() + ":" + subprocess.getStepId();
        CrossRef.map(0, cid, spid, true, qos.isVolatileTracking(), null);

        AuditProcess.logSubProcessStarted(qos, spid, subprocessStack, ctx.getModelIdentifier());
        // Boundary timers start here because setupInterruptableStep skips them for Subprocess
        // steps.
        startBoundaryTimers();

        String pid = ctx.getPid();
        // The context switches to the child's pid, so track updates and transitions apply to the
        // child. The finally restores the parent pid on every exit.
        ctx.setPid(spid);
        debuggerLaunchInlineSubprocess(spid,pid);
        try {
            // One track enters and each start activity leaves on its own, so 2 start activities
            // give +1.
            int threadDelta = subprocess.getStartActivities().size() - 1;
            boolean processRunning = updateTrackCount(qos.isVolatileTracking(), threadDelta, pipe);
            // If the child is no longer running, a transition to this same Subprocess step is sent
            // in the parent with inputExec false, so its output side runs.
            if (!processRunning) {
                PRTTransitionOutputDef transOutDef = new PRTTransitionOutputDef();
                transOutDef.targetServerId = ctx.getFragId();
                transOutDef.targetStepId = ctx.getSid();
                ctx.setPid(pid);
                try {
                    sendTransition(transOutDef, pipe, qos.isOptimizeLocally(), false, ctx.getSid(), false);
                } catch (ProcessException e) {
                    invokeErrorStepLocally(e, pipe);
                }
                return;
            }
            handleSendTransitions(pipe, subprocess.getStartActivities(), threadDelta);
        } finally {
            ctx.setPid(pid);
        }
    }

    private void debuggerLaunchInlineSubprocess(String spid, String pid) {
        // Inline Subprocess has started, debugger records it in its memory
        // and can be debugged separately.
        if(ctx.isDebug()){
            DebugController.getInstance().startDebugContainer(spid, pid );
        }
    }

    /**
     * One entry of the CallActivityModels list.
     */
    private static class CallActivityModel {
        protected boolean waitForCallActivity = true;
        protected String callActivityModelId = null;
        protected String outputPipelineName = null;
        protected List<IData> inputPipelines = new ArrayList<IData>();
    }

    /**
     * Launches dynamic callActivity steps. The list of callActivityModels to be launches are determined
     * from the pipeline(CallActivityModels). For static callActiviyt steps(model known at design time)
     * it launches a single instance.
     * @param pipe The step cxt pipeline
     * @throws ProcessException
     */
    private void launchSubprocessesForCallActivity(IData pipe) throws ProcessException {
        CallActivity callActivity = (CallActivity)ctx.getStepDef();
        // The dynamic event targets this same step and carries the pipe; the step's output side
        // checks returns against it in isDynamicCallActivityComplete.
        if (callActivity.isDynamic()) {
            // create dynamic transition event to trigger aggregate step when we are done and pass the pipeline
            DynamicCallActivityTransitionEvent dynamicEvent = new DynamicCallActivityTransitionEvent();
            dynamicEvent.setInstanceId(ctx.getPid());
            dynamicEvent.setModelId(ctx.getModelIdentifier().getModelId());
            dynamicEvent.setModelVersion(ctx.getModelIdentifier().getModelVersion());
            dynamicEvent.setTargetStepId(ctx.getSid());
            dynamicEvent.setPipe(pipe);
            if(ctx.getStepDef().isParallelExecute()) {
                dynamicEvent.setSubprocessStepIter(ctx.getStepIter());
            }
            StringBuilder modelInstanceDebug = new StringBuilder();
            int index = 0;
            int startIndex = 0;
            // Each input pipeline starts one child with the next index, e.g. model A with 2 inputs
            // and model B with 3 give A indices 0-1 and B indices 2-4.
            List<CallActivityModel> callActivities = getCallActivityInvocationsFromPipe(pipe);
            for (CallActivityModel callActivityModel : callActivities) {
                startIndex = index;
                for (IData inputPipeline: callActivityModel.inputPipelines) {
                    launchSubprocessesForCallActivity(callActivityModel.callActivityModelId,
                                                      null, 1, ctx.getStepDef().getStepId(),
                                                      ctx.getStepIter(),
                                                      Integer.valueOf(ctx.getStepState().getLoopCounter()),
                                                      callActivityModel.waitForCallActivity,
                                                      index++, ctx.getPid(),
                                                      ctx.getProcessStack(),ctx.getFrag(),
                                                      ctx.getModelIdentifier(), qos,
                                                      inputPipeline);
                }
                // Only waiting models are recorded, with their first index and count (e.g. A as
                // start 0, count 2), so only their children are counted as returns.
                if (callActivityModel.waitForCallActivity) {
                    dynamicEvent.addCallActivityModelInstance(startIndex, index - startIndex, callActivityModel.waitForCallActivity, callActivityModel.callActivityModelId, callActivityModel.outputPipelineName);
                }
                int waitMsg = callActivityModel.waitForCallActivity ?
                    PRTMessageConstants.SDA_DYNAMIC_CALL_ACTIVITY_STARTED_MODEL_WAITING : PRTMessageConstants.SDA_DYNAMIC_CALL_ACTIVITY_STARTED_MODEL_NOT_WAITING;
                modelInstanceDebug.append(MessageUtil.getExecutionMsg(waitMsg, ArrayUtils.ary(callActivityModel.callActivityModelId, Integer.valueOf(index - startIndex))));
            }
            MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_DYNAMIC_CALL_ACTIVITY_STARTED, ctx.getPid(), ctx.getSid(), modelInstanceDebug.toString());
            // With no waiting model, the output side runs at once in this agent and the context is
            // switched back to the input side. Otherwise the dynamic event is queued.
            if (dynamicEvent.getCallActivityModelInstances().isEmpty()) {
                ctx.setInputExec(false);
                handlePostStepProcessing(inPipe, true);
                ctx.setInputExec(true);
            } else {
               Storage.enqueueStepEvent(dynamicEvent, qos.isVolatileTracking());
            }
        } else {
            // A static call activity starts one child of its configured model, waiting, with index
            // -1.
            launchSubprocessesForCallActivity(callActivity.getModelId(), null, 1, ctx.getStepDef().getStepId(),
                                              ctx.getStepIter(), Integer.valueOf(ctx.getStepState().getLoopCounter()), true, -1,
                                              ctx.getPid(), ctx.getProcessStack(), ctx.getFrag(),
                                              ctx.getModelIdentifier(), qos, pipe);
        }
    }

    /**
     * Starts a call activity child process, either by invoking the start service locally
     * or by publishing a CallActivityStart event.
     *
     * @param childModelId
     * @param childPid
     * @param childRetryCount
     * @param wrapperId
     * @param stepIter
     * @param loopIter
     * @param parentNeedsReply
     * @param index
     * @param pid
     * @param stack
     * @param frag
     * @param modelIdentifier
     * @param qos
     * @param pipe
     * @throws ProcessException
     */
    public static void launchSubprocessesForCallActivity(String childModelId, String childPid, int childRetryCount, String wrapperId,
                                                         Integer stepIter, Integer loopIter, boolean parentNeedsReply,
                                                         int index, String pid, ProcessData stack, PRTFragmentDef frag,
                                                         ModelIdentifier modelIdentifier, QualityOfService qos, IData pipe)
        throws ProcessException {
        // The start event gets a fresh instance id and extends each parent stack with this
        // instance, wrapper step, step iteration and loop iteration.
        IData data = IDataFactory.create();
        IDataCursor dataCursor = data.getCursor();
        IDataUtil.put(dataCursor, "ProcessModelID", childModelId);
        IDataUtil.put(dataCursor, "ProcessInstanceID", AuditLogging.newUniqueId());
        IDataUtil.put(dataCursor, "ParentInstanceID", ArrayUtils.addToStringArray(stack.getParentInstanceStack(), pid));
        IDataUtil.put(dataCursor, "ParentModelID", modelIdentifier.getModelId());
        IDataUtil.put(dataCursor, "ParentModelVersion", modelIdentifier.getModelVersion());
        IDataUtil.put(dataCursor, "ParentStepID", ArrayUtils.addToStringArray(stack.getParentStepStack(), wrapperId));
        IDataUtil.put(dataCursor, "ParentStepIter", ArrayUtils.addToIntegerArray(stack.getSubprocessStepIterStack(), stepIter));
        IDataUtil.put(dataCursor, "ParentLoopIter", ArrayUtils.addToIntegerArray(stack.getSubprocessLoopIterStack(), loopIter));
        IDataUtil.put(dataCursor, "ChildInstanceID", childPid);
        IDataUtil.put(dataCursor, "ChildRetryCount", String.valueOf(childRetryCount));
        IDataUtil.put(dataCursor, "NeedsReply", String.valueOf(parentNeedsReply));
        IDataUtil.put(dataCursor, "Index", String.valueOf(index));
        // EDA fragments send the pipe as is; JMS fragments wrap it as a JMS message.
        if (frag.usesEDA) {
            IDataUtil.put(dataCursor, "Data", pipe);
        } else {
            IDataUtil.put(dataCursor, "Data", frag.usesJMS ? JMSUtils.constructMessage(pipe) : pipe);
        }
        IDataUtil.put(dataCursor, "FragmentID", frag.fragmentId);
        IDataUtil.put(dataCursor, "IsDebug", stack.isDebug());

        dataCursor.destroy();

        // The child starts in its enabled version.
        ModelIdentifier childModelIdentifier = new ModelIdentifier(childModelId, Storage.whichModelVersionEnabled(childModelId));
        String sid = ModelIndexer.getStartNoneEvent(childModelIdentifier);

        // A local asynchronous start needs local optimization, a start event found for the child
        // model, and a thread pool below its threshold. Otherwise the event is published to the
        // child's first fragment or by model id.
        if (qos.isOptimizeLocally() && sid != null &&
            !ThreadUtils.threadPoolAtThreshold()) {
                IntegrationServer.aSyncInvoke("wm.prt.dispatch:invokeCallActivityStart", data);
        } else {
            PRTFragmentDef subprocFrag = ModelIndexer.getFirstFragforMid(childModelIdentifier);
            if (subprocFrag == null) {
                EventPublish.publish(data, "wm.prt.dispatch:CallActivityStart", frag.usesJMS, childModelIdentifier, null);
            } else{
                EventPublish.publish(data, "wm.prt.dispatch:CallActivityStart", subprocFrag, null);
            }
        }
    }

    private void launchSubprocess(String childModelId, String documentType, IData document, String[] requiredDocs,
                                  boolean parentNeedsReply, int index) throws ProcessException {

        // Fills the static launch from this step's log id, iteration, loop counter, instance,
        // stack, fragment, model and QoS, with no child pid and retry count 1.
        launchSubprocess(childModelId, null, 1, documentType, document, requiredDocs, parentNeedsReply,
                         index, ctx.getStepDef().getLogSid(), ctx.getStepIter(), Integer.valueOf(ctx.getStepState().getLoopCounter()),
                         ctx.getPid(), ctx.getProcessStack(), ctx.getFrag(), ctx.getModelIdentifier(), qos);

    }

    public static void launchSubprocess(String childModelId, String childPid, int childRetryCount, String documentType,
                                        IData document, String[] requiredDocs, boolean parentNeedsReply, int index,
                                        String wrapperId, Integer stepIter, Integer loopIter, String pid, ProcessData stack,
                                        PRTFragmentDef frag, ModelIdentifier modelIdentifier, QualityOfService qos) throws ProcessException {

        // childModelId is the model that we want to execute
        ModelIdentifier childModelIdentifier = new ModelIdentifier(childModelId, Storage.whichModelVersionEnabled(childModelId));

        IData data = IDataFactory.create();
        IDataCursor dataCursor = data.getCursor();

        // The parent instance and wrapper stacks are extended with this instance and wrapper step.
        IDataUtil.put(dataCursor, "ParentInstanceID", ArrayUtils.addToStringArray(stack.getParentInstanceStack(), pid));
        IDataUtil.put(dataCursor, "ParentModelID", modelIdentifier.getModelId());
        IDataUtil.put(dataCursor, "ParentModelVersion",modelIdentifier.getModelVersion());
        IDataUtil.put(dataCursor, "ChildInstanceID", childPid);
        IDataUtil.put(dataCursor, "ProcessModelID", childModelId);
        IDataUtil.put(dataCursor, "ProcessModelVersion", childModelIdentifier.getModelVersion());
        IDataUtil.put(dataCursor, "ChildRetryCount", String.valueOf(childRetryCount));
        IDataUtil.put(dataCursor, "RequiredDocuments", requiredDocs);
        IDataUtil.put(dataCursor, "Wrapper", ArrayUtils.addToStringArray(stack.getParentStepStack(), wrapperId));
        IDataUtil.put(dataCursor, "DocType", documentType);
        // Document data is wrapped as a JMS message for JMS fragments.
        IDataUtil.put(dataCursor, "DocData", frag.usesJMS? JMSUtils.constructMessage(document): document);
        IDataUtil.put(dataCursor, "NeedsReply", String.valueOf(parentNeedsReply));
        IDataUtil.put(dataCursor, "Index", String.valueOf(index));
        IDataUtil.put(dataCursor, "StepIter", ArrayUtils.addToIntegerArray(stack.getSubprocessStepIterStack(), stepIter));
        IDataUtil.put(dataCursor, "ParentLoopIter", ArrayUtils.addToIntegerArray(stack.getSubprocessLoopIterStack(), loopIter));
        IDataUtil.put(dataCursor, "FragmentID", frag.fragmentId);
        IDataUtil.put(dataCursor, "IsDebug", stack.isDebug());
        dataCursor.destroy();

        //If there are steps for the document on this server then invoke the subprocess locally
        boolean localInvoke = false;

        // A local start needs local optimization, steps for this document type in the child model
        // on this fragment, and a thread pool below its threshold.
        if (qos.isOptimizeLocally()) {
            List steps = ModelIndexer.getStepsForDoc(childModelIdentifier, frag.fragmentId, documentType, null, document);
            if (steps != null && !steps.isEmpty() && !ThreadUtils.threadPoolAtThreshold()) {
                localInvoke = true;
            }
        }
        if (localInvoke) {
            IntegrationServer.aSyncInvoke("wm.prt.dispatch:invokeSubprocessStart", data);
        } else {
            PRTFragmentDef subprocFrag = ModelIndexer.getFirstFragforMid(childModelIdentifier);
            if (subprocFrag == null) {
                EventPublish.publish(data, "wm.prt.dispatch:SubprocessStart", frag.usesJMS, childModelIdentifier, null);
            } else{
                EventPublish.publish(data, "wm.prt.dispatch:SubprocessStart", subprocFrag, null);
            }
        }
    }

    private void handleTransitionOutput(IData pipe, List liveTransitions, List deadTransitions,
                                        PRTTransitionOutputDef transOutDef)
        throws ProcessException {
        try {
            // A true or missing condition makes the output live. A false one makes it a dead path
            // only when it has dead-path targets.
            if (evaluateCondition(transOutDef.condition, pipe)) {
                MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_TXSEND,
                                           ctx.getPid(), ctx.getSid(), transOutDef.targetStepId);
                liveTransitions.add(transOutDef);
            } else {
                MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_TXNOCOND,
                                           ctx.getPid(), ctx.getSid(), transOutDef.targetStepId);

                if (transOutDef.deadPathTargets != null) {
                    deadTransitions.add(transOutDef);
                }
            }
        } catch (ProcessException e) {
            // Evaluation failures are rethrown with the source and target step ids.
            throw new ProcessException(e, PRTExceptionConstants.EXC_SDA_EXC_TX, ctx.getSid(), transOutDef.targetStepId);
        }
    }

    private boolean evaluateCondition(String condition, IData pipe)
        throws ProcessException {
        // A malformed expression becomes a ProcessException carrying the condition text.
        if (condition != null) {
            try {
                if (PRTExpressionEval.evalToBoolean(condition, pipe)) {
                    MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_EVALT,
                                               ctx.getPid(), ctx.getSid(), condition);
                    return true;
                } else {
                    MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_EVALF,
                                               ctx.getPid(), ctx.getSid(), condition);
                    return false;
                }

            } catch (MalformedExpressionException e) {
                throw new ProcessException(e, PRTExceptionConstants.EXC_EVAL_ERROR, ArrayUtils.ary(condition));
            }
        }

        // no conditional info; default to transitioning
        return true;
    }

    public void sendTransition(PRTTransitionOutputDef trans, IData pipe,
                               boolean useOptimizeLocally, boolean log, String srcSid, boolean inputExec)
        throws ProcessException {
        boolean volatileTracking = qos.isVolatileTracking();
        // Audit logging of the transition is optional; error routes of type 3 turn it off.
        if (log) {
            handleTransitionLogging(trans, srcSid);
        }

        // Local storing keeps the event for synchRun; otherwise the transition is published.
        if (useOptimizeLocally) {
            storeTransition(trans, srcSid, pipe, volatileTracking, inputExec);
        } else {
            publishTransition(trans, srcSid, pipe, inputExec);
        }
    }

    private void storeTransition(PRTTransitionOutputDef trans, String srcSid, IData pipe,
                                 boolean volatileTracking, boolean inputExec)
        throws ProcessException {

        // Put data from Document pipeline to Transition pipeline
        IData sendPipe = StepPipeline.getPipeline(trans, pipe);
        TransitionEvent evt = null;
        // A subprocess step definition sending to its matching step gets a subprocess transition
        // event; a dynamic one also records which returns to wait for.
        if (ctx.getStepDef() instanceof SubprocessStepDef && ((ctx.getStepDef()).getMatchingStep().getStepId().equals(trans.targetStepId))) {
            if (((SubprocessStepDef)ctx.getStepDef()).isDynamic()) {
                evt = new DynamicSubprocessTransitionEvent();
                boolean waitForSubprocess = false;
                StringBuffer returnDocs = new StringBuffer();
                int subIndex = 0;
                // returnDocs gets one entry per required document of each waiting model,
                // "model/doc[:stepIter]:startIndex,total", with any namespace before ':' dropped.
                // Example: a waiting model m/A with 2 instances and documents ["ns:Done"], not
                // parallel and first in the list, gives "m/A/Done:0,2".
                for (Iterator iter = getSubprocessInvocationsFromPipe(pipe).iterator(); iter.hasNext(); ) {
                    SubprocessModel subprocessModel = (SubprocessModel)iter.next();
                    int total = subprocessModel.instances.size();
                    if (subprocessModel.waitForSubprocess) {
                        waitForSubprocess = true;
                        String subprocessModelId = subprocessModel.subprocessModelId;
                        String [] requiredDocs = subprocessModel.requiredDocs;
                        if (requiredDocs != null) {
                            for (int j = 0; j < requiredDocs.length; j++) {
                                returnDocs.append(" " + subprocessModelId + "/");
                                int index = requiredDocs[j].indexOf(':');
                                if (index > -1) {
                                    returnDocs.append(requiredDocs[j].substring(index + 1));
                                } else {
                                    returnDocs.append(requiredDocs[j]);
                                }
                                if ( ctx.getStepDef().isParallelExecute()) {
                                    returnDocs.append(':');
                                    returnDocs. append(String.valueOf(ctx.getStepIter()));

                                }
                                returnDocs.append(':');
                                returnDocs.append(subIndex);
                                returnDocs.append(',');
                                returnDocs.append(total);
                            }
                        } else {
                            // A waiting model without return documents uses "nullDoc" as its
                            // document name.
                            returnDocs.append(" " + subprocessModelId + "/" + "nullDoc");
                            if ( ctx.getStepDef().isParallelExecute()) {
                                returnDocs.append(':');
                                returnDocs. append(String.valueOf(ctx.getStepIter()));

                            }
                            returnDocs.append(':');
                            returnDocs.append(subIndex);
                            returnDocs.append(',');
                            returnDocs.append(total);
                        }
                    }
                    // The start index advances by every model's instance count, waiting or not,
                    // matching the indices used when launching.
                    subIndex += total;
                }
                ((DynamicSubprocessTransitionEvent)evt).setWaitForSubprocess(waitForSubprocess);
                ((DynamicSubprocessTransitionEvent)evt).setReturnDocs(returnDocs.toString().trim());
            } else {
                evt = new SubprocessTransitionEvent();
            }
            // Parallel subprocess steps carry their step iteration.
            if ( ctx.getStepDef().isParallelExecute()) {
                ((SubprocessTransitionEvent)evt).setSubprocessStepIter(ctx.getStepIter());
            }
        } else {
            evt = new TransitionEvent();
        }

        evt.setInstanceId(ctx.getPid());
        evt.setModelId(ctx.getModelIdentifier().getModelId());
        evt.setModelVersion(ctx.getModelIdentifier().getModelVersion());

        evt.setSourceStepId(srcSid);
        evt.setSourceServerId(ctx.getFragId());
        evt.setTargetStepId(trans.targetStepId);

        evt.setPipe(sendPipe);
        // Transitions stored here are marked live, not dead paths.
        evt.setDeadPath(false);
        evt.setInputExec(inputExec);

        BaseStep targetDef = ctx.getFrag().getStep(trans.targetStepId);

        // When the instance has status 2, its own volatile setting is kept; otherwise the target
        // step's QoS decides.
        ProcessStatus stat = Storage.getStatus(ctx.getPid(), false, volatileTracking);
        optimizeVolatileTracking = volatileTracking;

        if (stat.getStatus() != 2) {
            optimizeVolatileTracking = qos.optimizeVolatileTracking(targetDef);
        }

        // Keep the event for local execution of the next step
        nextEvt = evt;
        // synchRun runs the target step when this is set.
        ctx.setNextSid(trans.targetStepId);

        // A target with a dynamic join timeout receives the sent pipe as the next agent's base
        // pipe.
        if(targetDef.hasDynamicJoinTimeout()) {
            ctx.setBasePipe(sendPipe);
        }
    }

    private void publishTransition(PRTTransitionOutputDef trans, String srcSid, IData pipe, boolean inputExec) throws ProcessException {

        MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_TXASYNCH,
                                   ctx.getPid(), srcSid, trans.targetStepId, trans.targetServerId);
        IData sendPipe = null;
        // A dynamic subprocess step definition publishes its whole pipe; other steps publish the
        // mapped transition pipeline.
        if (ctx.getStepDef() instanceof SubprocessStepDef && ((SubprocessStepDef)ctx.getStepDef()).isDynamic()) {
            sendPipe = pipe;
        } else {
            // Put data from Document pipeline to Transition pipeline
            sendPipe = StepPipeline.getPipeline(trans, pipe);
        }

        // The published transition's volatility follows the QoS, and the step iteration is sent
        // along.
        EventPublish.sendTx(ctx.getPid(), ctx.getModelIdentifier(), ctx.getFrag(), srcSid, ctx.getFragId(),
                            trans.targetStepId, trans.destination, sendPipe, qos.isVolatileTransitions(), inputExec,
                            ctx.getStepIter());
    }

    private void invokeErrorStepLocally(ProcessException exc, IData pipe) {
        // The fragment's process error transition names the error step.
        PRTTransitionOutputDef procError = ctx.getFrag().error;
        if (procError != null) {
            String procErrorStepId = procError.targetStepId;
            BaseStep procErrorStep = ctx.getFrag().getStep(procErrorStepId);
            // Used only when the error step exists and its service is present on this server.
            if (procErrorStep != null && IsUtils.nodeExists(procErrorStep.getServiceName())) {
                try {
                    Date nextStepStartTime = new Date();
                    MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_SVC_ERR_TX, ctx.getPid(), ctx.getSid(),
                                               procErrorStepId);
                    pipe = ExceptionTransition.addExceptionInfoToPipe(pipe, "StepError", ctx.getStepDef().getLogSid(),
                                                                      ctx.getStepIter(), exc.getLocalizedMessage());
                    // The transition is stored locally, then a new agent for the error step runs
                    // synchronously in this thread; that agent is built without an event.
                    sendTransition(procError, pipe, true, true, ctx.getSid(), true);
                    StepDispatcherAgent sda =
                        new StepDispatcherAgent(ctx.getPid(), ctx.getFrag(), procErrorStep, procErrorStepId,
                                                optimizeVolatileTracking, null, qos);
                    sda.synchRun(true, nextStepStartTime);
                } catch (ProcessException e) {
                    // If this fails, the error is routed as a service error of the error step's
                    // service.
                    handleServiceError(e, procErrorStep.getServiceName(), pipe);
                }
                return;
            }
        }

        // There is no error step or the error step service cant be located on this server.
        MessageLogger.exceptionExecutionStep(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), PRTMessageConstants.SDA_UNABLE_INVOKE_ERROR_STEP_LOCALLY, exc, new Object[] {ctx.getPid(), ctx.getSid()});
        // Without a usable error step, the failure is logged and the instance is asked to fail.
        InstanceManager.requestFailHandled(ctx.getModelIdentifier(), ctx.getPid());
    }

    private boolean isDeadPathTransitionEvent() {
        // Only a transition event marked as a dead path counts; no event gives false.
        if (evt != null) {
            TransitionEvent transEvent = evt.asTransitionEvent();
            if (transEvent != null && transEvent.isDeadPath()) {
                return true;
            }
        }
        return false;
    }

    public static void handleDeadPath(boolean errorTransTaken, boolean timeoutTransTaken, boolean retriesTransTaken,
                                      boolean unsatisfiedJoinTransTaken, BoundaryEvent boundaryEvent,
                                      String pid, BaseStep stepDef, QualityOfService qos, boolean isDebug) {
        // hidden start steps use the output transitions of their matching step
        BaseStep outputStepDef = stepDef;
        if (stepDef.isHiddenStartStep()) {
            outputStepDef = stepDef.getMatchingStep();
        }

        // All of the step's output transitions are sent as dead paths, together with those the
        // step derives for the taken route.
        List deadPathOutputTransitions = outputStepDef.getOutputTransitions();
        handleDeadPath(deadPathOutputTransitions, errorTransTaken, timeoutTransTaken, retriesTransTaken,
                       unsatisfiedJoinTransTaken, boundaryEvent, pid, stepDef, qos, isDebug);
    }

    public static void handleDeadPath(List deadPathOutputTransitions, boolean errorTransTaken, boolean timeoutTransTaken,
                                      boolean retriesTransTaken, boolean unsatisfiedJoinTransTaken,
                                      BoundaryEvent boundaryEvent, String pid, BaseStep stepDef,
                                      QualityOfService qos, boolean isDebug) {
        // Fragments below version 2 send no dead paths.
        if (stepDef.getFrag().getVersion() < 2) {
            return;
        }
        // The step's dead paths for the taken route come first, and the given outputs are
        // appended.
        List deadPathList = stepDef.getDeadPathTransitions(boundaryEvent, errorTransTaken, timeoutTransTaken,
                                                           retriesTransTaken, unsatisfiedJoinTransTaken);
        deadPathList.addAll(deadPathOutputTransitions);

        for (Iterator iter = deadPathList.iterator(); iter.hasNext();) {
            PRTTransitionOutputDef output = (PRTTransitionOutputDef)iter.next();
            handleDeadPathTargetSend(output, pid, stepDef.getFrag(), qos, isDebug);
        }
    }

    private static void handleDeadPathTargetSend(PRTTransitionOutputDef transOutDef, String pid,
                                           PRTFragmentDef frag, QualityOfService qos, boolean isDebug) {
        // Outputs without dead-path targets send nothing.
        PRTDeadPathTargetDef[] deadPathTargets = transOutDef.deadPathTargets;
        if (deadPathTargets != null ) {
            try {
                int deadPathTargetsLen = deadPathTargets.length;
                for (int i = 0; i < deadPathTargetsLen; i++) {

                    MessageLogger.logExecution(frag.getModelIdentifier(), pid, 5, PRTMessageConstants.SDA_TXASYNCH_DEADPATH, pid,
                                               deadPathTargets[i].getSourceStepId(), deadPathTargets[i].getTargetStepId(),
                                               deadPathTargets[i].getTargetServerId());
                    // In debug runs, each dead-path target opens a new track under the instance's
                    // parent, read from storage.
                    if(isDebug) {
                        DebugController controller = DebugController.getInstance();
                        String modelId = frag.getModelId();
                        String targetSid = deadPathTargets[i].getTargetStepId();
                        String parentPid = null;
                        String parentStepId = null;
                        try {
                            ProcessData pd = Storage.getProcessStack(pid, false);
                            if (pd != null) {
                                parentPid = pd.getParentInstance();
                                parentStepId = pd.getParentStep();
                            }
                        } catch (ProcessException e) {
                            MessageLogger.exceptionDebugger(5003, e, pid );
                        }
                        controller.addStepInNewTrack(pid, modelId, targetSid, parentPid, parentStepId,  null, null );
                    }
                    // Dead paths are sent with no pipe and iteration 1.
                    EventPublish.sendTx(pid, frag.getModelIdentifier(), frag, deadPathTargets[i].getSourceStepId(),
                                        frag.fragmentId, deadPathTargets[i].getTargetStepId(),
                                        transOutDef.destination, null, qos.isVolatileTransitions(), true, true, Integer.valueOf(1));
                }
            } catch (ProcessException e) {
                // A failed send stops the remaining targets of this output and fails the instance;
                // handleDeadPath still goes on to its other outputs.
                MessageLogger.exceptionExecutionStep(pid, transOutDef.targetStepId, null, PRTMessageConstants.SDA_EXC_SEND_DEAD_PATH, e, new Object[] {pid, transOutDef.targetStepId});
                InstanceManager.requestFailHandled(frag.getModelIdentifier(), pid);
            }
        }
    }

    private boolean useStepQueue() {
        // The step queue is used for join steps, dynamic joins and steps run without an event,
        // except for the output execution of split steps.
        if ((StringUtils.neitherNullNorEmpty(ctx.getStepDef().getJoinExpression())
            || ctx.getStepDef().isDynamicJoin()
            || evt == null)) {
            if (!(ctx.getStepDef() instanceof ISplitStep) || ctx.isInputExec()){
               return true;
            }
        }
        return false;
    }

    private boolean isSplitStepInputExec() {
        return ctx.getStepDef() instanceof ISplitStep && ctx.isInputExec();
    }

    private boolean isSplitStepOutputExec() {
        return ctx.getStepDef() instanceof ISplitStep && !ctx.isInputExec();
    }

    private static List<CallActivityModel> getCallActivityInvocationsFromPipe(IData pipe) throws ProcessException {
        // Each CallActivityModels entry becomes one CallActivityModel; a missing list, or one that
        // is not an IData array, is an error.
        List<CallActivityModel> modelInvocations = new ArrayList<CallActivityModel>();
        IData [] models = null;
        IDataCursor pipeCur = pipe.getCursor();
        Object modelsObj = IDataUtil.get(pipeCur, "CallActivityModels");
        pipeCur.destroy();
        if (modelsObj instanceof IData[]) {
            models = (IData [])modelsObj;
        } else {
            throw new ProcessException(PRTExceptionConstants.EXC_SDA_CA_DYNAMIC_MISSING_ROOT_DOC_ERR);
        }
        Set outputPipelineNameSet = new HashSet();
        for (int i = 0; i < models.length; i++) {
            IDataCursor modelCursor = models[i].getCursor();
            CallActivityModel callActivityModel = new CallActivityModel();
            callActivityModel.callActivityModelId = IDataUtil.getString(modelCursor, "CallActivityModelId");
            // CallActivityModelId is required and must not be empty.
            if (!StringUtils.neitherNullNorEmpty(callActivityModel.callActivityModelId)) {
                throw new ProcessException (PRTExceptionConstants.EXC_SDA_CA_DYNAMIC_MISSING_FIELD_ERR, ArrayUtils.ary("CallActivityModelId"));
            }
            String checkWaitValue = IDataUtil.getString(modelCursor, "WaitForCallActivity");
            // Only "false", in any case, turns waiting off; any other value, or none, waits.
            if ("false".equalsIgnoreCase(checkWaitValue)) {
                callActivityModel.waitForCallActivity = false;
            }
            callActivityModel.outputPipelineName = IDataUtil.getString(modelCursor, "OutputPipelineName");
            // Without an OutputPipelineName, the part of the model id after the last '/' is used,
            // e.g. "folder/Child" gives "Child" and "Child" stays "Child".
            if(!StringUtils.neitherNullNorEmpty(callActivityModel.outputPipelineName)) {
                 callActivityModel.outputPipelineName = callActivityModel.callActivityModelId.substring(callActivityModel.callActivityModelId.lastIndexOf('/') + 1);
            }
            // check for duplicate pipeline name

            if(!outputPipelineNameSet.add(callActivityModel.outputPipelineName)) {
                // Output pipeline names must be unique across the models.
                throw new ProcessException(PRTExceptionConstants.EXC_SDA_CA_DYNAMIC_DUPLICATE_FIELD_ERR, ArrayUtils.ary("OutputPipelineName"));
            }

            IData [] inputPipelines = IDataUtil.getIDataArray(modelCursor, "InputPipelines");
            // InputPipelines is required; an empty array starts no children for that model.
            if (inputPipelines == null) {
                throw new ProcessException (PRTExceptionConstants.EXC_SDA_CA_DYNAMIC_MISSING_FIELD_ERR, ArrayUtils.ary("InputPipelines"));
            }
            callActivityModel.inputPipelines = Arrays.asList(inputPipelines);
            modelCursor.destroy();
            modelInvocations.add(callActivityModel);
        }

        return modelInvocations;
    }

    private static List getSubprocessInvocationsFromPipe(IData pipe) throws ProcessException {
        List modelInvocations = new ArrayList();
        IData [] models = null;
        try {
            // getRequiredObject failures are rethrown as ProcessException; a null list yields no
            // models.
            models = (IData [])ServiceUtils.getRequiredObject(pipe, "SubprocessModels");
        } catch (ServiceException e) {
            throw new ProcessException (e, PRTExceptionConstants.NO_MSG);
        }
        if (models == null) {
            return modelInvocations;
        }
        for (int i = 0; i < models.length; i++) {
            IDataCursor modelCursor = models[i].getCursor();
            SubprocessModel subprocessModel = new SubprocessModel ();
            subprocessModel.subprocessModelId = IDataUtil.getString(modelCursor, "SubprocessModelId");
            String checkWaitValue = IDataUtil.getString(modelCursor, "WaitForSubprocess");
            // Only "false", in any case, turns waiting off.
            if (checkWaitValue != null) {
                checkWaitValue = checkWaitValue. toLowerCase();
                if ("false".equals(checkWaitValue)) {
                    subprocessModel.waitForSubprocess = false;
                } else {
                    subprocessModel.waitForSubprocess = true;
                }
            } else {
                subprocessModel.waitForSubprocess = true;
            }
            subprocessModel.requiredDocs = IDataUtil.getStringArray(modelCursor, "ReturnDocuments");
            IData [] instances = IDataUtil.getIDataArray(modelCursor, "SubprocessInstances");
            // A model without SubprocessInstances is left out of the result.
            if (instances == null) {
                modelCursor.destroy();
                continue;
            }
            for (int j = 0; j < instances.length; j++) {
                IDataCursor instanceCursor = instances [j].getCursor();
                SubprocessInstance subprocessInstance = new SubprocessInstance();
                IData [] inputs = IDataUtil.getIDataArray(instanceCursor, "Inputs");
                // Every instance must carry an Inputs array.
                for (int k = 0; k < inputs.length; k++){
                    IDataCursor inputCursor = inputs [k].getCursor();
                    SubprocessInput input = new SubprocessInput();
                    input.documentType = IDataUtil.getString(inputCursor, "Type");
                    input.document = IDataUtil.getIData(inputCursor, "Document");
                    inputCursor.destroy();
                    subprocessInstance.inputs.add(input);
                }
                subprocessModel.instances.add(subprocessInstance);
                instanceCursor.destroy();
            }
            modelInvocations.add(subprocessModel);
            modelCursor.destroy();
        }

        return modelInvocations;
    }

    private boolean isDynamicCallActivityComplete() throws ISRuntimeException, ProcessException {

        int subprocessStepIter = -1;
        // A parallel step counts returns only for the iteration its published document carries;
        // otherwise -1 is passed.
        if(ctx.getStepDef().isParallelExecute()  && (evt instanceof  PublishedDocEvent)) {
             subprocessStepIter = ((PublishedDocEvent)evt).getSubprocessStepIter();
        }

        Map<EventIdentifier, EventMetaData> stepEventTypes = Storage.getStepEventTypes(ctx.getPid(), ctx.getSid(), subprocessStepIter,
                                                                                       evt, qos.isVolatileTracking());

        int numInstancesExpected = 0;
        int numInstances = 0;
        DynamicCallActivityTransitionMetaData dynamicEmd = null;
        // The dynamic event's metadata gives the expected number of children, and every other
        // queued event counts as one return. Example: waiting models of 2 and 3 children expect 5,
        // so after 4 returns the step keeps waiting.
        for (EventMetaData emd : stepEventTypes.values()) {
            if (emd instanceof DynamicCallActivityTransitionMetaData) { // get the expected instances/wait for value
                dynamicEmd = (DynamicCallActivityTransitionMetaData)emd;
                List<DynamicCallActivityTransitionMetaData.CallActivityModelInstance> instances = dynamicEmd.getCallActivityModelInstances();
                for (DynamicCallActivityTransitionMetaData.CallActivityModelInstance instance : instances) {
                    numInstancesExpected += instance.numInstances;
                }
            } else {
                ++numInstances;
            }
        }

        // When the counts match, mergeDynamicCallActivity merges the queued events into one pipe.
        // ProcessData is set from the root instance, or from this pid when the stack has none.
        if (numInstances == numInstancesExpected) {
            List<Event> stepEvents = Storage.getStepEventData(ctx.getPid(), ctx.getSid(), subprocessStepIter, evt,
                                                              qos.isVolatileTracking());
            StepPipeline pipe = new StepPipeline();
            pipe.mergeDynamicCallActivity(stepEvents, dynamicEmd);
            ProcessData stack = Storage.getProcessStack(ctx.getPid(), qos.isVolatileTracking());
            String rpid = (stack != null && stack.getRootInstance() != null)? stack.getRootInstance(): ctx.getPid();
            StepState stepState = ctx.getStepState();
            pipe.setProcessData(rpid, ctx.getSid(), stepState.getTryCount(), stepState.getLoopCounter(), ctx.getFrag());
            inPipe = pipe.getPipe();

            return true;
        } else {
           MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, PRTMessageConstants.SDA_DYNAMIC_CALL_ACTIVITY_WAIT, ctx.getPid(), ctx.getSid(),
                                      Integer.valueOf(numInstances), Integer.valueOf(numInstancesExpected));
           // The current event is queued so that it counts on the next check.
           Storage.enqueueStepEvent(evt, qos.isVolatileTracking());
         return false;
        }
    }

    private int getStepTryCountFromEvt() throws ProcessException {
        // Expects a transition event whose pipe holds ProcessData.
        IData stepPipe = evt.asTransitionEvent().getPipe();
        IDataCursor stepCursor = stepPipe.getCursor();
        IData processData = IDataUtil.getIData(stepCursor, "ProcessData");
        stepCursor.destroy();
        IDataCursor pdataCursor = processData.getCursor();
        String stepIter = null;
        // TryCount wins over StepIteration; e.g. "4" returns 4.
        stepIter = IDataUtil.getString(pdataCursor, "TryCount");
        if (stepIter == null) {
            stepIter = IDataUtil.getString(pdataCursor, "StepIteration");
        }
        pdataCursor.destroy();
        if (StringUtils.neitherNullNorEmpty(stepIter)) {
            return new Integer(stepIter).intValue();
        }
        // Without either value, the count is one below the stored try count, and the increment in
        // handlePreStepProcessing raises it back.
        return ctx.getStepState().getTryCount() - 1;
    }
}
