/*
 * Both entry points call one log, which passes status 1 for an iteration's start and 2 for its
 * end. It writes the PRA_PROCESS_STEP_LOOP row, then publishes the EDA loop change event carrying
 * the loop counter in an extra document.
 */
package com.wm.app.prt.audit;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.LoggedDocument;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.Date;
import java.util.List;

/**
 * Start and end of each iteration of a looping step. The record is written at logging level 5,
 * like other step activity; the EDA loop event is published whatever the level.
 */
public final class AuditStepLoop {

	private static final String LOOP_INS = "insert into PRA_PROCESS_STEP_LOOP (INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,LOOPITERATION,STATUS,STEPSYSTEM,SERVERID,AUDITTIME) values (?,?,?,?,?,?,?,?,?)";

	private AuditStepLoop() {
	}

	public static void logStepLoopStart(QualityOfService qos, ModelIdentifier mid, String pid, String sid,
			Integer stepIter, int loopCounter, List<LoggedDocument> loggedFields, IData pipe, boolean isISStep)
			throws ProcessException {
		log(qos, mid, pid, sid, stepIter, loopCounter, loggedFields, pipe, isISStep, 1);
	}

	public static void logStepLoopEnd(QualityOfService qos, ModelIdentifier mid, String pid, String sid,
			Integer stepIter, int loopCounter, List<LoggedDocument> loggedFields, IData pipe, boolean isISStep)
			throws ProcessException {
		log(qos, mid, pid, sid, stepIter, loopCounter, loggedFields, pipe, isISStep, 2);
	}

	private static void log(QualityOfService qos, ModelIdentifier mid, String pid, String sid, Integer stepIter,
			int loopCounter, List<LoggedDocument> loggedFields, IData pipe, boolean isISStep, int status) {
		// STEPSYSTEM records whether the step ran as an IS step or a workflow step.
		Integer system = isISStep ? AuditConstants.SYS_IS : AuditConstants.SYS_WF;
		if (qos.getLoggingLevel() >= 5) {
			// write logs a failure and returns -1 instead of throwing, so the event below is still
			// published.
			AuditLogging.write(LOOP_INS, "PRA_LOOP_INS", "PRA_PROCESS_STEP_LOOP", AuditLogging.getProcessID(pid),
					AuditLogging.getIteration(pid), sid, stepIter, Integer.valueOf(loopCounter), Integer.valueOf(status),
					system, StorageJDBC.getServerId(), new Date());
		}
		// The extra document gives event consumers the loop iteration, which the common event
		// arguments do not include.
		IData extra = IDataFactory.create(new Object[][] {{AuditConstants.LOOP_ITERATION, Integer.valueOf(loopCounter)}});
		EventPublish.publishEDAMonitorEvent(EventPublish.EDA_STEP_LOOP_INSTANCE_CHANGE, PRTMessageConstants.EP_SEND_PROCESS_STEP_LOOP_CHANGE, mid, pid, sid, stepIter,
				status, loggedFields, pipe, qos.getEventLoggingLevel(), extra);
	}
}
