/*
 * Applies status change commands to process instances. handleChangeCommand reads the command
 * fields from the event, checks the restart parameters for restart and restart-step actions, then
 * holds the per-instance status sync lock while it picks the iteration and dispatches through
 * handleStatusChange to InstanceManager, StorageMemory and ModelManager. handleBulkChangeCommand
 * only clears the cached state of one instance iteration. The createChangeEvent overloads build
 * events with the same keys that handleChangeCommand reads, so field names must stay in step on
 * both sides.
 */
package com.wm.app.prt;

import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ArrayUtils;

import java.util.Date;

/**
 * Encapsulates the logic for process status change.
 */
public final class StatusManager {

	private StatusManager() {
	}


	/**
	 * Clears the cache entry keyed by the combined ID built from the event's process instance ID
	 * and iteration; the iteration must be a numeric string or Integer.valueOf throws
	 * NumberFormatException.
	 */
	public static void handleBulkChangeCommand(IData evt) throws ProcessException {

		IDataCursor evtCursor = evt.getCursor();
		String pid = IDataUtil.getString(evtCursor, "ProcessInstanceID");
		Integer iter = Integer.valueOf(IDataUtil.getString(evtCursor, "ProcessIteration"));

		evtCursor.destroy();

		String combinedId = AuditLogging.combineIds(pid, iter);
		StorageMemory.cleanCache(combinedId, true);
	}


	public static void handleChangeCommand(IData evt, Date startTime) throws ProcessException {

		// fields of the change command
		IDataCursor evtCursor = evt.getCursor();
		// The Action string is turned into a numeric code, which every later branch compares
		// against the SACT constants.
		int act = PRTConstants.instanceAction(IDataUtil.getString(evtCursor, "Action"));
		String pid = IDataUtil.getString(evtCursor, "ProcessInstanceID");
		// The iteration travels as a string, as createChangeEvent stores it, so a missing or
		// non-numeric value throws here, before any lock is taken.
		Integer iter = Integer.valueOf(IDataUtil.getString(evtCursor, "ProcessIteration"));
		ModelIdentifier modelIdentifier = new ModelIdentifier(IDataUtil.getString(evtCursor, "ProcessModelID"),
				IDataUtil.getString(evtCursor, "ProcessModelVersion"));

		// frag may be null; further down a null fragment makes failed-but-not-escalated instances
		// count as not completed when the restart iteration is chosen.
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

		boolean localUpdatesOnly = IDataUtil.getBoolean(evtCursor, "LocalUpdatesOnly");
		// special for fail case
		boolean escalateFailure = IDataUtil.getBoolean(evtCursor, "EscalateFailure");
		// The model's volatile-tracking flag selects how Storage.getStatus reads the current
		// status inside the lock.
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		boolean volatileTracking = qos.isVolatileTracking();

		String combinedId = AuditLogging.combineIds(pid, iter);

		// restart related parameters
		IData pipe = null;
		String tgt = null;
		// stays true when InputExec is not present in the restart parameters
		boolean inputExec = true;

		if (act == PRTConstants.SACT_RESTART || act == PRTConstants.SACT_RESTART_STEP) {
			// Every early exit in this block destroys evtCursor (and rpmCursor, once open) before
			// throwing, so no cursor is left open on a missing parameter.
			IData rpm = IDataUtil.getIData(evtCursor, "RestartParameters");

			if (rpm == null) {
				evtCursor.destroy();
				throw new ProcessException(PRTExceptionConstants.EXC_SM_NOPARAMS, ArrayUtils.ary(pid));
			}

			IDataCursor rpmCursor = rpm.getCursor();

			tgt = IDataUtil.getString(rpmCursor, "TargetStepID");

			if (tgt == null) {
				rpmCursor.destroy();
				evtCursor.destroy();
				throw new ProcessException(PRTExceptionConstants.EXC_SM_MISSTGT, ArrayUtils.ary(pid));
			}

			// Pipeline must be the byte array that createChangeEvent stores; it is decoded into an
			// IData before use.
			byte[] bpipe = (byte[]) IDataUtil.get(rpmCursor, "Pipeline");

			if (bpipe == null) {
				rpmCursor.destroy();
				evtCursor.destroy();
				throw new ProcessException(PRTExceptionConstants.EXC_SM_MISSPIPE, ArrayUtils.ary(pid));
			}

			pipe = IDataCodingUtil.binDecode(bpipe);

			// A full restart needs ProcessData with LastEvents in the decoded pipeline; checking
			// here makes a bad command fail before the lock is taken or any state changes.
			if (act == PRTConstants.SACT_RESTART) {
				IDataCursor pipeCursor = pipe.getCursor();
				IData procData = IDataUtil.getIData(pipeCursor, "ProcessData");

				pipeCursor.destroy();

				if (procData == null) {
					rpmCursor.destroy();
					evtCursor.destroy();
					throw new ProcessException(PRTExceptionConstants.EXC_SM_NOPDATA, ArrayUtils.ary(pid));
				}

				IDataCursor pdCursor = procData.getCursor();
				IData lastEvents = IDataUtil.getIData(pdCursor, "LastEvents");

				pdCursor.destroy();

				if (lastEvents == null) {
					rpmCursor.destroy();
					evtCursor.destroy();
					throw new ProcessException(PRTExceptionConstants.EXC_SM_NOLEVT, ArrayUtils.ary(pid));
				}
			}

			// InputExec is read only for restart-step; a null or non-Boolean value, such as the
			// null that createChangeEvent stores by default, leaves inputExec true.
			if (act == PRTConstants.SACT_RESTART_STEP) {
				Object inputExecVal = IDataUtil.get(rpmCursor, "InputExec");
				if (inputExecVal instanceof Boolean) {
					inputExec = (Boolean) inputExecVal;
				}
			}

			rpmCursor.destroy();
		}

		// The event cursor is released before locking because the rest of the method uses only the
		// values copied out above.
		evtCursor.destroy();

		// serialize with other status updates of the same instance
		StringBuffer statusSyncLock = InstanceManager.getStatusSyncVar(pid);
		synchronized (statusSyncLock) {

			try {
				// The matching unlock sits in the finally block, so the sync variable is released
				// even when handleStatusChange throws.
				InstanceManager.lockStatusSyncVar(statusSyncLock);

				ProcessStatus current = Storage.getStatus(combinedId, false, volatileTracking);

				// Example: for instance P at iteration 3 whose status is completed, ++iter makes
				// the restart run under the combined ID of P and 4; any other action keeps
				// iteration 3.
				if (act == PRTConstants.SACT_RESTART
						&& (current.isUknown() || current.isCompleted(frag != null ? frag.isFailedNotEscalatedConsideredComplete() : false))) {
					// the current iteration is not running, so the restart uses the next iteration
					combinedId = AuditLogging.combineIds(pid, ++iter);
				}

				handleStatusChange(act, combinedId, modelIdentifier, tgt, pipe, localUpdatesOnly, escalateFailure, inputExec);

				// CPU time is recorded only when collection is on and the caller passed a start
				// time, and it is charged to the bare process instance ID.
				if (PerformanceCollector.isPerfCollectionEnabled() && startTime != null) {
					PerformanceCollector.addInstanceCPUTime(pid, modelIdentifier, startTime, new Date());
				}

			} finally {
				InstanceManager.unlockStatusSyncVar(statusSyncLock);
			}
		}
	}


	/**
	 * Handles the status change commands.
	 */
	private static boolean handleStatusChange(int act, String pid, ModelIdentifier modelIdentifier, String tgt, IData pipe, boolean localUpdatesOnly, boolean escalateFailure, boolean inputExec)
			throws ProcessException {

		// The pid parameter here is the combined instance/iteration ID. The method returns true
		// when an action is handled or skipped for lack of a fragment, and false only for an
		// unknown action code.
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);

		// without a fragment only the suspend-all (10) and resume-all (11) actions are handled
		if (frag == null && act != PRTConstants.SACT_SUSPENDALL && act != PRTConstants.SACT_RESUMEALL) {
			return true;
		}

		// The start of every handled action is logged at level 5 before dispatch.
		MessageLogger.logExecution(modelIdentifier, pid, 5, PRTMessageConstants.SM_START, pid,
				PRTConstants.instanceAction(act));

		switch (act) {

			case PRTConstants.SACT_SUSPEND:
				InstanceManager.markInstanceSuspended(pid, frag, qos, localUpdatesOnly);
				return true;
			case PRTConstants.SACT_RESUME:
				InstanceManager.markInstanceResumed(pid, frag, qos, localUpdatesOnly);
				return true;
			case PRTConstants.SACT_CANCEL:
				InstanceManager.markInstanceCanceled(pid, frag, qos, localUpdatesOnly);
				return true;
			case PRTConstants.SACT_FAIL:
				InstanceManager.markInstanceFailed(pid, frag, qos, localUpdatesOnly, escalateFailure, null);
				return true;
			case PRTConstants.SACT_RESTART:
				InstanceManager.restartProcess(pid, modelIdentifier, tgt, pipe);
				return true;
			// QUIET and DONE share one path; pipe is decoded only for restart actions, so from
			// handleChangeCommand it is always null here.
			case PRTConstants.SACT_QUIET:
			case PRTConstants.SACT_DONE:
				InstanceManager.markInstanceDone(pid, null, frag, qos, pipe, localUpdatesOnly, true);
				return true;
			case PRTConstants.SACT_CHANGE_VERSION:
				InstanceManager.markInstanceChangeVersion(pid, frag, qos, localUpdatesOnly);
				return true;
			case PRTConstants.SACT_RESTART_PARENT:
				InstanceManager.restartParentProcess(pid, modelIdentifier);
				return true;
			// The input trigger is suspended before the instances and, in RESUMEALL, resumed after
			// them, so it stays off while instances are switching mode.
			case PRTConstants.SACT_SUSPENDALL:
				StorageMemory.setModeToAllOrPerModel(modelIdentifier, act);
				ModelManager.suspendOrResumeInputTrigger(modelIdentifier, true);
				InstanceManager.suspendOrResumeAllInstances(modelIdentifier, act);
				return true;
			case PRTConstants.SACT_RESUMEALL:
				StorageMemory.setModeToAllOrPerModel(modelIdentifier, act);
				InstanceManager.suspendOrResumeAllInstances(modelIdentifier, act);
				ModelManager.suspendOrResumeInputTrigger(modelIdentifier, false);
				return true;
			case PRTConstants.SACT_RESTART_STEP:
				// in this case tgt is the target wrapper id for restart and not target step id.
				InstanceManager.restartStep(pid, modelIdentifier, tgt, frag, true, qos, pipe, inputExec);
				return true;
			// Any action code not listed falls through to false without changing state.
			default:
				return false;
		}
	}


	/**
	 * Creates an IData to contain the status change. The IData contains the process instance ID, the process model ID, the process model version and action fields.
	 */
	public static IData createChangeEvent(String pid, Integer iteration, ModelIdentifier modelIdentifier, String action, Boolean localUpdatesOnly,
			Boolean escalateFailure) {

		// Passing null pipeline and wrapper ID means no RestartParameters entry is added.
		return createChangeEvent(pid, iteration, modelIdentifier, action, localUpdatesOnly, escalateFailure, null, null, null);
	}


	/**
	 * Creates an IData of a status change event; restart parameters are added when a pipeline or wrapper ID is given.
	 */
	public static IData createChangeEvent(String pid, Integer iteration, ModelIdentifier modelIdentifier, String action, Boolean localUpdatesOnly,
			Boolean escalateFailure, byte[] pipe, String wrapperId, Boolean inputExec) {

		// The iteration is stored as a string because handleChangeCommand parses it with
		// Integer.valueOf; a null iteration throws NullPointerException at toString.
		IData evt = IDataFactory.create();
		IDataCursor evtCursor = evt.getCursor();

		evtCursor.insertAfter("ProcessInstanceID", pid);
		evtCursor.insertAfter("ProcessModelID", modelIdentifier.getModelId());
		evtCursor.insertAfter("ProcessModelVersion", modelIdentifier.getModelVersion());
		evtCursor.insertAfter("ProcessIteration", iteration.toString());
		evtCursor.insertAfter("Action", action);
		evtCursor.insertAfter("LocalUpdatesOnly", localUpdatesOnly);
		evtCursor.insertAfter("EscalateFailure", escalateFailure);

		// Restart parameters are added when either a pipeline or a wrapper ID is given, under the
		// TargetStepID, Pipeline and InputExec keys that handleChangeCommand reads.
		if (pipe != null || wrapperId != null) {
			// restart parameters
			IData restartParam = IDataFactory.create(new Object[][] { { "TargetStepID", wrapperId }, { "Pipeline", pipe }, { "InputExec", inputExec } });
			evtCursor.insertAfter("RestartParameters", restartParam);
		}

		evtCursor.destroy();

		return evt;
	}


	/**
	 * pid is a combined ID here; AuditLogging splits it back into the process ID and iteration
	 * before delegating without restart parameters.
	 */
	public static IData createChangeEvent(String pid, ModelIdentifier modelIdentifier, String action, Boolean localUpdatesOnly) {

		return createChangeEvent(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), modelIdentifier, action, localUpdatesOnly, null, null, null, null);
	}


	/**
	 * Same as the overload above but also carries the escalateFailure flag.
	 */
	public static IData createChangeEvent(String pid, ModelIdentifier modelIdentifier, String action, Boolean localUpdatesOnly, Boolean escalateFailure) {

		return createChangeEvent(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), modelIdentifier, action, localUpdatesOnly, escalateFailure, null, null, null);
	}
}
