package com.wm.app.prt.timer;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ExceptionTransition;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepPipeline;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;

import java.util.Date;

/**
 * The timeout of a whole process instance. There is at most one per instance iteration; it is
 * stored with no step id and iteration 1.
 */
public class ProcessTimeout extends Timeout {

	private final Date expires;

	public ProcessTimeout(String processId, ModelIdentifier modelIdentifier, Date expires) {
		super(processId, modelIdentifier);
		this.expires = expires;
	}

	public String toString() {
		return super.toString() + ",Type=Process,Expires=" + expires;
	}

	public void pop() {
		MessageLogger.logExecution(modelIdentifier, processId, 5, PRTMessageConstants.TO_TIMEOUT_PROCESS, processId);
		invokeHandleTimeout(processId, null, null, modelIdentifier, PRTConstants.KEY_TM_PROCTIMER, null);
	}

	/**
	 * Starts the timer the model defines: a plain duration, or days:hours:minutes on the model's
	 * business calendar.
	 */
	public static void createProcessTimer(String pid, PRTFragmentDef fdef, QualityOfService qos) throws ProcessException {
		Date expires;
		// A positive duration in ms takes precedence over the business calendar timeout.
		if (fdef.getProcessTimeoutMs() > 0) {
			expires = new Date(System.currentTimeMillis() + fdef.getProcessTimeoutMs());
		}
		else {
			expires = TimeoutUtils.computeBusinessExpiration(fdef.getBusinessCalendarAlias(), new Date(),
					fdef.getProcessTimeoutBusiness());
		}
		createProcessTimer(pid, expires, fdef.getModelIdentifier(), qos);
	}

	public static void createProcessTimer(String pid, Date expires, ModelIdentifier mid, QualityOfService qos)
			throws ProcessException {
		MessageLogger.logExecution(mid, pid, 5, PRTMessageConstants.SDC_PROCTIME, pid);
		// No step id and iteration 1: handle finds the entry by exactly this key.
		TimerEntry entry = new TimerEntry(pid, null, Integer.valueOf(1), mid, expires, PROCESS_TIMEOUT_TYPE);
		Storage.setTimerEntry(entry, qos.isVolatileTracking());
		schedule(expires);
	}

	/**
	 * Sends the model's timeout transition, or else its error transition, as a new track of the
	 * instance. Without either the instance fails (the exception reaches handleTimeout). A timer
	 * that was cancelled meanwhile, or of an instance that no longer runs, does nothing.
	 */
	public static void handle(ModelIdentifier mid, String pid) throws ProcessException {
		MessageLogger.logExecution(mid, pid, 5, PRTMessageConstants.SDC_HANDLEPROCTIMER, pid);
		QualityOfService qos = Storage.getModelQoS(mid);
		boolean vol = qos.isVolatileTracking();
		if (!Storage.hasTimerEntry(pid, null, Integer.valueOf(1), vol, PROCESS_TIMEOUT_TYPE.intValue())) {
			return;
		}
		PRTFragmentDef frag = ModelIndexer.getFirstFragforPidAndMid(pid, mid);
		ProcessStatus stat = Storage.getStatus(pid, false, vol);
		// An unknown fragment does not return here. It reaches the null transition below and
		// throws.
		if (frag != null && !stat.isRunning(frag.isFailedNotEscalatedConsideredRunning())) {
			if (stat.isCompleted(frag.isFailedNotEscalatedConsideredComplete())) {
				// A suspended instance keeps its entry. Only a completed one drops it.
				Storage.removeTimerEntry(pid, null, Integer.valueOf(1), vol, PROCESS_TIMEOUT_TYPE.intValue());
			}
			return;
		}
		// The entry is removed before sending, so a repeated pop returns at the check above.
		Storage.removeTimerEntry(pid, null, Integer.valueOf(1), vol, PROCESS_TIMEOUT_TYPE.intValue());

		PRTTransitionOutputDef out = frag == null ? null : (frag.timeout != null ? frag.timeout : frag.error);
		if (out == null) {
			ProcessException pe = new ProcessException(PRTExceptionConstants.EXC_PT_PROCTIMEOUT, mid.getModelId(), pid);
			MessageLogger.exceptionExecutionStep(pid, null, null, PRTMessageConstants.TO_NO_TRANSITION, pe, pid, null);
			throw pe;
		}
		StepPipeline sp = new StepPipeline();
		// -1 marks that there is no step iteration or loop counter, since this is not a step.
		sp.setProcessData(pid, null, -1, -1, frag);
		IData pipe = ExceptionTransition.addExceptionInfoToPipe(sp.getPipe(), "ProcessTimeout", null, 0, null);
		// The transition starts a new track; unlike a join timeout, it replaces none.
		InstanceManager.updateTrack(pid, 1, vol, frag, qos, null);
		EventPublish.sendTx(pid, mid, frag, null, frag.fragmentId, out.targetStepId, out.destination, pipe,
				qos.isVolatileTransitions(), true, null);
	}
}
