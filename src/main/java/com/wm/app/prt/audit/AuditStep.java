/*
 * Records process step state changes in two ways. First, an audit record is put into
 * ProcessAuditCache, and when model tracking is enabled it is also sent to OptimizeLogging; both
 * depend on the quality-of-service logging level. Second, an EDA step-change event is published on
 * every call, whatever the audit level. Each public method pairs one fixed status code with these
 * two calls. All audit writes go through the private logStep, which also chooses the system tag.
 * For start and fail, a "__stack" entry holding the process data is added to the pipeline just
 * before the audit write and removed just after it.
 */
package com.wm.app.prt.audit;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.CaseUserTask;
import com.wm.app.prt.model.LoggedDocument;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.storage.cache.ProcessStepAudit;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.List;

public final class AuditStep {
	
	private AuditStep() {
    }
	
	/**
	 * Builds a single ProcessStepAudit in which AuditLogging splits pid into a process ID and an
	 * iteration. The pipeline and externalId go into the record exactly as they are passed in, and
	 * either may be null.
	 */
	private static void logStep(int status, ModelIdentifier modelIdentifier,
			String pid, String sid, Integer sIter,
			IData pipe, boolean systemIS, String subprocess, String externalId) throws ProcessException {
		Integer system = AuditConstants.SYS_IS;
		if (!systemIS) {
			// For a non-IS step, the step is looked up by sid in the model's first fragment. A
			// null step fails the instanceof test and is tagged SYS_WF.
			PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
			BaseStep step = frag.getStep(sid);
			if (step instanceof CaseUserTask) {
				system = AuditConstants.SYS_CASE;
			}
			else {
				system = AuditConstants.SYS_WF;
			}
		}
		
		// The cache entry is written even when model tracking is off; only the OptimizeLogging
		// call below depends on tracking.
		ProcessAuditCache.put( new ProcessStepAudit(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid),
				sid, sIter, status, system, subprocess, pipe, externalId));
		if (Storage.isModelTrackingEnabled(modelIdentifier)) { // logging to PRT tables not required if model tracking is disabled
			OptimizeLogging.logStep(pid, sid, sIter, status);
		}
	}
	
	/**
	 * This overload passes no fields, no pipeline and no stack, with systemIS true and isStartStep
	 * false. At logging level 4 it therefore writes no audit record and only publishes the event.
	 */
	public static void logStepStart(QualityOfService qos, ModelIdentifier modelIdentifier,
			String pid, String sid, Integer sIter) throws ProcessException {
		logStepStart(qos, modelIdentifier, pid, sid, sIter, null, null, true, false, null, null);
	}
	
	public static void logStepStart(QualityOfService qos, ModelIdentifier modelIdentifier,
			String pid, String sid, Integer sIter, List<LoggedDocument> loggedInputFields,
			IData pipe, boolean systemIS, boolean isStartStep, String subprocess, ProcessData stack) throws ProcessException {
		// The audit record is written at level 5 or above for any step, and at exactly level 4
		// only for a start step. For example, level 4 with isStartStep false skips the audit
		// write.
		if (qos.getLoggingLevel() >= 5 ||
				(qos.getLoggingLevel() == 4 && isStartStep)) {
			IData pipelog;
			// The pipeline is stored only if resubmission is enabled for this step or the level is
			// exactly 4. Otherwise pipelog is null, and the add and remove stack calls do nothing.
			if (qos.getEnableResubmissionValue(sid) || qos.getLoggingLevel() == 4)
				pipelog = pipe;
			else
				pipelog = null;
			// "__stack" is present only while logStep runs. If logStep throws, the removal is
			// skipped and the entry stays in the caller's pipeline.
			addStackToPipe(pipelog, stack);
			logStep(1, modelIdentifier, pid, sid, sIter, pipelog, systemIS, subprocess, null);
			removeStackFromPipe(pipelog);
		}
		// The event receives the full pipe, not pipelog, so it can carry pipeline data even when
		// the audit record does not.
		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier,
				pid, sid, sIter, 1, loggedInputFields,
				pipe, qos.getEventLoggingLevel());
	}

	public static void logStepEnd(QualityOfService qos, ModelIdentifier modelIdentifier, String pid,
			String sid, Integer sIter) throws ProcessException {
		logStepEnd(qos, modelIdentifier, pid, sid, sIter, null, null, true, false);
	}
	
	public static void logStepEnd(QualityOfService qos, ModelIdentifier modelIdentifier,
			String pid, String sid, Integer sIter, List<LoggedDocument> loggedOutputFields,
			IData pipe, boolean systemIS, boolean isStartStep) throws ProcessException {
		if (qos.getLoggingLevel() >= 5 ||
				(qos.getLoggingLevel() == 4 && isStartStep)) {
			// An end record never carries the pipeline.
			logStep(2, modelIdentifier, pid, sid, sIter, null, systemIS, null, null);
		}
		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier,
				pid, sid, sIter, 2, loggedOutputFields, pipe,
				qos.getEventLoggingLevel());
	}
	
	public static void logStepFail(QualityOfService qos, ModelIdentifier modelIdentifier, String pid,
			String sid, Integer sIter, IData pipe, boolean systemIS, ProcessData stack) throws ProcessException {
		// A failure is recorded from level 2 upward, with no special start-step case, and the
		// pipeline is always included.
		if (qos.getLoggingLevel() >= 2) {
			addStackToPipe(pipe, stack);
			logStep(4, modelIdentifier, pid, sid, sIter, pipe, systemIS, null, null);
			removeStackFromPipe(pipe);
		}
		// The fail event uses the overload that takes no field list and no pipeline.
		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				4, qos.getEventLoggingLevel());
	}
	
	public static void logStepWait(QualityOfService qos, ModelIdentifier modelIdentifier, String pid,
			String sid, Integer sIter, boolean systemIS, boolean isStartStep, IData pipe) throws ProcessException {
		if (qos.getLoggingLevel() >= 5 ||
				(qos.getLoggingLevel() == 4 && isStartStep)) {
			// A wait record keeps the pipeline, unlike expire, interrupted and too-many-tries.
			logStep(16, modelIdentifier, pid, sid, sIter, pipe, systemIS, null, null);
		}
		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				16, qos.getEventLoggingLevel());
	}
	
	public static void logStepExpire(QualityOfService qos, ModelIdentifier modelIdentifier, String pid,
			String sid, Integer sIter, boolean systemIS, boolean isStartStep) throws ProcessException {
		if (qos.getLoggingLevel() >= 5 ||
				(qos.getLoggingLevel() == 4 && isStartStep)) {
			logStep(64, modelIdentifier, pid, sid, sIter, null, systemIS, null, null);
		}
		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				64, qos.getEventLoggingLevel());
	}
	
	public static void logStepInterrupted(QualityOfService qos, ModelIdentifier modelIdentifier,
			String pid, String sid, Integer sIter, boolean systemIS, boolean isStartStep) throws ProcessException {
		if (qos.getLoggingLevel() >= 5 ||
				(qos.getLoggingLevel() == 4 && isStartStep)) {
			logStep(776,
					modelIdentifier, pid, sid, sIter, null, systemIS, null, null);
		}
		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				776, qos.getEventLoggingLevel());
	}
	
	public static void logStepTooManyTries(QualityOfService qos, ModelIdentifier modelIdentifier,
			String pid, String sid, Integer sIter, boolean systemIS, boolean isStartStep) throws ProcessException {
		if (qos.getLoggingLevel() >= 5 ||
				(qos.getLoggingLevel() == 4 && isStartStep)) {
			logStep(512,
					modelIdentifier, pid, sid, sIter, null, systemIS, null, null);
		}
		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				512, qos.getEventLoggingLevel());
	}
	
	public static void logStepUnsatisfiedJoin(QualityOfService qos, ModelIdentifier modelIdentifier,
			String pid, String sid, Integer sIter, IData pipe, boolean systemIS, boolean isStartStep) throws ProcessException {
		if (qos.getLoggingLevel() >= 5 ||
				(qos.getLoggingLevel() == 4 && isStartStep)) {
			logStep(768, modelIdentifier, pid, sid, sIter, pipe, systemIS, null, null);
		}
		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				768, qos.getEventLoggingLevel());
	}
	
	public static void logStepCanceled(QualityOfService qos, ModelIdentifier modelIdentifier,
			String pid, String sid, Integer sIter, IData pipe, boolean systemIS) throws ProcessException {
//		no special logging for canceled
		if (qos.getLoggingLevel() >= 5) {
			// Canceled steps are recorded only at level 5 or above; isStartStep plays no part
			// here.
			logStep(1024, modelIdentifier, pid, sid, sIter, pipe, systemIS, null, null);
		}
		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				1024, qos.getEventLoggingLevel());
	}
	
	public static void logStepExternalId(QualityOfService qos, ModelIdentifier modelIdentifier,
			String pid, String sid, Integer sIter, IData pipe, boolean systemIS, String externalId) throws ProcessException {
		if (qos.getLoggingLevel() >= 5) {
			// This is the only caller that passes an externalId; every other status passes null.
			logStep(33033, modelIdentifier, pid, sid, sIter, pipe, systemIS, null, externalId);
		}
		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				33033, qos.getEventLoggingLevel());
	}
	
	/**
	 * Removing the key before putting it leaves exactly one "__stack" entry. A null pipe is left
	 * untouched, and the cursor is destroyed after use.
	 */
	private static void addStackToPipe(IData pipe, ProcessData stack) {
		if (pipe != null) {
			IDataCursor pipeCur = pipe.getCursor();
			IDataUtil.remove(pipeCur, "__stack");
			IDataUtil.put(pipeCur, "__stack", stack);
			pipeCur.destroy();
		}
	}
	
	/**
	 * Undoes addStackToPipe; a pipe with no "__stack" key is left unchanged.
	 */
	private static void removeStackFromPipe(IData pipe) {
		if (pipe != null) {
			IDataCursor pipeCur = pipe.getCursor();
			IDataUtil.remove(pipeCur, "__stack");
			pipeCur.destroy();
		}
	}

}
