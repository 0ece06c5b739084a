package com.wm.app.prt.audit;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.cache.AuditUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.UUID;

/**
 * Process ids and the audit records that are not step records: transitions, user actions on
 * instances, activity messages and custom ids. A process id is processId + ":" + iteration.
 * Records go to the process audit database; when none is configured nothing is written, and a
 * failed write is logged (general 45) without stopping the process.
 */
public final class AuditLogging {

	private static final String TRANS_INS = "insert into PRA_PROCESS_TRANSITION (INSTANCEID,INSTANCEITERATION,MODELID,MODELVERSION,SOURCESTEPID,TARGETSTEPID,STEPITERATION,SERVERID,AUDITTIME) values (?,?,?,?,?,?,?,?,?)";
	private static final String ACTION_INS = "insert into PRA_PROCESS_ACTION (INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,ACTION,USERID,SERVERID,AUDITTIME) values (?,?,?,?,?,?,?,?)";
	private static final String MSG_INS = "insert into PRA_ACTIVITY_MESSAGE (INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,ENTRYTYPE,BRIEFMESSAGE,FULLMESSAGE,USERID,SERVICENAME,SERVERID,AUDITTIME) values (?,?,?,?,?,?,?,?,?,?,?)";
	private static final String CUSTID_UPD = "update PRA_PROCESS set CUSTOMID = ? where INSTANCEID = ? and INSTANCEITERATION = ?";

	private AuditLogging() {
	}

	// ----------------------------------------------------------------- ids

	public static String combineIds(String processId, int iter) {
		// Inverse of getProcessID and getIteration: "abc" and 2 give "abc:2".
		return processId + ":" + iter;
	}

	/**
	 * The part before the last ':', or pid itself when it has no iteration.
	 */
	public static String getProcessID(String pid) {
		// Splits at the last ':', so a processId that holds ':' itself survives: "a:b:3" gives
		// "a:b". pid must not be null here or in the methods below.
		int i = pid.lastIndexOf(':');
		return i < 0 ? pid : pid.substring(0, i);
	}

	/**
	 * The iteration after the last ':', or null when pid carries none.
	 */
	public static Integer getIteration(String pid) {
		int i = pid.lastIndexOf(':');
		// A tail that is not a number gives null: "a:x" gives null, while getProcessID still gives
		// "a".
		return i < 0 ? null : toInteger(pid.substring(i + 1));
	}

	public static boolean hasIteration(String pid) {
		// Any ':' counts, not only the last, so this can be true while getIteration returns null.
		return pid.indexOf(':') >= 0;
	}

	/**
	 * A new process id: 32 hex digits, no ':' and no space.
	 */
	public static String newUniqueId() {
		// Without a ':', a new id is never mistaken for one that carries an iteration.
		return UUID.randomUUID().toString().replace("-", "");
	}

	// ----------------------------------------------------------------- audit records

	/**
	 * Records a transition between two steps when the model logs transitions, and publishes the
	 * transition EDA event.
	 */
	public static void logTransition(QualityOfService qos, ModelIdentifier mid, String pid, String fromLogSid,
			String toLogSid, Integer stepIter) {
		// The record depends on the model's setting; the event below is published in any case.
		if (qos.isLogTransitions()) {
			write(TRANS_INS, "PRA_TRANS_INS", "PRA_PROCESS_TRANSITION", getProcessID(pid), getIteration(pid),
					mid.getModelId(), mid.getModelVersion(), fromLogSid, toLogSid, stepIter, StorageJDBC.getServerId(),
					new Date());
		}
		IData extra = IDataFactory.create(new Object[][] {{"TargetStepID", toLogSid}});
		EventPublish.publishEDAMonitorEvent(EventPublish.EDA_STEP_INSTANCE_TRANSITION, PRTMessageConstants.EP_SEND_PROCESS_STEP_TRANSITION, mid, pid, fromLogSid,
				stepIter, 0, null, null, qos.getEventLoggingLevel(), extra);
	}

	/**
	 * Records an action a user took on an instance (suspend, resume, restart ...), from logging
	 * level 3 ("process") up.
	 */
	public static void logProcessAction(QualityOfService qos, String pid, String sid, Integer stepIter,
			int processAction, String userName) {
		// Level 3 and up only; below that the action leaves no record.
		if (qos.getLoggingLevel() >= 3) {
			write(ACTION_INS, "PRA_ACTION_INS", "PRA_PROCESS_ACTION", getProcessID(pid), getIteration(pid), sid,
					stepIter, Integer.valueOf(processAction), userName, StorageJDBC.getServerId(), new Date());
		}
	}

	/**
	 * An activity message of a running step; processData is the step's ProcessData document.
	 */
	public static void logActivityMessage(int entryType, String brief, String full, String user, IData processData) {
		IDataCursor cur = processData.getCursor();
		String id = IDataUtil.getString(cur, "ProcessInstanceID");
		String iter = IDataUtil.getString(cur, "ProcessIteration");
		String sid = IDataUtil.getString(cur, "ProcessStepID");
		String stepIter = IDataUtil.getString(cur, "TryCount");
		// TryCount wins when both TryCount and StepIteration are present.
		if (stepIter == null) {
			stepIter = IDataUtil.getString(cur, "StepIteration");
		}
		// Released before any database work.
		cur.destroy();
		Integer iteration = toInteger(iter);
		// An id that already carries ":iter" overrides ProcessIteration, and only the part before
		// the colon is written as the id.
		if (id != null && hasIteration(id)) {
			iteration = getIteration(id);
			id = getProcessID(id);
		}
		write(MSG_INS, "PRA_MSG_INS", "PRA_ACTIVITY_MESSAGE", id, iteration, sid, toInteger(stepIter),
				Integer.valueOf(entryType), brief, full, user, null, StorageJDBC.getServerId(), new Date());
	}

	/**
	 * An activity message of a service that runs outside any process.
	 */
	public static void logActivityMessageForNonProcess(int entryType, String brief, String full, String serviceName,
			String user) {
		// No instance, iteration, step or step iteration; the service name identifies the message.
		write(MSG_INS, "PRA_MSG_INS", "PRA_ACTIVITY_MESSAGE", null, null, null, null, Integer.valueOf(entryType),
				brief, full, user, serviceName, StorageJDBC.getServerId(), new Date());
	}

	/**
	 * Records the custom id on the instance's audit record (the last iteration when pid has none).
	 */
	public static void logCustomId(String pid, String customID) throws ProcessException {
		// Storage.getLastIter is the only step here that can throw ProcessException; write logs
		// its own failures.
		if (!hasIteration(pid)) {
			pid = combineIds(pid, Storage.getLastIter(pid));
		}
		// The custom id goes through AuditUtil.trimField with a limit of 512. Values follow the
		// placeholder order: the new value first, then the where clause.
		write(CUSTID_UPD, "PRA_CUSTID_UPD", "PRA_PROCESS", AuditUtil.trimField(customID, 512), getProcessID(pid),
				getIteration(pid));
	}

	private static Integer toInteger(String s) {
		try {
			return s == null ? null : Integer.valueOf(s.trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	// ----------------------------------------------------------------- database

	/**
	 * Runs one insert, update or delete on the process audit database. Returns the update count,
	 * or -1 when no audit database is configured or the statement failed (logged).
	 */
	static int write(String sql, String handle, String table, Object... values) {
		Connection conn = null;
		try {
			conn = StorageJDBC.connectToProcessAudit();
			// No audit database: nothing is written and nothing is logged.
			if (conn == null) {
				return -1;
			}
			PreparedStatement stmt = StorageJDBC.getStatementFromProcessAudit(conn, sql, handle);
			bind(stmt, values);
			// The last argument of executeUpdate is 0 for statements starting with "insert" and 1
			// for all others.
			return StorageJDBC.executeUpdate(conn, stmt, false, table, sql.startsWith("insert") ? 0 : 1);
		}
		catch (Exception e) {
			// Failures in connecting, binding or executing all end here as -1, so callers carry
			// on.
			MessageLogger.exceptionGeneral(PRTMessageConstants.AL_ERR_LOG, e);
			return -1;
		}
		finally {
			// Runs on every path, also when conn is null.
			StorageJDBC.disposeProcessAuditConnection(conn, null);
		}
	}

	/**
	 * Whether the query returns a row; false also when there is no audit database.
	 */
	static boolean exists(String sql, String handle, String table, Object... values) {
		Connection conn = null;
		ResultSet set = null;
		try {
			conn = StorageJDBC.connectToProcessAudit();
			if (conn == null) {
				return false;
			}
			PreparedStatement stmt = StorageJDBC.getStatementFromProcessAudit(conn, sql, handle);
			bind(stmt, values);
			set = StorageJDBC.executeQuery(stmt, table);
			// Only whether a first row exists matters.
			return set.next();
		}
		catch (Exception e) {
			MessageLogger.exceptionGeneral(PRTMessageConstants.AL_ERR_LOG, e);
			return false;
		}
		finally {
			StorageJDBC.disposeProcessAuditConnection(conn, set);
		}
	}

	/**
	 * Values bind in order to placeholders 1, 2, 3 and so on; their count must match the '?' in
	 * sql.
	 */
	private static void bind(PreparedStatement stmt, Object[] values) throws java.sql.SQLException {
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			// Nulls bind as VARCHAR whatever the column type.
			if (v == null) {
				stmt.setNull(i + 1, Types.VARCHAR);
			}
			else if (v instanceof Date) {
				stmt.setTimestamp(i + 1, new Timestamp(((Date) v).getTime()));
			}
			else if (v instanceof Boolean) {
				stmt.setInt(i + 1, ((Boolean) v).booleanValue() ? 1 : 0);
			}
			else if (v instanceof Integer) {
				stmt.setInt(i + 1, ((Integer) v).intValue());
			}
			else if (v instanceof Number) {
				stmt.setDouble(i + 1, ((Number) v).doubleValue());
			}
			else {
				stmt.setString(i + 1, v.toString());
			}
		}
	}
}
