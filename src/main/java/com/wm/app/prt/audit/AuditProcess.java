package com.wm.app.prt.audit;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.ProcessData;

import java.util.Date;

/**
 * Process-level audit: a PRA_PROCESS record for the start and for each status change of an
 * instance iteration, plus the EDA process change event, which is
 * published whatever the logging level. Status changes are written from logging level 3
 * ("process") up; failures, and the start record a failure closes, from level 2 ("errors only")
 * up. When
 * watt.prt.auditLogProcessAtRest is set, each change that leaves the instance at rest (done,
 * failed, cancelled, suspended, interrupted) is also recorded in WMPROCESSATREST.
 */
public final class AuditProcess {

	/**
	 * Values written to STATUS and sent with the change event. PROC_EXISTS looks for STARTED = 1
	 * only.
	 */
	public static final int STARTED = 1;
	public static final int COMPLETED = 2;
	public static final int FAILED = 4;
	public static final int SUSPENDED = 8;
	public static final int INTERRUPTED = 776;
	public static final int CANCELLED = 1024;
	public static final int RESUMED = 2048;
	public static final int RESUBMITTED = 4096;
	public static final int VERSION_CHANGED = 8192;
	public static final int FAILED_ESCALATED = 33030;

	private static final String PROC_EXISTS = "select INSTANCEID from PRA_PROCESS where INSTANCEID = ? and INSTANCEITERATION = ? and STATUS = 1";
	private static final String PROC_INS = "insert into PRA_PROCESS (INSTANCEID,INSTANCEITERATION,MODELID,MODELVERSION,STATUS,ROOTINSTANCEID,PARENTINSTANCEID,CUSTOMID,SERVERID,STARTTIME,AUDITTIME) values (?,?,?,?,?,?,?,?,?,?,?)";
	private static final String ATREST_INS = "insert into WMPROCESSATREST (INSTANCEID,INSTANCEITERATION,MODELID,MODELVERSION,STATUS,AUDITTIME) values (?,?,?,?,?,?)";

	private AuditProcess() {
	}

	/**
	 * @param logFriendlyId true for a new instance, whose custom id is recorded; false for a
	 *        recreated one
	 * @param logProcImmediately no start step record will follow; the start record is written at
	 *        once in any case, and only once per instance iteration
	 */
	public static void logProcessStarted(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier mid,
			boolean logFriendlyId, boolean logProcImmediately) throws ProcessException {
		// Below level 2 no lookup is made, so the start event is always published. From level 2, a
		// repeat call for the same instance iteration writes and publishes nothing.
		boolean fresh = true;
		if (qos.getLoggingLevel() >= 2) {
			// With no audit database, or a failed query, exists is false, so the insert is tried
			// and the event published again.
			fresh = !AuditLogging.exists(PROC_EXISTS, "PRA_PROC_EXISTS", "PRA_PROCESS", AuditLogging.getProcessID(pid),
					AuditLogging.getIteration(pid));
			if (fresh) {
				insert(pid, stack, mid, STARTED, logFriendlyId);
			}
		}
		if (fresh) {
			publish(qos, pid, mid, STARTED);
		}
	}

	public static void logSubProcessStarted(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier mid)
			throws ProcessException {
		// A subprocess always records its custom id.
		logProcessStarted(qos, pid, stack, mid, true, false);
	}

	public static void logProcessEnded(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier mid)
			throws ProcessException {
		log(qos, pid, stack, mid, COMPLETED, 3);
	}

	public static void logProcessSuspended(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier mid)
			throws ProcessException {
		log(qos, pid, stack, mid, SUSPENDED, 3);
	}

	public static void logProcessResumed(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier mid)
			throws ProcessException {
		log(qos, pid, stack, mid, RESUMED, 3);
	}

	public static void logProcessCanceled(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier mid)
			throws ProcessException {
		log(qos, pid, stack, mid, CANCELLED, 3);
	}

	public static void logProcessFailed(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier mid)
			throws ProcessException {
		// Level 2, so failures are recorded even when only errors are logged.
		log(qos, pid, stack, mid, FAILED, 2);
	}

	public static void logProcessFailedEscalated(QualityOfService qos, String pid, ProcessData stack,
			ModelIdentifier mid) throws ProcessException {
		log(qos, pid, stack, mid, FAILED_ESCALATED, 2);
	}

	public static void logProcessInterrupted(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier mid)
			throws ProcessException {
		log(qos, pid, stack, mid, INTERRUPTED, 3);
	}

	public static void logProcessResubmitted(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier mid)
			throws ProcessException {
		log(qos, pid, stack, mid, RESUBMITTED, 3);
	}

	/**
	 * @param mid the model version the instance now runs
	 */
	public static void logProcessChangeVersion(QualityOfService qos, String pid, ProcessData stack,
			ModelIdentifier mid) throws ProcessException {
		log(qos, pid, stack, mid, VERSION_CHANGED, 3);
	}

	private static void log(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier mid, int status,
			int minLevel) {
		if (qos.getLoggingLevel() >= minLevel) {
			// Every status change is a new row, not an update, and it carries the custom id.
			insert(pid, stack, mid, status, true);
			// Resumed, resubmitted and version-changed leave the instance running, so they get no
			// at-rest row.
			if (Storage.isAuditLogProcessAtRest && status != RESUMED && status != RESUBMITTED
					&& status != VERSION_CHANGED) {
				AuditLogging.write(ATREST_INS, "PRA_ATREST_INS", "WMPROCESSATREST", AuditLogging.getProcessID(pid),
						AuditLogging.getIteration(pid), mid.getModelId(), mid.getModelVersion(), Integer.valueOf(status),
						new Date());
			}
		}
		// Published whatever the logging level, and also when the write failed.
		publish(qos, pid, mid, status);
	}

	/**
	 * stack may be null. Root, parent, custom id and start time then bind as null.
	 */
	private static void insert(String pid, ProcessData stack, ModelIdentifier mid, int status, boolean withCustomId) {
		AuditLogging.write(PROC_INS, "PRA_PROC_INS", "PRA_PROCESS", AuditLogging.getProcessID(pid),
				AuditLogging.getIteration(pid), mid.getModelId(), mid.getModelVersion(), Integer.valueOf(status),
				stack != null ? stack.getRootInstance() : null, stack != null ? stack.getParentInstance() : null,
				withCustomId && stack != null ? stack.getCustomID() : null, StorageJDBC.getServerId(),
				stack != null ? stack.getCreateTime() : null, new Date());
	}

	private static void publish(QualityOfService qos, String pid, ModelIdentifier mid, int status) {
		EventPublish.publishEDAMonitorEvent(EventPublish.EDA_PROCESS_INSTANCE_CHANGE, PRTMessageConstants.EP_SEND_PROCESS_CHANGE, mid, pid, null, null, status,
				null, null, qos.getEventLoggingLevel(), null);
	}
}
