/*
 * Runs the join timer of a step. createJoinTimer computes the expiry, stores a join-type timer
 * entry keyed by pid, step id and iteration, and asks for a wake-up. When the timer fires, pop
 * either parks the step in the debugger or passes it to the timeout service with the join-timer
 * classification, which ends in handle. handle proceeds only while the stored entry still exists,
 * and it looks that entry up with the step state's try count. The count must therefore equal the
 * iteration stored at creation. handle removes the entry before it sends anything, so a second
 * firing finds nothing and returns.
 */
package com.wm.app.prt.timer;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ExceptionTransition;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepDispatcherAgent;
import com.wm.app.prt.StepPipeline;
import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.debugger.DebugStepContext;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.event.TransitionMetaData;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;

import java.util.Date;
import java.util.List;

/**
 * The timeout of a step waiting for its join. When it fires, the events that have arrived are
 * merged and sent along the join timeout transition (or the error transition), as if the join
 * could no longer be satisfied.
 */
public class JoinTimeout extends Timeout {

	private final String stepId;
	/**
	 * In pop, String.valueOf turns a null iteration into the text "null".
	 */
	private final Integer stepIter;
	private final Date expires;

	public JoinTimeout(String processId, ModelIdentifier modelIdentifier, String stepId, Integer stepIter, Date expires) {
		super(processId, modelIdentifier);
		this.stepId = stepId;
		this.stepIter = stepIter;
		this.expires = expires;
	}

	public String toString() {
		return super.toString() + ",Type=Join, SID=" + stepId + ",Expires=" + expires;
	}

	/**
	 * In the debugger the step may be held here instead; it is resumed through handleTimeout.
	 */
	public void pop() {
		MessageLogger.logExecution(modelIdentifier, processId, 5, PRTMessageConstants.TO_TIMEOUT_JOIN, processId, stepId);
		String iter = String.valueOf(stepIter);
		try {
			// Both checks must hold before the step is parked. Parking ends pop without calling
			// invokeHandleTimeout.
			if (Storage.isDebug(processId, modelIdentifier)
					&& DebugController.getInstance().shouldInterrupt(processId, stepId, "0", iter, false)) {
				DebugStepContext dctx = new DebugStepContext();
				dctx.setProcessId(processId);
				dctx.setModelId(modelIdentifier.getModelId());
				dctx.setModelVersion(modelIdentifier.getModelVersion());
				dctx.setTargetStepId(stepId);
				dctx.setUseOptVolTracking(true);
				dctx.setInputExec(true);
				dctx.setLoopIteration("0");
				// The debugger context takes iterations as strings. The loop iteration is fixed at
				// "0".
				dctx.setStepIteration(iter);
				dctx.setTimeoutType(PRTConstants.KEY_TM_JOINTIMER);
				DebugController.getInstance().markEligibleStep(processId, stepId, dctx, "0", iter);
				return;
			}
		}
		catch (Exception e) {
			// If the debugger check fails, the error is logged and control falls through, so the
			// timeout still fires normally.
			MessageLogger.exceptionDebugger(5004, e, processId, stepId);
		}
		invokeHandleTimeout(processId, stepId, null, modelIdentifier, PRTConstants.KEY_TM_JOINTIMER, null);
	}

	/**
	 * Starts the join timer of a step iteration: the step's join timeout, or for a dynamic join
	 * timeout the value read from pipe.
	 */
	public static void createJoinTimer(String pid, PRTFragmentDef frag, BaseStep stepDef, Integer stepIter, IData pipe,
			QualityOfService qos) throws ProcessException {
		ModelIdentifier mid = frag.getModelIdentifier();
		MessageLogger.logExecution(mid, pid, 5, PRTMessageConstants.SDC_JOINTIME, pid, stepDef.getStepId());
		Date expires;
		// A dynamic timeout with no pipeline falls back to the fixed duration. Example:
		// getJoinTimeoutMs of 60000 expires one minute from now.
		if (stepDef.hasDynamicJoinTimeout() && pipe != null) {
			expires = TimeoutUtils.expiryFromPipe(pipe, stepDef.getJoinTimeoutExpression(), System.currentTimeMillis());
		}
		else {
			expires = new Date(System.currentTimeMillis() + stepDef.getJoinTimeoutMs());
		}
		// A null iteration is stored as 1, so handle only finds this entry when the step's try
		// count is 1.
		TimerEntry entry = new TimerEntry(pid, stepDef.getStepId(), stepIter == null ? Integer.valueOf(1) : stepIter,
				mid, expires, JOIN_TIMEOUT_TYPE);
		// Whether the entry goes to volatile storage follows the model's volatile tracking flag.
		Storage.setTimerEntry(entry, qos.isVolatileTracking());
		schedule(expires);
	}

	public static void handle(ModelIdentifier mid, String pid, String sid) throws ProcessException {
		MessageLogger.logExecution(mid, pid, 5, PRTMessageConstants.SDC_HANDLEJOINTIMER, pid, sid);
		PRTFragmentDef frag = ModelIndexer.getFragmentForStep(mid, sid);
		QualityOfService qos = Storage.getModelQoS(mid);
		boolean vol = qos.isVolatileTracking();
		StepState stepState = Storage.getStepState(pid, sid, vol);
		// The try count is the iteration used to look up the stored entry.
		Integer stepIter = Integer.valueOf(stepState.getTryCount());
		// A missing entry means the timer was already handled or removed, so the method returns
		// quietly.
		if (!Storage.hasTimerEntry(pid, sid, stepIter, vol, JOIN_TIMEOUT_TYPE.intValue())) {
			return;
		}
		ProcessStatus stat = Storage.getStatus(pid, false, vol);
		// Example: when the instance is neither running nor completed, the entry stays stored and
		// nothing is sent. When it is completed, or the fragment is unknown, the entry is removed.
		if (frag == null || !stat.isRunning(frag.isFailedNotEscalatedConsideredRunning())) {
			if (frag == null || stat.isCompleted(frag.isFailedNotEscalatedConsideredComplete())) {
				Storage.removeTimerEntry(pid, sid, stepIter, vol, JOIN_TIMEOUT_TYPE.intValue());
			}
			if (frag == null) {
				throw new ProcessException(PRTExceptionConstants.EXC_PT_JOINTIMEOUT, mid.getModelId(), pid, sid);
			}
			return;
		}
		BaseStep stepDef = frag.getStep(sid);
		String logSid = stepDef.getLogSid();
		// The entry is removed before the transition is sent, so a repeated firing stops at the
		// check above.
		Storage.removeTimerEntry(pid, sid, stepIter, vol, JOIN_TIMEOUT_TYPE.intValue());

		boolean timeoutTaken = stepDef.getJoinTimeoutTransition() != null;
		// timeoutTaken records whether the join timeout transition was used or the prioritised
		// error transition.
		PRTTransitionOutputDef out = timeoutTaken ? stepDef.getJoinTimeoutTransition() : stepDef.getErrorTransitionPrioritized();
		// With neither transition defined, the failure is logged for the step and thrown.
		if (out == null) {
			ProcessException pe = new ProcessException(PRTExceptionConstants.EXC_PT_JOINTIMEOUT, mid.getModelId(), pid, sid);
			MessageLogger.exceptionExecutionStep(pid, sid, stepIter, PRTMessageConstants.TO_NO_TRANSITION, pe, pid, sid);
			throw pe;
		}

		// merge the events that arrived; each live transition among them holds a track
		StepPipeline sp = new StepPipeline();
		int tracks = 0;
		List<Event> events = Storage.getStepEventData(pid, sid, null, null, vol);
		for (Event evt : events) {
			EventMetaData md = evt.getMetaData();
			// Dead-path transitions are neither merged nor counted. Events with other metadata are
			// merged and add their track counts.
			if (md instanceof TransitionMetaData && ((TransitionMetaData) md).isDeadPath()) {
				continue;
			}
			sp.merge(evt);
			tracks += md.getTrackCount();
		}
		ProcessData stack = Storage.getProcessStack(pid, vol);
		// Process data names the root instance from the stack, or this pid when there is none.
		String root = (stack != null && stack.getRootInstance() != null) ? stack.getRootInstance() : pid;
		sp.setProcessData(root, sid, stepIter, stepState.getLoopCounter(), frag);
		// The pipeline gets exception information tagged "JoinTimeout" for the step and iteration.
		IData pipe = ExceptionTransition.addExceptionInfoToPipe(sp.getPipe(), "JoinTimeout", logSid, stepIter, null);

		AuditStep.logStepExpire(qos, mid, pid, logSid, stepIter, true, stepDef.getIsStart());
		TimeoutUtils.handleLogTransition(mid, pid, qos, stepIter, logSid, out);
		// the transition sent holds one track, in place of those of the merged events
		if (tracks != 1) {
			// Example: three live events give 3 tracks, so the count changes by -2. With no events
			// it changes by +1. With exactly one event no update is made.
			InstanceManager.updateTrack(pid, 1 - tracks, vol, frag, qos, null);
		}
		EventPublish.sendTx(pid, mid, frag, logSid, frag.fragmentId, out.targetStepId, out.destination, pipe,
				qos.isVolatileTransitions(), true, stepIter);
		// Passes which of the two transitions was sent, plus the stack's debug flag.
		StepDispatcherAgent.handleDeadPath(!timeoutTaken, timeoutTaken, false, false, null, pid, stepDef, qos,
				stack != null && stack.isDebug());
		// The step's queued events are cleared only after the transition has been sent.
		Storage.dequeueAllStepEvents(pid, sid, vol);
	}
}
