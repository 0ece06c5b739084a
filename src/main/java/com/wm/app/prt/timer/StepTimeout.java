/*
 * Schedules, fires and handles timeouts for process steps, covering both a step's own timeout and
 * a boundary timer event attached to a step. The createStepTimer overloads store one TimerEntry
 * per step iteration or per timer event and then call start, which schedules the entry's expiry;
 * stop removes the stored entry again. An instance rebuilt from a stored entry maps a timer event
 * id back to its attached-to step through a static cache shared by all instances. When it fires,
 * pop either parks the timeout for the debugger or passes it to invokeHandleTimeout, and handle
 * kills the step, follows the timeout or boundary transitions and removes the entry.
 */
package com.wm.app.prt.timer;

import com.wm.app.prt.BoundaryEventHandler;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ExceptionTransition;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepDispatcherAgent;
import com.wm.app.prt.StepDispatcherContext;
import com.wm.app.prt.StepInvoke;
import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.debugger.DebugStepContext;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryEvent;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class StepTimeout extends Timeout {

	/**
	 * Id of the step the timeout acts on: for a boundary timer this is the attached-to step, which
	 * may be a synthetic id ending in "_Start", not the timer event's own id.
	 */
	protected final String stepId;
	private final Date expires;
	private final IData pipe;
	/**
	 * Null for a step's own timeout; pop and handle branch on this to pick the boundary-event path
	 * or the direct step path.
	 */
	private final BoundaryTimerEvent timerEvent;
	
	// maintains a mapping between timerEvent step id and attached-to step id
	private static ConcurrentMap<String, String> attachedToStepMap = new ConcurrentHashMap<String, String>();
	
	public StepTimeout(String processId, ModelIdentifier modelIdentifier, String stepId, BoundaryTimerEvent timerEvent, 
			Date expires, IData pipe) {
		super(processId, modelIdentifier);
		this.stepId = stepId;
		this.timerEvent = timerEvent;
		this.expires = expires;
		this.pipe = pipe;
	}

	/**
	 * Rebuilds the timeout from a stored entry. A boundary timer's entry holds the timer event's
	 * id, so it is mapped back to the attached-to step first; the event lookup below depends on
	 * that order. A step's own timeout is stored under the step's id, which maps to nothing: the
	 * step is its own attached-to step and there is no timer event.
	 */
	public StepTimeout(TimerEntry entry) {
		super(entry.getProcessId(), entry.getModelIdentifier());
		String attachedTo = getAttachedToStepId(entry.getModelIdentifier(), entry.getStepId());
		this.stepId = (attachedTo != null) ? attachedTo : entry.getStepId();	// attach-to step id
		this.timerEvent = (attachedTo != null) ? getBoundaryTimerEvent(entry.getProcessId(), this.stepId, entry.getStepId()) : null;
		this.expires = entry.getExpires();
		this.pipe = entry.getPipe();
	}
	
    @Override
    public String toString() {
	  	return super.toString()+",Type=Step, SID="+stepId+",Expires="+expires;
	 }

	public Date getExpires() {
		return expires;
	}
	
	public IData getPipe() {
		return pipe;
	}
	
	/**
	 * Scans the step's boundary events, skipping any that are not timer events, and stops at the
	 * first timer event whose step id equals timerStepId; with no timer events at all it returns
	 * null.
	 */
	private BoundaryTimerEvent getBoundaryTimerEvent(String pid, String sid, String timerStepId) {
		PRTFragmentDef frag = ModelIndexer.getFirstFragforPid(pid);	
		BaseStep stepDef = frag.getStep(sid);

		BoundaryTimerEvent timerEvt = null;
		
		List<BoundaryEvent> events = stepDef.getBoundaryEvents();
		for(BoundaryEvent evt : events) {
			if (!(evt instanceof BoundaryTimerEvent)) {continue;}
			timerEvt = (BoundaryTimerEvent)evt;
			if (timerEvt.getStepId().equals(timerStepId)) {
				break;
			}
		}
		
		return timerEvt;
	}
	
	private IData getStepPipe(TimerEntry entry) {
		try {
			QualityOfService qos = Storage.getModelQoS(modelIdentifier);
			boolean volatileTracking = qos.isVolatileTracking();
			StepState stepState = Storage.getStepState(entry.getProcessId(), stepId, volatileTracking);
			PRTFragmentDef frag = ModelIndexer.getFirstFragforPid(entry.getProcessId());	
			return StepDispatcherContext.getPipe(entry.getProcessId(), stepId, qos, stepState, frag);
		}
		catch (Exception e) {
			return null;
		}		
	}
	
	/**
	 * Fills the cache for a whole model at once, keyed by the model identifier's string plus the
	 * timer event's step id. If timer event T1 names S1 as its attached-to step and S1 exists in
	 * the first fragment, the key for T1 maps to S1; otherwise it maps to "S1_Start". Steps whose
	 * boundary event list is null are skipped.
	 */
	private static synchronized void loadMapping(ModelIdentifier mid) {
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(mid);	
		List<String> stepIds = ModelIndexer.getStepIds(mid);
		for (String sid : stepIds) {
			BaseStep stepDef = frag.getStep(sid);
			List<BoundaryEvent> boundaryEvents = stepDef.getBoundaryEvents();
			if (boundaryEvents == null) {continue;}			
			for(BoundaryEvent evt : stepDef.getBoundaryEvents()) {
				if (!(evt instanceof BoundaryTimerEvent)) {continue;}
				
				String key = mid.toString()+evt.getStepId();
				if (frag.getStep(evt.getAttachedToStepId()) != null) {
					// it's linked to a regular step
					attachedToStepMap.put(key, evt.getAttachedToStepId());
				}
				else {
					// otherwise use the synthetic start step
					attachedToStepMap.put(key, evt.getAttachedToStepId()+"_Start");
				}
			}			
		}
	}
	
	/**
	 * On a cache miss the whole model is rescanned, then the cache is read again; the result stays
	 * null for an id that is not a boundary timer event, such as a step's own timeout, so each
	 * such lookup rescans the model.
	 */
	private static String getAttachedToStepId(ModelIdentifier mid, String timerStepid) {
		String sid = attachedToStepMap.get(mid.toString()+timerStepid);
		if (sid == null) {
			// need to populate the cache
			loadMapping(mid);
		}
		return attachedToStepMap.get(mid.toString()+timerStepid);
	}
	
	/**
	 * Logs the start and passes the entry's expiry to schedule; the entry itself must already be
	 * stored, as both createStepTimer overloads do before calling this.
	 */
	public synchronized static void start(TimerEntry entry) {
        ModelIdentifier mid = entry.getModelIdentifier();
        String pid = entry.getProcessId();
        String sid = entry.getStepId();
        MessageLogger.logExecution(mid, pid, 5, PRTMessageConstants.TO_STRT_TIMER,  pid, sid, entry.getExpires().toString());
        schedule(entry.getExpires());        
	}

	/**
	 * Does nothing when the process has no model id. The log shows the attached-to step, while the
	 * stored entry is removed by the given sid and iteration.
	 */
	public static void stop(String pid, String sid, Integer stepIter, boolean volTracking) throws ProcessException {
		ModelIdentifier mid = Storage.getModelId(pid);
		if (mid == null) { return; }		
        MessageLogger.logExecution(mid, pid, 5, PRTMessageConstants.TO_CANCEL_STEP,  pid, getAttachedToStepId(mid, sid));
		Storage.removeTimerEntry(pid, sid, stepIter, volTracking, STEP_TIMEOUT_TYPE);
	}

	/**
	 * Fires the timeout. Only a boundary timer can be held by the debugger: if the debugger asks
	 * to interrupt, the context is stored and nothing is handled now.
	 */
	@Override
	public synchronized void pop() {
        MessageLogger.logExecution(modelIdentifier, processId, 5, PRTMessageConstants.TO_TIMEOUT_STEP,  processId, stepId);
        try {
            // a step's own timeout (no timer event) is not held by the debugger
            if (timerEvent != null && Storage.isDebug(processId, modelIdentifier)) {
            	// we are in debugger, check if shall interrupt
        		if (DebugController.getInstance().shouldInterrupt(processId, timerEvent.getStepId(), "0", "1", false)) {
    				storeContextForDebug();
        			return;
            	}
            }
        }
        catch (Exception e) {
			// Reached only when timerEvent is non-null, because the null check runs first, so
			// getStepId is safe here; after logging, the timeout is handled as if no debugger were
			// present.
			MessageLogger.exceptionDebugger(5004, e,  processId, timerEvent.getStepId()); 
        } 		
		// The "stepTimeout" type here matches the type recorded in the debug context.
		invokeHandleTimeout(processId, stepId, timerEvent, modelIdentifier, "stepTimeout", pipe);
	}
	
	/**
	 * Records what is needed to resume this timeout from the debugger; the loop iteration "0" and
	 * step iteration "1" match the values passed to shouldInterrupt in pop.
	 */
	private void storeContextForDebug() {
		DebugStepContext dctx = new DebugStepContext();
		dctx.setProcessId(processId);
		dctx.setModelId(modelIdentifier.getModelId());
		dctx.setModelVersion(modelIdentifier.getModelVersion());
		dctx.setTargetStepId(stepId);
		dctx.setUseOptVolTracking(true);
		dctx.setInputExec(true);
		dctx.setEvent(timerEvent);
		dctx.setLoopIteration("0");
		dctx.setStepIteration("1");
		dctx.setTimeoutType("stepTimeout");
		DebugController.getInstance().markEligibleStep(processId, timerEvent.getStepId(), dctx, "0", "1");
	}
	
	@Override
	public synchronized String render() {
		return this.toString();
	}
	
	// handles both timer boundary event and directly attached to step
	public static void handle(ModelIdentifier modelIdentifier, String pid, String sid, BoundaryTimerEvent timerEvent, IData inPipe) throws ProcessException {		
		// The step is killed first, so it is stopped even when the cluster check below ends the
		// handling early.
		MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.SDC_HANDLESTEPTIMER,  pid, sid);		
		PRTFragmentDef frag = ModelIndexer.getFirstFragforPidAndMid(pid, modelIdentifier);
		BaseStep stepDef = frag.getStep(sid);
		StepInvoke.killStep(pid, stepDef);
		
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		boolean volatileTracking = qos.isVolatileTracking();
		
		ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
		boolean isDebug = (stack != null) && stack.isDebug();
		
		StepState stepState= Storage.getStepState(pid, sid, volatileTracking);
		
		String logsid = stepDef.getLogSid();
		// The current iteration is one less than the try count, e.g. a try count of 2 gives
		// iteration 1; it keys the step's own timer entry and the exception info added to the
		// pipe.
		Integer stepIter = stepState.getTryCount()-1;
		inPipe = ExceptionTransition.addExceptionInfoToPipe(inPipe, "StepTimeout", logsid, stepIter, null);

		// In a cluster the handling goes on only while the stored entry still exists, so a timeout
		// whose entry was already removed, for example by stop, is not processed twice.
		if (Storage.isInCluster) {
			if (timerEvent != null) {
				// Boundary timer entries are always stored under the timer event's step id with
				// iteration 1, as the second createStepTimer overload creates them.
				if (!Storage.hasTimerEntry(pid, timerEvent.getStepId(), 1, volatileTracking, STEP_TIMEOUT_TYPE)) {
					return;
				}				
			}
			else {
				if (!Storage.hasTimerEntry(pid, sid, stepIter, volatileTracking, STEP_TIMEOUT_TYPE)) {
					return;
				}				
			}
		}
		
		if (timerEvent != null) { // this is for timer boundary event
			String boundaryEventPid = BoundaryEventHandler.getBoundaryPid(sid, pid, timerEvent, stack, frag);
			// The step definition is passed on only when the step sits in a container; otherwise
			// null.
			BaseStep containedStepDef = (stepDef.getContainerId() != null) ? stepDef : null;
			BoundaryEventHandler.handleTransitions(frag, boundaryEventPid, containedStepDef, timerEvent, inPipe, qos, isDebug);
			// remove any pending timeout messages at the end, once we are done processing transitions
			Storage.removeTimerEntry(pid, timerEvent.getStepId(), 1, qos.isVolatileTracking(), STEP_TIMEOUT_TYPE);
		}
		else { 
			// directly attached to a step
			AuditStep.logStepExpire(qos, modelIdentifier, pid, logsid, stepIter, true, stepDef.getIsStart());
			
			PRTTransitionOutputDef timerOutput = stepDef.getTimeoutTransition();			
			TimeoutUtils.handleLogTransition(modelIdentifier, pid, qos, stepIter, logsid, timerOutput);
			EventPublish.sendTx(pid, modelIdentifier, frag, logsid, frag.fragmentId, timerOutput.targetStepId, 
					timerOutput.destination, inPipe, qos.isVolatileTransitions(), true, stepIter);					
			StepDispatcherAgent.handleDeadPath(false, true, false, false, null, pid, stepDef, qos, isDebug);
			
			Storage.removeTimerEntry(pid, sid, stepIter, qos.isVolatileTracking(), STEP_TIMEOUT_TYPE);
		}
		
		// Runs after either path, clearing queued events for the timed-out step.
		Storage.dequeueStepEvents(pid, sid, qos.isVolatileTracking());
	}
	
	
	// Creates the timer for a step based on the step timeout type specified in the model
	public static void createStepTimer(String pid, PRTFragmentDef frag, BaseStep stepDef, Integer stepIter, IData pipe) throws ProcessException {
		ModelIdentifier modelIdentifier = frag.getModelIdentifier();
		String sid = stepDef.getStepId();
		String timerType = stepDef.getStepTimeoutType();
        boolean volTracking = (Storage.getModelQoS(pid).isVolatileTracking());
		
		if (timerType != null) {
			// Only "relative" creates a timer; "absolute" only logs, and any other non-null value
			// does nothing.
			if (timerType.equals("relative")) {
				MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.SDC_STEPTIME,  pid, sid);
				
				TimerEntry entry = Storage.getTimerEntry(pid, sid, stepIter, volTracking, STEP_TIMEOUT_TYPE);

				// Computed on every call but used only when a new entry is created; an existing
				// entry keeps its first expiry.
				Date expires = TimeoutUtils.computeStepExpiration(pipe, stepDef);
				
				if (entry == null) {
					// only one timer entry per step iteration
					entry = new TimerEntry(pid, sid, stepIter, modelIdentifier, expires, STEP_TIMEOUT_TYPE);				
					if (PRTProperties.isSaveBoundaryTimerPipe()) {
						entry.setPipe(pipe);
					}
					Storage.setTimerEntry(entry, volTracking);
				}
				
				// Called even when the entry already existed, so the stored expiry is scheduled
				// again.
				StepTimeout.start(entry);
			}
			else if (timerType.equals("absolute")) {
				MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.SDC_ABSOLUTE_TIME_INVALID,  pid, sid);
			}
		}
		else {
			MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.TO_MISSING_STEP_TIMER_TYPE, pid, sid);
		}
	}	
	
	// Creates the timer for a boundary timer event attached to a step
	public static void createStepTimer(String pid, String sid, PRTFragmentDef frag, BoundaryTimerEvent timerEvent, IData pipe) throws ProcessException {
		ModelIdentifier modelIdentifier = frag.getModelIdentifier();
        boolean volTracking = (Storage.getModelQoS(modelIdentifier).isVolatileTracking());

		MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.SDC_STEPTIME,  pid, sid);
		
		Date expires = TimeoutUtils.computeStepExpiration(pipe, timerEvent);
		// With no expiry no entry is stored and nothing is scheduled; only a log line is written.
		if (expires != null) {			
			// Looks up by the timer event's id and iteration 1, the same key handle checks and
			// removes, so repeated calls reuse one entry.
			TimerEntry entry = Storage.getTimerEntry(pid, timerEvent.getStepId(), 1, volTracking, STEP_TIMEOUT_TYPE);
			if (entry == null) {
				// we only want one timer entry for this timeout event
				entry = new TimerEntry(pid, timerEvent.getStepId(), 1, modelIdentifier, expires, STEP_TIMEOUT_TYPE);
				if (PRTProperties.isSaveBoundaryTimerPipe()) {
					entry.setPipe(pipe);
				}
				Storage.setTimerEntry(entry, volTracking);
			}
			
			StepTimeout.start(entry);
		}
		else {
			MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.TO_STRT_NO_DURATION,  pid, sid);
		}
	}	
}
