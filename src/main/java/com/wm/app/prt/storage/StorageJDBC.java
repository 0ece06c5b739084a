package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.DynamicCallActivityTransitionEvent;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Config;
import com.wm.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The StorageJDBC class provides process engine and process audit persistence
 * using a standard JDBC interface to a relational database.
 */
public class StorageJDBC {

	private static final String WM_PRT_STORE = "WmPRTStore";
	private static final String PRT_STEP_STATE = "PRTStepState";
	private static final String PRT_PROCESS = "PRTProcess";
	private static final String PRT_STEP_QUEUE = "PRTStepQueue";
	private static final String PRT_TIMER_ENTRY = "PRTTimerEntry";
	private static final String WM_PROCESS_DEFINITION = "WmProcessDefinition";
	private static String SERVER_ID = null;
	public static final String PROCESS_AUDIT_POOL = "ProcessAudit";
    public static final String PROCESS_ENGINE_POOL = "ProcessEngine";
    public static final String IS_CORE_AUDIT_POOL = "ISCoreAudit";
    /**
     * A value of 2 means one failed attempt is followed by one more try, after the one-second
     * pause in wrapDBException.
     */
    public static final int MAX_DB_RETRIES = 2;
	public static final String INSTALLED_COMPONENT = "Installed_Component";

    static {
		// Falls back to "5555" when watt.server.port is not configured.
		String lport = Config.getProperty("5555", "watt.server.port");
		// SERVER_ID has the form "name:port", for example "hostA:5555". It tags the timer,
		// suspension, step-state and iteration rows written by this server, and the timer queries
		// filter on it.
		SERVER_ID = ServerAPI.getServerName() + ":" + lport;
	}

	/**
	 * Constructor is protected to prevent creation by users.
	 */
	protected StorageJDBC() {}

	/**
	 * Each deployment forms its own group because DEPLOYMENTVERSION is in the GROUP BY, so max()
	 * is just that row's version. The DESC ordering puts the latest deployment first, and callers
	 * read only the first row. Column positions are ENABLED=1, LOGTRANSITIONS=2, LOGGINGLEVEL=3,
	 * VOLATILETRACKING=4, VOLATILETRANSITIONS=5, OPTIMIZELOCALLY=6, ENABLERESUBMISSION=7, max=8,
	 * TOOLVERSION=9 and EVENTLOGGINGLEVEL=10. isModelEnabled reads by these positions, so
	 * reordering the select list changes what it reads.
	 */
	private static final String MDLE_QOS_PID = "select ENABLED, LOGTRANSITIONS, LOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, max(DEPLOYMENTVERSION), TOOLVERSION, EVENTLOGGINGLEVEL from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? GROUP BY ENABLED, LOGTRANSITIONS, LOGGINGLEVEL, EVENTLOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, DEPLOYMENTVERSION, TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC";
	private static final String MDLUPD_PID = "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?";
	/**
	 * This matches every version of the process except the given one. It is used to switch the
	 * other versions off after one version is switched on.
	 */
	private static final String MDLUPD_PID2 = "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION <> ?";
	private static final String MDLE_EXISTS_PID = "select max(DEPLOYMENTVERSION) from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ?";
	/**
	 * Only enabled rows are returned, one per version. whichModelEnabled takes the first row, so
	 * if several versions are enabled, which one it gets depends on the database's row order.
	 */
	private static final String MDLE_PID2 = "select PROCESSKEY,MODELVERSION,max(DEPLOYMENTVERSION) from WMPROCESSDEFINITION where PROCESSKEY = ? and ENABLED = 1 group by PROCESSKEY,MODELVERSION";
	private static final String MDLUPD_QOS_PID = "update WMPROCESSDEFINITION set LOGTRANSITIONS = ?, LOGGINGLEVEL = ?, ENABLERESUBMISSION = ?, EVENTLOGGINGLEVEL = ? where PROCESSKEY = ? and MODELVERSION = ?";
	/**
	 * This is the same shape as MDLE_QOS_PID without ENABLED, so every position shifts down by
	 * one: LOGTRANSITIONS=1, ENABLERESUBMISSION=6, TOOLVERSION=8, EVENTLOGGINGLEVEL=9. getModelQoS
	 * depends on these positions.
	 */
	private static final String MDL_QOS_PID = "select LOGTRANSITIONS, LOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, max(DEPLOYMENTVERSION), TOOLVERSION, EVENTLOGGINGLEVEL FROM WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? group by LOGTRANSITIONS, LOGGINGLEVEL, EVENTLOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, DEPLOYMENTVERSION, TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC";
	private static final String MDL_TRACK_PID = "update WMPROCESSDEFINITION set TRACKINGENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?";
	/**
	 * The alias lets ORDER BY refer to the aggregate. The first row is the latest deployment's
	 * TRACKINGENABLED value.
	 */
	private static final String MDLE_TRACK_PID = "select TRACKINGENABLED,max(DEPLOYMENTVERSION) as DEPLOYMENTVERSION from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? group by TRACKINGENABLED ORDER BY DEPLOYMENTVERSION DESC";
	private static final String MDL_UPD_LOGGING = "update WMPROCESSDEFINITION set INSTANCELOGGING = ? where PROCESSKEY = ?";
	/**
	 * Grouping collapses the many deployment rows into one row per distinct INSTANCELOGGING value.
	 * The caller reads only the first row.
	 */
	private static final String MDL_GET_LOGGING = "select INSTANCELOGGING from WMPROCESSDEFINITION where PROCESSKEY = ? group by INSTANCELOGGING";
	private static final String MDL_TOOL_VERSION = "select TOOLVERSION, max(DEPLOYMENTVERSION) as DEPLOYMENTVERSION from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? group by TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC";
	/**
	 * The subquery restricts the result to the newest deployment of this process version. The key
	 * and version are bound twice, once for the outer query and once for the subquery.
	 */
	private static final String MDL_STEPS = "select STEPID from WMSTEPDEFINITION where PROCESSKEY = ? and MODELVERSION = ? and DEPLOYMENTVERSION = (select max(DEPLOYMENTVERSION) from WMSTEPDEFINITION WHERE PROCESSKEY = ? and MODELVERSION = ?) GROUP BY STEPID";
	private static final String TRUNC_ATREST = "truncate table WMPROCESSATREST";
	private static final String TIMERENTRY_DEL = "delete from PRTTIMERENTRY where INSTANCEID = ? and STEPID = ? and STEPITERATION = ? and TIMERTYPE = ?";
	private static final String TIMERENTRY_DEL_PROC = "delete from PRTTIMERENTRY where INSTANCEID = ? and STEPID IS NULL";
	private static final String TIMERENTRY_GET = "select EXPIRES, PIPELINE from PRTTIMERENTRY where INSTANCEID=? and STEPID=? and STEPITERATION=? and TIMERTYPE=?";
	private static final String TIMERENTRY_GET_PROC = "select EXPIRES, PIPELINE from PRTTIMERENTRY where INSTANCEID=? and STEPID IS NULL";
	/**
	 * The three status placeholders are bound by getRunningTimerEntries. A timer appears only
	 * while its process row carries one of those statuses.
	 */
	private static final String TIMERENTRY_GET_RUNNING = "select distinct PRTTIMERENTRY.INSTANCEID, PRTTIMERENTRY.STEPID, PRTTIMERENTRY.STEPITERATION, PRTTIMERENTRY.EXPIRES, PRTPROCESS.MODELID, PRTPROCESS.MODELVERSION from PRTTIMERENTRY, PRTPROCESS where PRTTIMERENTRY.INSTANCEID = PRTPROCESS.INSTANCEID and (PRTPROCESS.STATUS = ? or PRTPROCESS.STATUS = ? or PRTPROCESS.STATUS = ?)";
	private static final String TIMERENTRY_ADD = "insert into PRTTIMERENTRY (INSTANCEID,STEPID,STEPITERATION,EXPIRES,TIMERTYPE,SERVERID,PIPELINE) values(?,?,?,?,?,?,?)";
	/**
	 * Only timers owned by this server and already due are returned, earliest first, so the timer
	 * loop handles them in expiry order.
	 */
	private static final String TIMERENTRY_GET_ASC = "select INSTANCEID, STEPID, STEPITERATION, EXPIRES, TIMERTYPE, PIPELINE from PRTTIMERENTRY where EXPIRES <= ? AND SERVERID = ? order by EXPIRES asc";
	private static final String TIMERENTRY_GET_ALL = "select INSTANCEID, STEPID, STEPITERATION, EXPIRES, TIMERTYPE, PIPELINE from PRTTIMERENTRY order by EXPIRES asc";
	private static final String TIMERENTRY_GET_EXPIRES = "select EXPIRES from PRTTIMERENTRY where EXPIRES >= ? AND SERVERID = ? order by EXPIRES asc";
	/**
	 * The timer type is concatenated into the SQL when the class is loaded, so only the server id
	 * is left as a parameter.
	 */
	private static final String TIMERENTRY_DEL_STEP = "delete from PRTTIMERENTRY where TIMERTYPE=" + Timeout.STEP_TIMEOUT_TYPE +
			" and SERVERID = ?";
	private static final String TIMERENTRY_GET_NULL_SERVERID = "select * from PRTTIMERENTRY where SERVERID is null";
	private static final String TIMERENTRY_UPD_SERVERID_JOIN = "update PRTTIMERENTRY set SERVERID = ? where SERVERID is null and INSTANCEID = ? and STEPID = ?";
	/**
	 * This uses a literal timer type and claims only rows that have no owning server yet.
	 */
	private static final String TIMERENTRY_UPD_SERVERID_PROC = "update PRTTIMERENTRY set SERVERID = ? where SERVERID is null and TIMERTYPE = 1";
	//get running PROCESSES
	private static final String PID_GET_RUNNING_BYMID = "select instanceid from PRTPROCESS where (STATUS = ? or STATUS = ?) and modelid = ?";
	/**
	 * The first half matches the status bound at position 1. The UNION adds instances in either of
	 * the other two statuses that still have a row in PRTSTEPSUSPENSION. The UNION also removes
	 * duplicates between the two halves.
	 */
	private static final String PID_GET_SUSPENDED_BYMID = "select instanceid from prtprocess where status = ? and modelid = ? UNION (select distinct(instanceid) from prtprocess where modelid = ? and (status = ? or status = ?) and exists (select * from prtstepsuspension S2 where s2.instanceid = prtprocess.instanceid))";
	private static final String PID_GET_RUNNING = "select instanceid from PRTPROCESS where (STATUS = ? or STATUS = ?)";
	private static final String PID_GET_SUSPENDED = "select instanceid from prtprocess where status = ? UNION (select distinct(instanceid) from prtprocess where (status = ? or status = ?) and exists (select * from prtstepsuspension S2 where s2.instanceid = prtprocess.instanceid))";
	private static final String SU_ADD = "insert into PRTSTEPSUSPENSION (INSTANCEID,SUBPROCESSINSTANCEID,STEPID,SERVERID) values (?,?,?,?)";
	private static final String SU_GET = "select SUBPROCESSINSTANCEID, STEPID from PRTSTEPSUSPENSION where INSTANCEID = ?";
	private static final String SU_DEL = "delete from PRTSTEPSUSPENSION where INSTANCEID = ? and SUBPROCESSINSTANCEID = ? and STEPID = ?";
	private static final String SU_DEL_NULL = "delete from PRTSTEPSUSPENSION where INSTANCEID = ? and SUBPROCESSINSTANCEID IS NULL and STEPID = ?";
	/**
	 * The clause "= ? or is null" means a bound model id matches rows with that id or with no id.
	 * A null parameter never satisfies "= ?", so binding null matches only rows whose
	 * SUBPROCESSMODELID is null.
	 */
	private static final String SQ_GET_MAX_POS = "select max(POS) from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and EVENTTYPE = ? and SUBPROCESSINDEX = ? and SUBPROCESSSTEPITER = ? and (SUBPROCESSMODELID = ? or SUBPROCESSMODELID is null)";
	/**
	 * POS 0 marks the front of a step's queue, meaning the events currently being processed. Later
	 * positions are waiting.
	 */
	private static final String SQ_GET_EVT_TYPES = "select EVENTTYPE,SUBPROCESSINDEX,SUBPROCESSSTEPITER,SUBPROCESSMODELID,EVENTMETADATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS = 0";
	private static final String SQ_GET_EVT_TYPES_STEP_ITER = "select EVENTTYPE,SUBPROCESSINDEX,SUBPROCESSSTEPITER,SUBPROCESSMODELID,EVENTMETADATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and SUBPROCESSSTEPITER = ? and POS = 0";
	private static final String SQ_GET_ALL_EVT_DATA = "select EVENTDATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS = 0";
	private static final String SQ_GET_EVT_DATA_STEP_ITER = "select EVENTDATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and SUBPROCESSSTEPITER = ? and POS = 0";
	private static final String SQ_GET_EVT_DATA = "select EVENTDATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and EVENTTYPE = ? and SUBPROCESSINDEX = ? and SUBPROCESSSTEPITER = ? and (SUBPROCESSMODELID = ? or SUBPROCESSMODELID is null) and POS = 0";
	private static final String SQ_INS = "insert into PRTSTEPQUEUE (INSTANCEID,STEPID,POS,EVENTTYPE,SUBPROCESSINDEX,SUBPROCESSSTEPITER,SUBPROCESSMODELID,EVENTDATA,EVENTMETADATA) values (?,?,?,?,?,?,?,?,?)";
	private static final String SQ_DEL_ALL = "delete from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS = 0";
	private static final String SQ_DEL_STEP_ITER = "delete from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and SUBPROCESSSTEPITER = ? and POS = 0";
	/**
	 * The model-id rule is the same as in SQ_GET_MAX_POS, and only front-of-queue rows are
	 * deleted.
	 */
	private static final String SQ_DEL = "delete from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and EVENTTYPE = ? and SUBPROCESSINDEX = ? and SUBPROCESSSTEPITER = ? and (SUBPROCESSMODELID = ? or SUBPROCESSMODELID is null) and POS = 0";
	/**
	 * Only events still waiting (POS other than 0) are counted, and types starting with '!' are
	 * excluded. dequeueAllStepEvents subtracts this count from the track counter.
	 */
	private static final String SQ_DEL_QUEUE_COUNT = "select count(*) from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS <> 0 and EVENTTYPE not like '!%'";
	private static final String SQ_DEL_QUEUE = "delete from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ?";
	/**
	 * This shifts every queued event of the step forward by one position, so the entry at 1
	 * becomes the new front at 0.
	 */
	private static final String SQ_UPD_POS = "update PRTSTEPQUEUE set POS = POS - 1 where INSTANCEID = ? and STEPID = ?";
	private static final String SQ_UPD_POS_STEP_ITER = "update PRTSTEPQUEUE set POS = POS - 1 where INSTANCEID = ? and STEPID = ? and SUBPROCESSSTEPITER = ?";
	private static final String SQ_COUNT = "select count(*) from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS = 0";
	private static final String PS_GETSTAT = "select STATUS from PRTPROCESS where INSTANCEID = ?";
	private static final String PS_SETSTAT = "update PRTPROCESS set STATUS = ?, CURRENTTIME = ? where INSTANCEID = ?";
	private static final String PS_SETSTAT_AND_VERSION = "update PRTPROCESS set STATUS = ?, MODELVERSION = ?, CURRENTTIME = ? where INSTANCEID = ?";
	private static final String PS_ADD = "insert into PRTPROCESS (INSTANCEID,STATUS,MODELID,MODELVERSION,PARENTINSTANCEIDSTACK,PARENTMODELID,PARENTMODELVERSION,PARENTSTEPIDSTACK,PARENTSTEPTYPE,REQUIREDDOCS,SERVERID,CURRENTTIME,CREATETIME,SUBPROCESSINDEX,SUBPROCESSSTEPITERSTACK,SUBPROCESSLOOPITERSTACK,NEEDSREPLY,RETRYCOUNT,ROOTINSTANCEID,PARENTINSTANCEID,PARENTSTEPID,ISDEBUG) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String PS_GETMID = "select MODELID,MODELVERSION from PRTPROCESS where INSTANCEID = ?";
	private static final String PS_GETSTACK = "select PARENTINSTANCEIDSTACK,PARENTMODELID,PARENTMODELVERSION,PARENTSTEPIDSTACK,PARENTSTEPTYPE,REQUIREDDOCS,CREATETIME,SUBPROCESSINDEX,SUBPROCESSSTEPITERSTACK,SUBPROCESSLOOPITERSTACK,NEEDSREPLY,RETRYCOUNT,ROOTINSTANCEID,ISDEBUG from PRTPROCESS where INSTANCEID = ?";
	private static final String PS_SETSTACK = "update PRTPROCESS set PARENTINSTANCEIDSTACK =?, PARENTMODELID =?, PARENTMODELVERSION =?, PARENTSTEPIDSTACK =?, PARENTSTEPTYPE =?, REQUIREDDOCS =?, SUBPROCESSINDEX =?, SUBPROCESSSTEPITERSTACK =?, SUBPROCESSLOOPITERSTACK =?, NEEDSREPLY =?, ROOTINSTANCEID =?, PARENTINSTANCEID =?, PARENTSTEPID =? where INSTANCEID =?";

	private static final String PS_GET_SUBPROCESSES = "select INSTANCEID from PRTPROCESS where PARENTINSTANCEID = ? and  PARENTSTEPID = ?";
	private static final String IT_ADD = "insert into PRTINSTANCEITER (INSTANCEID,LASTITERATION,SERVERID) values (?,?,?)";
	private static final String IT_GET = "select LASTITERATION from PRTINSTANCEITER where INSTANCEID = ? order by LASTITERATION DESC";
	private static final String XREF_UPD = "update WMPRTXREF set INSTANCEID = ? where INSTANCEID = ?";
	private static final String SS_SEL = "select NEXTSTEPITERATION,LOOPCOUNTER,JOINSTATE from PRTSTEPSTATE where INSTANCEID = ? and STEPID = ?";
	private static final String SS_ITER_SEL = "select NEXTSTEPITERATION from PRTSTEPSTATE where INSTANCEID = ? and STEPID = ?";
	private static final String SS_UPD = "update PRTSTEPSTATE set NEXTSTEPITERATION = ?, LOOPCOUNTER = ?, JOINSTATE = ? where INSTANCEID = ? and STEPID = ?";
	private static final String SS_INS = "insert into PRTSTEPSTATE (INSTANCEID,STEPID,NEXTSTEPITERATION,LOOPCOUNTER,JOINSTATE,SERVERID) values (?,?,?,?,?,?)";
	private static final String STORE_SEL = "select TRACKCOUNT from WMPRTSTORE where INSTANCEID = ?";
	private static final String STORE_INS = "insert into WMPRTSTORE (INSTANCEID,TRACKCOUNT) values (?,?)";
	private static final String STORE_UPD = "update WMPRTSTORE set TRACKCOUNT = TRACKCOUNT + ? where INSTANCEID = ?";
	/**
	 * These deletes run in this order, each committed on its own. Child tables are cleared first,
	 * and the PRTPROCESS row is removed last.
	 */
	private static final String[] DEL_SQL = { "delete from PRTSTEPSTATE where INSTANCEID = ?",
			"delete from PRTSTEPSUSPENSION where INSTANCEID = ?",
			"delete from PRTSTEPQUEUE where INSTANCEID = ?",
			"delete from PRTUUIDPIDXREF where INSTANCEID = ?",
			"delete from PRTTIMERENTRY where INSTANCEID = ?",
			"delete from WMPRTSTORE where INSTANCEID = ?",
			"delete from PRTPROCESS where INSTANCEID = ?" };
	/**
	 * The join to PRTPROCESS keeps only mappings whose instance is still running the same model id
	 * and version.
	 */
	private static final String UUIDXREF_SEL = "SELECT p1.instanceid,p1.stepid,p1.stepiter,p1.externalstep,p1.auditstatus FROM PRTUUIDPIDXREF p1,PRTPROCESS p2 WHERE p1.instanceid = p2.instanceid and p1.modelid = p2.modelid and p1.modelversion = p2.modelversion and p1.uuid = ? and p1.modelid = ? and p1.modelversion = ?";
	private static final String UUIDXREF_INS = "insert into PRTUUIDPIDXREF (uuid, modelid, modelversion, instanceid, stepid, stepiter, externalstep, AuditStatus) values (?,?,?,?,?,?,?,?)";
	private static final String UUIDXREF_UPD = "UPDATE PRTUUIDPIDXREF SET auditstatus= 'C' WHERE uuid = ? and modelid = ? and modelversion = ?";
	private static final String PS_UPD_CUSTID = "update PRTPROCESS set CUSTOMID =? where instanceid = ?";
	/**
	 * This probe only checks that the table can be queried. Its result rows are never read.
	 */
	private static final String CHECK_PROCESS_ENGINE_DB = "select INSTANCEID from PRTTIMERENTRY where INSTANCEID='1'";
	private static final String CHECK_PROCESS_AUDIT_DB = "select INSTANCEID FROM PRA_PROCESS where INSTANCEID='1'";
	private static final String PROCESS_ENGINE_DB_VERSION = "select COMPONENT_LEVEL from INSTALLED_COMPONENT WHERE COMPONENT_CD='PRE'";
	private static final String PROCESS_AUDIT_DB_VERSION = "select COMPONENT_LEVEL from INSTALLED_COMPONENT WHERE COMPONENT_CD='PRA'";

    /** Map of JVM synchronization variables (local to this JVM).
     *  Used for locking so that a PID is only processed by one
     *  thread at a time when not running in a cluster.
     */
    public static Map syncvars = Collections.synchronizedMap(new HashMap());

	/**
	 * Look up the latest deployment of a process model when it is marked as existing.
	 * @param modelIdentifier - the model identifier
	 * @param exists - true if the model exists
	 * @exception ProcessException - if error occurred performing operation
	 * @exception ISRuntimeException - if unable to connect to database
	 */
	public static void setModelExists(ModelIdentifier modelIdentifier, boolean exists)
	throws ProcessException, ISRuntimeException {
		// When exists is false, nothing is queried.
		if (exists) {
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet set = null;
			for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
				try {
					conn = connectToProcessAudit();
					stmt = getStatementFromProcessAudit(conn, MDLE_EXISTS_PID, "MDLE_EXISTS_PID");
					// populate the parameters of prepared statement
					stmt.setString(1, modelIdentifier.getModelId());
					stmt.setString(2, modelIdentifier.getModelVersion());
					// execute the select query
					set = executeQuery(stmt, WM_PROCESS_DEFINITION);
				}
				catch (SQLException e) {
					// If the probe query also fails, the connection is dropped from the pool
					// instead of being returned to it, and the caller gets an ISRuntimeException.
					if (!checkProcessAuditDBStatus(conn)) {
						removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
						throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
					}
					else {
						// On the last allowed attempt the SQL error is rethrown. Earlier attempts
						// are logged and paused.
						if (exc + 1 == MAX_DB_RETRIES) {
							throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
						} else {
							wrapDBException(e);
						}
					}
				}
				finally {
					disposeProcessAuditConnection(conn, set);
				}
				// This return runs after the finally block even when the catch did not rethrow, so
				// the loop makes a single pass.
				return;
			}
		}
	}
	/** MODEL ENABLED **/

	/**
	 * Set the enabled status (active) for a process model.
	 * @param eModelIdentifier - the model identifier of the model to be enabled
	 * @param dModelIdentifier - the model identifier of the model to be disabled
	 * @exception ProcessException - if error occurred performing operation
	 * @exception ISRuntimeException - if unable to connect to database
	 */
	public static void setModelEnabled(ModelIdentifier eModelIdentifier, ModelIdentifier dModelIdentifier)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    try {
	    	conn = connectToProcessAudit();
	    	// An identifier for which isNull() is true means "no model on this side", so either
	    	// half of the call can be skipped.
	    	if (!eModelIdentifier.isNull()) {
	    		// mark the versioned process as enabled (executable)
	    		stmt = getStatementFromProcessAudit(conn, MDLUPD_PID, "MDLUPD_PID");
	    		stmt.setInt(1, 1);
	    		stmt.setString(2, eModelIdentifier.getModelId());
	    		stmt.setString(3, eModelIdentifier.getModelVersion());
	    		// Pooled connections come with auto-commit on (see getConnectionFromPool), so this
	    		// update is applied even though no explicit commit is requested.
	    		int rows = executeUpdate(conn, stmt, false, WM_PROCESS_DEFINITION, 1);
	    		// If no row matched, the version is not deployed. The exception is thrown before
	    		// any other version is disabled.
	    		if (rows == 0)
	    			// we literally had no rows to update, so process does not exist?
	    			throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE,
	    					eModelIdentifier.getModelId(),
	    					eModelIdentifier.getModelVersion(), "execution");
	    		// mark ALL the other versions of this process as disabled (executable)
	    		stmt = getStatementFromProcessAudit(conn, MDLUPD_PID2, "MDLUPD_PID2");
	    		stmt.setInt(1, 0);
	    		stmt.setString(2, eModelIdentifier.getModelId());
	    		stmt.setString(3, eModelIdentifier.getModelVersion());
	    		// This runs only after the enable succeeded, leaving the chosen version as the
	    		// only enabled one.
	    		executeUpdate(conn, stmt, true, WM_PROCESS_DEFINITION, 1);
	    	}
	    	if (!dModelIdentifier.isNull()) {
	    		// mark the versioned process as disabled
	    		stmt = getStatementFromProcessAudit(conn, MDLUPD_PID, "MDLUPD_PID");
	    		stmt.setInt(1, 0);
	    		stmt.setString(2, dModelIdentifier.getModelId());
	    		stmt.setString(3, dModelIdentifier.getModelVersion());
	    		// Disabling an unknown version is reported as an error rather than ignored.
	    		int rows = executeUpdate(conn, stmt, true, WM_PROCESS_DEFINITION, 1);
	    		// if the process doesn't exist, Throw exception
	    		if (rows == 0)
	    			throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE,
	    					dModelIdentifier.getModelId(),
	    					dModelIdentifier.getModelVersion());
	    	}
	    }
	    catch (SQLException e) {
	    	if (!checkProcessAuditDBStatus(conn)) {
	    		removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
	    		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    	}
	    	else {
	    		MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
	    		throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    	}
	    }
	    finally {
	    	disposeProcessAuditConnection(conn, null);
	    }
	}

	/**
	 * Enable model for execution
	 * @param modelIdentifier - the model identifier of the model to be enabled
	 * @exception ProcessException - if error occurred enabling model
	 * @exception ISRuntimeException - if unable to connect to database
	 */
	public static void enableProcessForExecution(ModelIdentifier modelIdentifier)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    try {
	    	conn = connectToProcessAudit();

	    	// When isNull() is true nothing is changed and no error is raised.
	    	if (!modelIdentifier.isNull()) {
	    		// mark the process as enabled (executable)
	    		stmt = getStatementFromProcessAudit(conn, MDLUPD_PID, "MDLUPD_PID");
	    		stmt.setInt(1, 1);
	    		stmt.setString(2, modelIdentifier.getModelId());
	    		stmt.setString(3, modelIdentifier.getModelVersion());
	    		// The same enable-then-disable-others sequence is used as in setModelEnabled.
	    		int rows = executeUpdate(conn, stmt, false, WM_PROCESS_DEFINITION, 1);
	    		if (rows == 0)
	    			throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE,
	    					modelIdentifier.getModelId(),
	    					modelIdentifier.getModelVersion(), "execution");
	    		// mark ALL the other versions of this process as disabled (executable)
	    		stmt = getStatementFromProcessAudit(conn, MDLUPD_PID2, "MDLUPD_PID2");
	    		stmt.setInt(1, 0);
	    		stmt.setString(2, modelIdentifier.getModelId());
	    		stmt.setString(3, modelIdentifier.getModelVersion());
	    		executeUpdate(conn, stmt, true, WM_PROCESS_DEFINITION, 1);
	    	}

	    }
	    catch (SQLException e) {
	    	if (!checkProcessAuditDBStatus(conn)) {
	    		removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
	    		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    	}
	    	else {
	    		MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
	    		throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    	}
	    }
	    finally {
	    	disposeProcessAuditConnection(conn, null);
	    }
	}

	/**
	 * Disable model for execution
	 * @param modelIdentifier - the model identifier of the model to be disabled
	 * @exception ProcessException - if error occurred disabling model
	 * @exception ISRuntimeException - if unable to connect to database
	 */
	public static void disableProcessForExecution(ModelIdentifier modelIdentifier)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    try {
	    	conn = connectToProcessAudit();

	    	if (!modelIdentifier.isNull()) {
	    		// mark the process as disabled
	    		stmt = getStatementFromProcessAudit(conn, MDLUPD_PID, "MDLUPD_PID");
	    		stmt.setInt(1, 0);
	    		stmt.setString(2, modelIdentifier.getModelId());
	    		stmt.setString(3, modelIdentifier.getModelVersion());
	    		// Unlike enabling, disabling leaves the other versions untouched.
	    		int rows = executeUpdate(conn, stmt, true, WM_PROCESS_DEFINITION, 1);
	    		// if process doesn't exist, throw exception
	    		if (rows == 0)
	    			throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE,
	    					modelIdentifier.getModelId(),
	    					modelIdentifier.getModelVersion(), "execution");
	    	}

	    }
	    catch (SQLException e) {
	    	if (!checkProcessAuditDBStatus(conn)) {
	    		removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
	    		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    	}
	    	else {
	    		MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
	    		throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    	}
	    }
	    finally {
	    	disposeProcessAuditConnection(conn, null);
	    }
	}

	/**
	 * Enable model for tracking
	 * @param modelIdentifier - the model identifier of the model to be enabled
	 * @exception ProcessException - if error occurred enabling model
	 * @exception ISRuntimeException - if unable to connect to database
	 */
	public static void enableProcessForTracking(ModelIdentifier modelIdentifier)
	throws ProcessException, ISRuntimeException {
	    changeProcessForTracking(modelIdentifier, true);
	}

	/**
	 * Disable model for tracking
	 * @param modelIdentifier - the model identifier of the model to be disabled
	 * @exception ProcessException - if error occurred disabling model
	 * @exception ISRuntimeException - if unable to connect to database
	 */
	public static void disableProcessForTracking(ModelIdentifier modelIdentifier)
	throws ProcessException, ISRuntimeException {
	    changeProcessForTracking(modelIdentifier, false);
	}

	/**
	 * Enable or disable model for tracking
	 * @param modelIdentifier - the model identifier of the model to be changed
	 * @param enable true if enabling, false if disabling
	 * @exception ProcessException - if error occurred changing model
	 * @exception ISRuntimeException - if unable to connect to database
	 */
	private static void changeProcessForTracking(ModelIdentifier modelIdentifier, boolean enable)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    try {
	    	conn = connectToProcessAudit();

	    	if (!modelIdentifier.isNull()) {
	    		// mark the process as disabled at each deployed version
	    		stmt = getStatementFromProcessAudit(conn, MDL_TRACK_PID, "MDL_TRACK_PID");
	    		// TRACKINGENABLED is stored as 1 or 0.
	    		if (enable)
	    			stmt.setInt(1, 1);
	    		else
	    			stmt.setInt(1, 0);
	    		stmt.setString(2, modelIdentifier.getModelId());
	    		stmt.setString(3, modelIdentifier.getModelVersion());
	    		// This updates every deployment row of this process version.
	    		int rows = executeUpdate(conn, stmt, true, WM_PROCESS_DEFINITION, 1);
	    		// if process doesnt exist at ANY version then we should throw an exception
	    		if (rows == 0) {
	    			String excKey = enable ?
	    					PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE :
	    						PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE;
	    					throw new ProcessException(excKey,
	    							modelIdentifier.getModelId(),
	    							modelIdentifier.getModelVersion(), "tracking");
	    		}
	    	}
	    }
	    catch (SQLException e) {
	    	if (!checkProcessAuditDBStatus(conn)) {
	    		removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
	    		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    	}
	    	else {
	    		MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
	    		throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    	}
	    }
	    finally {
	    	disposeProcessAuditConnection(conn, null);
	    }
	}

	/**
	 * Enable model for instance logging
	 * @param modelId - the model (process) identifier of the model to be enabled
	 * @exception ProcessException - if error occurred enabling model
	 * @exception ISRuntimeException - if unable to connect to database
	 */
	public static void enableProcessForInstanceLogging(String modelId)
	throws ProcessException, ISRuntimeException {
	    changeProcessForInstanceLogging(modelId, true);
	}

	/**
	 * Disable model for instance logging
	 * @param modelId - the model (process) identifier of the model to be disabled
	 * @exception ProcessException - if error occurred disabling model
	 * @exception ISRuntimeException - if unable to connect to database
	 */
	public static void disableProcessForInstanceLogging(String modelId)
	throws ProcessException, ISRuntimeException {
	    changeProcessForInstanceLogging(modelId, false);
	}

	/**
	 * Enable or disable model for instance logging
	 * @param modelId - the model (process) identifier of the model to be changed
	 * @param enable true if enabling, false if disabling
	 * @exception ProcessException - if error occurred changing model
	 * @exception ISRuntimeException - if unable to connect to database
	 */
	private static void changeProcessForInstanceLogging(String modelId, boolean enable)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    try {
	    	conn = connectToProcessAudit();

	    	// A null model id is silently ignored.
	    	if (modelId != null) {
	    		// change the process at each deployed version
	    		stmt = getStatementFromProcessAudit(conn, MDL_UPD_LOGGING, "MDL_UPD_LOGGING");
	    		if (enable)
	    			stmt.setInt(1, 1);
	    		else
	    			stmt.setInt(1, 0);
	    		stmt.setString(2, modelId);
	    		// INSTANCELOGGING is set on all versions and deployments of the process, because
	    		// the update filters by PROCESSKEY alone.
	    		int rows = executeUpdate(conn, stmt, true, WM_PROCESS_DEFINITION, 1);
	    		if (rows == 0) {
	    			String excKey = enable ?
	    					PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE :
	    						PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE;
	    					// No version is passed to the exception, because the setting is not
	    					// tied to one version.
	    					throw new ProcessException(excKey, modelId, null, "instanceLogging");
	    		}
	    	}
	    }
	    catch (SQLException e) {
	    	if (!checkProcessAuditDBStatus(conn)) {
	    		removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
	    		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    	}
	    	else {
	    		MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
	    		throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    	}
	    }
	    finally {
	    	disposeProcessAuditConnection(conn, null);
	    }
	}

	/**
	 * Get all steps for a process.
	 * @param modelIdentifier the model identifier
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static List getModelSteps(ModelIdentifier modelIdentifier)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    // An unknown model yields an empty list, not null.
	    List steps = new ArrayList();
	    try {
	    	conn = connectToProcessAudit();
	    	stmt = getStatementFromProcessAudit(conn, MDL_STEPS, "MDL_STEPS");
	    	// populate the parameters of prepared statement
	        stmt.setString(1, modelIdentifier.getModelId());
	        stmt.setString(2, modelIdentifier.getModelVersion());
	        stmt.setString(3, modelIdentifier.getModelId());
	        stmt.setString(4, modelIdentifier.getModelVersion());
	        // execute the select query
	        set = executeQuery(stmt, "WmStepDefinition");
	        while (set.next()) {
	        	String stepId = set.getString(1);
	        	steps.add(stepId);
	        }
	    }
	    catch (SQLException e) {
	    	throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    }
	    finally {
	    	disposeProcessAuditConnection(conn, set);
	    }
	    return steps;
	}

	/**
	 * Obtain the quality of service settings of a model.
	 * @param modelIdentifier the model identifier
	 * @return quality of service object describing the quality of service model metadata
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static QualityOfService getModelQoS(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
		// This default is returned if the retries end without a successful read.
		QualityOfService qos = new QualityOfService(modelIdentifier);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
			try {
				conn = connectToProcessAudit();
				stmt = getStatementFromProcessAudit(conn, MDL_QOS_PID, "MDL_QOS_PID");
				stmt.setString(1, modelIdentifier.getModelId());
				stmt.setString(2, modelIdentifier.getModelVersion());
				set = executeQuery(stmt, WM_PROCESS_DEFINITION);
				// Only the first row, the latest deployment, is used.
				if (set.next()) {
					int toolVersion = set.getInt(8);
					int loggingLevel = set.getInt(2);
					int eventLoggingLevel = set.getInt(9);
					// Tool versions below 4 are read from the deployed fragment instead of the
					// database columns.
					if (toolVersion < 4) {
						/*
						 * Models from older tool versions do not store all
						 * qos information, so fetch it from the deployed model.
						 */
						qos = Storage.getQoSFromFrag(modelIdentifier);
					} else {
						/*
						 * If logging level is OFF(0), then the other logging related service
						 * attributes arent set. if not, they are.
						 */
						if (loggingLevel > 0) {
							qos.setLogTransitions(set.getInt(1));
							qos.setLoggingLevel(loggingLevel);
							qos.setEnableResubmissionString(set.getString(6));
						}
						if (eventLoggingLevel > 0)
							qos.setEventLoggingLevel(eventLoggingLevel);
						// Volatile tracking is honoured only on a non-clustered server, and only
						// when the model has no fragment or its first fragment is single-server.
						// Otherwise it is forced off.
						PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
						if (!Storage.isInCluster && (frag == null || frag.singleServer)) {
							qos.setVolatileTracking(set.getInt(3));
						}
						else {
							qos.setVolatileTracking(false);
						}
						qos.setVolatileTransitions(set.getInt(4));
						qos.setOptimizeLocally(set.getInt(5));
					}
				}
				else {
					// If no deployment row exists, the defaults are applied.
					qos.setDefaultValues(true);
				}
			}
			catch (SQLException e) {
				if (!checkProcessAuditDBStatus(conn)) {
					removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
				}
				else {
					if (exc+1 == MAX_DB_RETRIES)
						throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
					else
						wrapDBException(e);
					// Skips the break below and makes the next attempt with a fresh connection.
					continue;
				}
			}
			finally {
				disposeProcessAuditConnection(conn, set);
			}
			// Leaves the loop after the first attempt that did not fail.
			break;
		}
		return qos;
	}

	/**
	 * Save the quality of service values for deployment in latest process version.
	 * @param modelIdentifier the model identifier
	 * @param qos the quality of service values to be set
	 * @return boolean true on update success, false otherwise
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static boolean setModelQoS(ModelIdentifier modelIdentifier, QualityOfService qos)
	throws ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    try {
	    	conn = connectToProcessAudit();

	    	stmt = getStatementFromProcessAudit(conn, MDLUPD_QOS_PID, "MDLUPD_QOS_PID");
	    	// The order of the parameters follows MDLUPD_QOS_PID: the four settings first, then
	    	// the key and version.
	    	stmt.setInt(1, qos.getLogTransitions());
	    	stmt.setInt(2, qos.getLoggingLevel());
	        String resubString = qos.getEnableResubmissionString();
	        stmt.setString(3, resubString);
			stmt.setInt(4, qos.getEventLoggingLevel());
	    	stmt.setString(5, modelIdentifier.getModelId());
	    	stmt.setString(6, modelIdentifier.getModelVersion());
	        // This update affects every deployment row of the version.
	        int rows = executeUpdate(conn, stmt, true, WM_PROCESS_DEFINITION, 1);
	        if (rows != 0)
	        	return(true);
	        else
	        	return(false);
	    }
	    catch (SQLException e) {
	    	if (!checkProcessAuditDBStatus(conn)) {
	    		removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
	    		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    	}
	    	else {
	    		MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
	    		return(false);
	    	}
	    }
	    finally {
	    	disposeProcessAuditConnection(conn, null);
	    }
	}

	/**
	 * Determine whether model is enabled for execution.
	 * Side effect is that it loads up the cache with a QoS object
	 * for the modelId
	 * @param modelIdentifier the model identifier
	 * @return boolean true if enabled, otherwise false
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static boolean isModelEnabled(ModelIdentifier modelIdentifier)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	    	try {
	    		conn = connectToProcessAudit();
	    		stmt = getStatementFromProcessAudit(conn, MDLE_QOS_PID, "MDLE_QOS_PID");
	    		// populate the parameters of prepared statement
	    		stmt.setString(1, modelIdentifier.getModelId());
	    		stmt.setString(2, modelIdentifier.getModelVersion());
	    		// execute the select query
	    		set = executeQuery(stmt, WM_PROCESS_DEFINITION);
	    		// if there is no result then the model is disabled
	    		if(!set.next())
	    			return(false);
	    		else {
	    			boolean enabled = set.getInt(1) == 1;
	    			int toolVersion = set.getInt(9);
	    			int loggingLevel = set.getInt(3);
	    			int eventLoggingLevel = set.getInt(10);
	    			QualityOfService qos = null;
	    			// The threshold is the same as in getModelQoS, but the positions used here
	    			// come from MDLE_QOS_PID.
	    			if (toolVersion < 4) {
	    				/*
	    				 * Models from older tool versions do not store all
	    				 * qos information, so fetch it from the deployed model.
	    				 */
	    				qos = Storage.getQoSFromFrag(modelIdentifier);
	    			} else {
	    				qos = new QualityOfService(modelIdentifier);
	    				/*
	    				 * If logging level is OFF(0), then the other logging related service
	    				 * attributes arent set. if not, they are.
	    				 */
	    				if (loggingLevel > 0) {
	    					qos.setLogTransitions(set.getInt(2));
	    					qos.setLoggingLevel(loggingLevel);
	    					qos.setEnableResubmissionString(set.getString(7));
	    				}
	    				if (eventLoggingLevel > 0)
	    					qos.setEventLoggingLevel(eventLoggingLevel);
	    				// Volatile tracking depends only on clustering here. Unlike getModelQoS,
	    				// the fragment is not checked.
	    				if (Storage.isInCluster) 
	    				{
	    					qos.setVolatileTracking(false);
	    				}
	    				else
	    				{
	    					qos.setVolatileTracking(set.getInt(4));
	    				}
	    				qos.setVolatileTransitions(set.getInt(5));
	    				qos.setOptimizeLocally(set.getInt(6));
	    			}
	    			// store qos in cache
	    			Storage.refreshQoSCache(qos);
	    			return(enabled);
	    		}
	    	}
	    	catch (SQLException e) {
	    		if (!checkProcessAuditDBStatus(conn)) {
	    			removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
	    			throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    		}
	    		else {
	    			if (exc + 1 == MAX_DB_RETRIES) {
	    				throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    			} else {
	    				wrapDBException(e);
	    			}
	    		}
	    	}
	    	finally {
	    		disposeProcessAuditConnection(conn, set);
	    	}
	    }
	    // This is reached only if no attempt returned, which yields "not enabled".
	    return false;
	}


	/**
	 * Determine which model (version) is enabled for execution.
	 * @param modelId - the model id (name) of the model
	 * @return - the model identifier of the model that is enabled
	 * @exception ProcessException - if error occured reading from the database
	 * @exception ISRuntimeException - if unable to connect to database
	 */
	public static ModelIdentifier whichModelEnabled(String modelId) throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
		ModelIdentifier modelIdentifier = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	    	try {
	    		conn = connectToProcessAudit();
	    		// prepare and execute the statement
	    		stmt = getStatementFromProcessAudit(conn, MDLE_PID2, "MDLE_PID2");
	    		stmt.setString(1, modelId);
	    		set = executeQuery(stmt, WM_PROCESS_DEFINITION);

	    		// get the version element
	    		if (set.next())
	    			modelIdentifier = new ModelIdentifier(set.getString(1).trim(), set.getString(2).trim());
	    	}
	    	catch (SQLException e) {
	    		if (!checkProcessAuditDBStatus(conn)) {
	    			removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
	    			throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    		}
	    		else {
	    			if (exc + 1 == MAX_DB_RETRIES)
	    				throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    			else
	    				wrapDBException(e);
	    			continue;
	    		}
	    	}
	    	finally {
	    		disposeProcessAuditConnection(conn, set);
	    	}
	    	// A missing row returns null.
	    	return modelIdentifier;
	    }
		return modelIdentifier;
	}

	/**
	 * Determine whether model is enabled for tracking.
	 * @param modelIdentifier the model identifier
	 * @return boolean true if enabled, otherwise false
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static boolean isModelTrackingEnabled(ModelIdentifier modelIdentifier)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	    	try {
	    		conn = connectToProcessAudit();
	    		stmt = getStatementFromProcessAudit(conn, MDLE_TRACK_PID, "MDLE_TRACK_PID");
	        	// populate the parameters of prepared statement
	        	stmt.setString(1, modelIdentifier.getModelId());
	        	stmt.setString(2, modelIdentifier.getModelVersion());
	        	// execute the select query
	        	set = executeQuery(stmt, WM_PROCESS_DEFINITION);
	        	// if there is no result then the model is disabled
	        	if(!set.next())
	        		return(false);
	        	else {
	        		boolean enabled = set.getInt(1) == 1;
	        		// Only the latest deployment's flag counts.
	        		return(enabled);
	        	}
	    	}
	    	catch (SQLException e) {
	    		if (!checkProcessAuditDBStatus(conn)) {
	    			removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
	    			throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    		}
	    		else {
	    			if (exc + 1 == MAX_DB_RETRIES) {
	    				throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    			} else {
	    				wrapDBException(e);
	    			}
	    		}
	    	}
	    	finally {
	    		disposeProcessAuditConnection(conn, set);
	    	}
	    }
	    	return false;
	}

	/**
	 * Determine whether model is enabled for instance logging.
	 * @param modelId the model id (name) of the model
	 * @return boolean true if enabled, otherwise false
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static boolean isModelInstanceLoggingEnabled(String modelId)
	throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
			try {
				conn = connectToProcessAudit();
				stmt = getStatementFromProcessAudit(conn, MDL_GET_LOGGING, "MDL_GET_LOGGING");
				// populate the parameters of prepared statement
				stmt.setString(1, modelId);
				// execute the select query
				set = executeQuery(stmt, WM_PROCESS_DEFINITION);
				// if there is no result then the model is disabled
				if (!set.next())
					return(false);
				else {
					// Only the first distinct value is read. If deployments disagree, the result
					// depends on the database's ordering.
					boolean enabled = set.getInt(1) == 1;
					return(enabled);
				}
			}
			catch (SQLException e) {
				if (!checkProcessAuditDBStatus(conn)) {
					removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
				}
				else {
					if (exc+1 == MAX_DB_RETRIES) {
						throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
					} else {
						wrapDBException(e);
					}
				}
			}
			finally {
				disposeProcessAuditConnection(conn, set);
			}
		}
			return false;
	}

    /**
     * Obtain the tool version for a model.
     * @param modelIdentifier the model identifier
     * @return the tool version for a model.
   	 * @exception ProcessException if error occurred performing operation
   	 * @exception ISRuntimeException if unable to connect to database
     */
    public static int getModelToolVersion(ModelIdentifier modelIdentifier)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
    	for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
    		try {
    	    	conn = connectToProcessAudit();
    	        stmt = getStatementFromProcessAudit(conn, MDL_TOOL_VERSION, "MDL_TOOL_VERSION");

    	        // populate the parameters of prepared statement
    	        stmt.setString(1, modelIdentifier.getModelId());
    	        stmt.setString(2, modelIdentifier.getModelVersion());
    	        // execute the select query
    	        set = executeQuery(stmt, WM_PROCESS_DEFINITION);
    	        // A model with no deployment row is reported as tool version 0.
    	        if (!set.next())
    	        	return(0);
    	        else
    	        	return(set.getInt(1));
    		}
        	catch (SQLException e) {
        		if (!checkProcessAuditDBStatus(conn)) {
        			removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
        			throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
        		}
        		else {
        			if (exc+1 == MAX_DB_RETRIES) {
            			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        			} else {
        				wrapDBException(e);
        			}
        		}
        	}
	        finally {
        		disposeProcessAuditConnection(conn, set);
	        }
    	}
    	// This value is returned only when no attempt returns.
    	return 3;
    }

	/**********************************************************************
	** TIME MANAGEMENT DATA ACCESS
	**********************************************************************/

	/**
	 * Determine whether a timer entry exists.
	 * @param processId the process instance identifier
	 * @param stepId the step identifier, may be null for a process-based timeout
	 * @param stepIter the step iteration, ignored for a process-based timeout
	 * @param timeoutType the type of timeout
	 * @return boolean true if entry exists, otherwise false
     * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static boolean hasTimerEntry(String processId, String stepId, Integer stepIter, int timeoutType)
	throws ProcessException, ISRuntimeException
	{
		// This fetches the whole entry, including decoding a step pipeline, just to test for
		// presence.
		if (getTimerEntry(processId, stepId, stepIter, timeoutType) != null)
			return(true);
		else
			return(false);
	}

	/**
	 * Obtain a representation of the specified timer entry.
	 * @param processId the process instance identifier
	 * @param stepId the step identifier, may be null for a process-based timeout
	 * @param stepIter the step iteration, ignored for a process-based timeout
	 * @param timeoutType the type of timeout
	 * @return representation of the timer entry
     * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static TimerEntry getTimerEntry(String processId, String stepId, Integer stepIter, int timeoutType)
	throws ProcessException, ISRuntimeException {
		TimerEntry entry = null;
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
	        	// With no pooled connection the call reports "no entry" instead of failing.
	        	if (conn == null)
	        		return(null);
		        // A non-null step id selects the step-specific row. stepIter is unboxed only on
		        // this path, so it may be null for process timeouts.
		        if (stepId != null) {
		        	stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET, "TIMERENTRY_GET");
		        	// Only the first matching row is needed.
		        	stmt.setMaxRows(1);
		            stmt.setString(1, processId);
		            stmt.setString(2, stepId);
		            stmt.setInt(3, stepIter.intValue());
		            stmt.setInt(4, timeoutType);
		        }
		        else {
		        	stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET_PROC, "TIMERENTRY_GET_PROC");
		        	stmt.setMaxRows(1);
		            stmt.setString(1, processId);
		        }
		        set = executeQuery(stmt, PRT_TIMER_ENTRY);
		        if (set.next()) {
		    		entry = new TimerEntry();
		    		entry.setProcessId(processId);
		    		entry.setStepId(stepId);
		            entry.setStepIter(stepIter);
		            // The step id and iteration are echoed from the arguments, not read from the
		            // row. Only the expiry and pipeline come from the database.
		            entry.setExpires(new Date(set.getTimestamp(1).getTime()));
		            entry.setTimeoutType(timeoutType);
        			// Only step timeouts carry a stored pipeline. For other types it is left
        			// unset.
        			if (timeoutType == Timeout.STEP_TIMEOUT_TYPE.intValue()) {
		            	byte[] bytes = set.getBytes(2);
		            	IData pipeline = null;
		            	// A null column leaves the pipeline null instead of being decoded.
		            	if (bytes != null)
		        			pipeline = IDataCodingUtil.binDecode(bytes);
		            	entry.setPipe(pipeline);
		        	}
		        }
		        return(entry);
	        }
	        catch (SQLException x) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(x, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(x);
	        	}
	        }
	        finally {
	    	    disposeProcessEngineConnection(conn, set);
	        }
	    }
	    return entry;
	}

	/**
	 * Obtain the timer entries that have already expired.
	 * @param conn the JDBC connection
	 * @param expires the time of expiry
	 * @return JDBC result set containing all expired timer entries sorted by expiration time
	 */
	public static ResultSet getExpiredTimerEntries(Connection conn, long expires) {
	    PreparedStatement stmt = null;
    	for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	    	try {
	        	stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET_ASC, "TIMERENTRY_GET_ASC");
	            stmt.setTimestamp(1, new Timestamp(expires));
	            // Only this server's timers are returned.
	            stmt.setString(2, SERVER_ID);
	            ResultSet set = executeQuery(stmt, PRT_TIMER_ENTRY);
	            return(set);
	    	}
	    	catch (SQLException e) { wrapDBException(e); }
    	}
    	return null;
	}

	/**
	 * Obtain the next time entry from the supplied set.
	 * @param set the result set from which to find the next time entry
	 * @return TimerEntry if next entry is available, otherwise null
	 */
	public static TimerEntry getNextEntry(ResultSet set) {
	    TimerEntry entry = null;
	    try {
	        // A null set is treated like an exhausted one.
	        if (set != null && set.next()) {
	    		entry = new TimerEntry();
	    		entry.setProcessId(set.getString(1).trim());
	    		entry.setStepId(set.getString(2));
	            entry.setStepIter(set.getInt(3));
	            entry.setExpires(new Date(set.getTimestamp(4).getTime()));
	            entry.setTimeoutType(set.getInt(5));
	        	// This compares against the shared Integer constant, so the int value is boxed for
	        	// the comparison.
	        	if (entry.getTimeoutType() == Timeout.STEP_TIMEOUT_TYPE) {
	            	byte[] bytes = set.getBytes(6);
	            	IData pipeline = null;
	            	if (bytes != null)
	        			pipeline = IDataCodingUtil.binDecode(bytes);
	            	entry.setPipe(pipeline);
	        	}
	            // This calls back into Storage to resolve the model for each row.
	            ModelIdentifier modelId = Storage.getModelId(entry.getProcessId());
	        	entry.setModelIdentifier(modelId);
	        }
	    }
	    catch (Exception e) {
	    	entry = null;
	    }
	    return(entry);
	}

	/**
	 * Obtain the time for the next timer entry to expire.
	 * @return next timer expiration time
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static Date getNextExpiry(long now) throws ProcessException, ISRuntimeException {
		Date expiry = null;
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;

		// limit to a single record
		int rowsToFetch = 1;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
	        	if (conn == null)
	        		return(null);
				stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET_EXPIRES, "TIMERENTRY_GET_EXPIRES");
				stmt.setMaxRows(rowsToFetch);
	            // Expiries equal to now count as the next one.
	            stmt.setTimestamp(1, new Timestamp(now));
	            stmt.setString(2, SERVER_ID);
	            set = executeQuery(stmt, PRT_TIMER_ENTRY);
	            if (set.next())
	            	expiry = new Date(set.getTimestamp(1).getTime());
	            // Returns null when this server has no pending timers.
	            return(expiry);
	        }
	        catch (SQLException e) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(e);
	        	}
	        }
	        finally {
	    	    disposeProcessEngineConnection(conn, set);
	        }
	    }
	    return null;
	}

	/**
	 * Obtain the timer entries that are stored.
	 * @param conn the JDBC connection
	 * @return JDBC result set containing all timer entries sorted by expiration time
	 */
	public static ResultSet getAllTimerEntries(Connection conn) {
	    PreparedStatement stmt = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	    	try {
	    		stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET_ALL, "TIMERENTRY_GET_ALL");
	    		ResultSet set = executeQuery(stmt, PRT_TIMER_ENTRY);
	    		return(set);
	    	}
	    	catch (SQLException e) { wrapDBException(e); }
	    }
	    return null;
	}


	/**
	 * Obtain the timer entries that are associated with running processes.
	 * @return TimerEntry for all timer entries
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static List getRunningTimerEntries() throws ProcessException, ISRuntimeException
	{
		TimerEntry entry = null;
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    List returnList = new ArrayList();
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
	        	// With no connection the list is returned empty.
	        	if (conn == null)
	        		return(returnList);
	        	stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET_RUNNING, "TIMERENTRY_GET_RUNNING");
	        	// These three status values select which process rows count as running for
	        	// TIMERENTRY_GET_RUNNING.
	        	stmt.setInt(1, 1);
	        	stmt.setInt(2, 2);
	        	stmt.setInt(3, 6);
	        	set = executeQuery(stmt, PRT_TIMER_ENTRY);
	        	while (set.next()) {
	        		entry = new TimerEntry();
	        		entry.setProcessId(set.getString(1).trim());
	        		String stepId = set.getString(2);
	        		// Process-level timers have a null step id, which must not be trimmed.
	        		stepId = stepId != null ? stepId.trim() : null;
	        		entry.setStepId(stepId);
	        		entry.setStepIter(set.getInt(3));
	        		entry.setExpires(new Date(set.getTimestamp(4).getTime()));
	        		String modelId = set.getString(5).trim();
	        		String modelversion = set.getString(6).trim();
	        		entry.setModelIdentifier(new ModelIdentifier(modelId, modelversion));
	        		returnList.add(entry);
	        	}
	        	return returnList;
	        }
	        catch (SQLException x) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(x, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(x);
	        	}
	        }
	        finally {
	    	    disposeProcessEngineConnection(conn, set);
	        }
	    }
	    return returnList;
	}

	/**
	 * Create a timer entry.
	 * @param entry timer entry
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static void setTimerEntry(TimerEntry entry) throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
	        	// A new row is always inserted; an existing entry is not updated first.
	        	stmt = getStatementFromProcessEngine(conn, TIMERENTRY_ADD, "TIMERENTRY_ADD");
	            stmt.setString(1, entry.getProcessId());
	            stmt.setString(2, entry.getStepId());
	            stmt.setInt(3, entry.getStepIter());
	            stmt.setTimestamp(4, new Timestamp(entry.getExpires().getTime()));
	            stmt.setInt(5, entry.getTimeoutType());
	            // The timer is owned by this server, so only this server's expiry queries will
	            // return it.
	            stmt.setString(6, SERVER_ID);
	            IData pipeline = entry.getPipe();
	            byte[] bytes = null;
	            // Without a pipeline the column is written as SQL null.
	            if (pipeline != null)
	            	bytes = IDataCodingUtil.binEncode(pipeline);
	            stmt.setBytes(7, bytes);
		        executeUpdate(conn, stmt, true, PRT_TIMER_ENTRY, 0);
	        }
	        catch (SQLException x) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(x, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(x);
	        		continue;
	        	}
	        }
	        finally {
	    	    disposeProcessEngineConnection(conn, null);
	        }
	        return;
	    }
	}

	/**
	 * Remove the specified timer entry.
	 * @param processId the process instance identifier
	 * @param stepId the step identifier, may be null for a process-based timeout
	 * @param stepIter the step iteration, ignored for a process-based timeout
	 * @param timeoutType the type of timeout
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static void removeTimerEntry(String processId, String stepId, Integer stepIter, int timeoutType)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
		        // The same null-step rule applies as in getTimerEntry. For a process timer, every
		        // null-step row of the instance is deleted.
		        if (stepId != null) {
		        	stmt = getStatementFromProcessEngine(conn, TIMERENTRY_DEL, "TIMERENTRY_DEL");
		            stmt.setString(1, processId);
		            stmt.setString(2, stepId);
		            stmt.setInt(3, stepIter.intValue());
		            stmt.setInt(4, timeoutType);
		        }
		        else {
		        	stmt = getStatementFromProcessEngine(conn, TIMERENTRY_DEL_PROC, "TIMERENTRY_DEL_PROC");
		            stmt.setString(1, processId);
		        }
		        executeUpdate(conn, stmt, true, PRT_TIMER_ENTRY, 3);
	        }
	        catch (SQLException x) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(x, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(x);
	        		continue;
	        	}
	        }
	        finally {
	    	    disposeProcessEngineConnection(conn, null);
	        }
	        return;
	    }
	}

	/**
	 * Remove the step timer entries associated with this server instance.
	 */
	public static void removeStepTimerEntries()
	{
		Connection conn = null;
	    PreparedStatement stmt = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	    	try {
	    		conn = connectToProcessEngine();
	        	stmt = getStatementFromProcessEngine(conn, TIMERENTRY_DEL_STEP, "TIMERENTRY_DEL_STEP");
	        	stmt.setString(1, SERVER_ID);
	        	executeUpdate(conn, stmt, true, PRT_TIMER_ENTRY, 3);
	        }
	        catch (SQLException x) {
	    		if (!checkProcessEngineDBStatus(conn)) {
	    			removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	    			throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    		}
	    		else {
		        	wrapDBException(x);
		        	continue;
	    		}
	        }
	        finally {
	    	    disposeProcessEngineConnection(conn, null);
	        }
	        return;
	    }
	}

	/**
	 * Assign this server's id to timers that have none.
	 */
	public static void updateServerIdForTimers()
	{
		Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	    	try {
	    		conn = connectToProcessEngine();
	    		// update PROCESS timers
	        	stmt = getStatementFromProcessEngine(conn, TIMERENTRY_UPD_SERVERID_PROC, "TIMERENTRY_UPD_SERVERID_PROC");
	        	stmt.setString(1, SERVER_ID);
	        	// This runs directly, outside executeUpdate, so no timing is recorded. Auto-commit
	        	// applies it at once.
	        	stmt.executeUpdate();
	        	// update JOIN timers
	        	stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET_NULL_SERVERID, "TIMERENTRY_GET_NULL_SERVERID");
	        	set = executeQuery(stmt, PRT_TIMER_ENTRY);
	        	// Cleared so the batch is executed only if the loop actually prepared one.
	        	stmt = null;
	            boolean hasBatch = false;
	        	while (set.next()) {
	        		String instanceId = set.getString(1).trim();
	        		// Rows with a null STEPID would fail at trim here, so this pass relies on
	        		// process rows having been claimed above.
	        		String stepId = set.getString(2).trim();
	        		ModelIdentifier modelId = null;
	        		// An unresolvable instance is skipped instead of aborting the whole pass.
	        		try { modelId = Storage.getModelId(instanceId); } catch (ProcessException e) {}
	        		if (modelId != null && stepId != null) {
	        			PRTFragmentDef frag = ModelIndexer.getFragmentForStep(modelId, stepId);
	        			if (frag != null) {
					    	// The cached statement for this handle and connection is the same
					    	// object on every pass, so addBatch keeps adding to one batch.
					    	stmt = getStatementFromProcessEngine(conn, TIMERENTRY_UPD_SERVERID_JOIN, "TIMERENTRY_UPD_SERVERID_JOIN");
							stmt.setString(1, SERVER_ID);
							stmt.setString(2, instanceId);
					        stmt.setString(3, stepId);
		            		stmt.addBatch();
		            		hasBatch = true;
	        			}
	        		}
	            }
            	if (stmt != null && hasBatch)
            		stmt.executeBatch();
	        }
	        catch (SQLException x) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
		        	wrapDBException(x);
		        	continue;
	        	}
	        }
	        finally {
	    	    disposeProcessEngineConnection(conn, set);
	        }
	        return;
	    }
	}

    /**
     * Modes are 10 and 11, each bound to its own query for one model id. Any other value returns
     * an empty list.
     */
    public static List getPIDsByMidForStat(String mid, int act) throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    List returnList = new ArrayList();
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
	        	switch (act) {
	        	case PRTConstants.SACT_SUSPENDALL:
	        		stmt = getStatementFromProcessEngine(conn, PID_GET_RUNNING_BYMID, "PID_GET_RUNNING_BYMID");
	        		stmt.setInt(1, 1);
	        		stmt.setInt(2, 6);
	        		stmt.setString(3, mid);
	        		set = executeQuery(stmt, PRT_PROCESS);
	        		break;
	        	case PRTConstants.SACT_RESUMEALL:
	        		stmt = getStatementFromProcessEngine(conn, PID_GET_SUSPENDED_BYMID, "PID_GET_SUSPENDED_BYMID");
	        		stmt.setInt(1, 2);
	        		stmt.setString(2, mid);
	        		stmt.setString(3, mid);
	        		stmt.setInt(4, 1);
	        		stmt.setInt(5, 6);
	        		set = executeQuery(stmt, PRT_PROCESS);
	        		break;
	        	}
	            // When act matched no case, set is still null and the loop is skipped.
	            while (set != null && set.next()) {
	            	returnList.add(set.getString(1).trim());
	            }
	            return returnList;
	        }
	        catch (SQLException x) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(x, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(x);
	        	}
	        }
	        finally {
	    	    disposeProcessEngineConnection(conn, set);
	        }
	    }
	    return returnList;
	}

    /**
     * The modes are the same as getPIDsByMidForStat, but across all models.
     */
    public static List getPIDsForStat(int act) throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    List returnList = new ArrayList();
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
	        	switch (act) {
	        	case PRTConstants.SACT_SUSPENDALL:
	        		stmt = getStatementFromProcessEngine(conn, PID_GET_RUNNING, "PID_GET_RUNNING");
	        		stmt.setInt(1, 1);
	        		stmt.setInt(2, 6);
	        		set = executeQuery(stmt, PRT_PROCESS);
	        		break;
	        	case PRTConstants.SACT_RESUMEALL:
	        		stmt = getStatementFromProcessEngine(conn, PID_GET_SUSPENDED, "PID_GET_SUSPENDED");
	        		stmt.setInt(1, 2);
	        		stmt.setInt(2, 1);
	        		stmt.setInt(3, 6);
	        		set = executeQuery(stmt, PRT_PROCESS);
	        		break;
	        	}
	            while (set != null && set.next()) {
	            	returnList.add(set.getString(1).trim());
	            }
	            return returnList;
	        }
	        catch (SQLException x) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(x, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(x);
	        	}
	        }
	        finally {
	    	    disposeProcessEngineConnection(conn, set);
	        }
	    }
	    return returnList;
	}



	/**********************************************************************
	** SUSPENSION LIST MANAGEMENT DATA ACCESS
	**********************************************************************/

	/**
	 * Obtain a list of all the suspended subprocess step identifiers for a parent process.
	 * @param pid the parent process instance identifier
	 * @return List of StepSuspension objects
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static List<StepSuspension> getSuspensionList(String pid) throws ProcessException, ISRuntimeException {
		ArrayList<StepSuspension> sids = new ArrayList<StepSuspension>();
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
	        	// The handle differs from the SQL's constant name. The statement cache is keyed by
	        	// handle, so it must stay unique across different SQL.
	        	stmt = getStatementFromProcessEngine(conn, SU_GET, "SU_GET_PID");
	            stmt.setString(1, pid);
	            set = executeQuery(stmt, "PRTStepSuspension");
	            while (set.next()) {
	            	// The subprocess instance id may be null; SU_DEL_NULL is the matching delete
	            	// for such rows.
	            	StepSuspension ss = new StepSuspension(set.getString(1), set.getString(2));
	            	sids.add(ss);
	            }
	        }
	        catch (SQLException e) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(e);
	        		continue;
	            }
	        }
	        finally {
	    	    disposeProcessEngineConnection(conn, set);
	        }
	        return(sids);
	    }
	    return sids;
	}

	/**
	 * Remove the current step identifier of the suspended subprocess from the parent stack.
	 * @param pid the parent process instance identifier
	 * @param spid the subprocess instance identifier, may be null
	 * @param sid the step identifier for the subprocess
	 */
	public static void removeSuspendedSid(String pid, String spid, String sid) throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
	        	// With no step id nothing is deleted, and the call still counts as success.
	        	if (sid != null) {
	        		// SQL "= null" never matches, so rows with no subprocess id need their own
	        		// statement.
	        		if (spid != null) {
			        	stmt = getStatementFromProcessEngine(conn, SU_DEL, "SU_DEL");
				        stmt.setString(1, pid);
				        stmt.setString(2, spid);
				        stmt.setString(3, sid);
	        		}
	        		else {
			        	stmt = getStatementFromProcessEngine(conn, SU_DEL_NULL, "SU_DEL_NULL");
				        stmt.setString(1, pid);
				        stmt.setString(2, sid);
	        		}
		        	executeUpdate(conn, stmt, true, "PRTStepSuspension", 3);
	        	}
	        }
	        catch (SQLException e) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(e);
	        		continue;
	        	}
	        }
	        finally {
	    	    disposeProcessEngineConnection(conn, null);
	        }
	        return;
	    }
	}

	/**
	 * Push the current step identifier that has suspended onto the parent stack.
	 * The current step identifier must have just completed, and its identifier is
	 * placed at the head of the parent stack so that it can be used to join with
	 * the appropriate subprocess when it completes.
	 * If we are running in a cluster, we lock within the DB to prevent race
	 * conditions.  If not, the synchronized collection serves as the lock.
	 * @param pid the parent process instance identifier.
	 * @param spid the subprocess instance identifier
	 * @param sid the step identifier for the subprocess
	 */
	public static void pushSuspensionList(String pid, String spid, String sid) throws ProcessException, ISRuntimeException {
    	Object lock = null;
    	// Simple Object locking when not in a cluster.
    	if (!Storage.isInCluster) {
            // Each caller puts a marker of its own for the pid. While another thread's marker is
            // there, wait until that thread removes it; it does so under the marker's lock, so
            // the check before the wait loses no wake-up.
            Object own = new Object();
			while ((lock = syncvars.putIfAbsent(pid, own)) != null) {
				synchronized (lock) {
					try {
						if (syncvars.get(pid) == lock)
							lock.wait();
					} catch (InterruptedException ie) {}
			    }
			}
			lock = own;
        }
    	else {
           	try {
           		// In a cluster the lock is held in the database, so other servers also block. Any
           		// failure to acquire it aborts the push.
           		lock = new StorageStepLock(pid, "suspend");
				((StorageStepLock)lock).acquire();
			}
			catch(Exception ex) {
				throw new ProcessException(ex, PRTExceptionConstants.NO_MSG);
			}
    	}
    	synchronized (lock) {
    		try {
    			Connection conn = null;
    			PreparedStatement stmt = null;
    			for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
    				try {
    					conn = connectToProcessEngine();
    					stmt = getStatementFromProcessEngine(conn, SU_ADD, "SU_ADD");
    					stmt.setString(1, pid);
    					stmt.setString(2, spid);
    					stmt.setString(3, sid);
    					stmt.setString(4, SERVER_ID);
    					// Each call adds a row. Duplicate pid/spid/sid rows are not checked for here.
    					executeUpdate(conn, stmt, true, "PRTStepSuspension", 0);
    				}
    				catch (SQLException e) {
    					if (!checkProcessEngineDBStatus(conn)) {
    						removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
    						throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
    					}
    					else {
    						if (exc + 1 == MAX_DB_RETRIES) {
    							throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
    						} else {
    							wrapDBException(e);
    						}
    						continue;
    					}
    				}
    				finally {
    					disposeProcessEngineConnection(conn, null);
    				}
    				break;
    			}
    		}
    		finally {
           		// Release the lock after we have entered or just do our notify and remove action
           		// if we are simply using our Object
           		if (!Storage.isInCluster) {
           			lock.notifyAll();
           			syncvars.remove(pid);
           		}
           		else {
    	       		// The lock is released through StorageLock, the type that release() is called on.
    	       		try {
    	           		((StorageLock)lock).release();
    	        	}
    	       		catch(ISRuntimeException ex) {
    	       			throw new ProcessException(ex, PRTExceptionConstants.NO_MSG);
    	       		}
           		}
    		}
    	}
	}

	public static void enqueueStepEvent(String pid, String sid, Event evt) throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		// Stays -1 when there is no matching row, so the first insert lands at 0.
		int maxPos = -1;
		EventIdentifier eventId = EventIdentifier.createEventIdentifier(evt);
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
            	conn = connectToProcessEngine();
            	// Get the max position in the queue for a given step
            	stmt = getStatementFromProcessEngine(conn, SQ_GET_MAX_POS, "SQ_GET_MAX_POS");
                stmt.setString(1, pid);
                stmt.setString(2, sid);
                stmt.setString(3, eventId.getEventType());
				stmt.setInt(4, eventId.getSubprocessIndex());
				stmt.setInt(5, eventId.getSubprocessStepIter());
				stmt.setString(6, eventId.getSubprocessModelId());
                set = executeQuery(stmt, PRT_STEP_QUEUE);
                if (set.next()) {
                	maxPos = set.getInt(1);
                	// max() over no rows returns SQL null, which getInt reads as 0. wasNull tells
                	// an empty queue apart from one whose last position is 0.
                	if (set.wasNull())
                		maxPos = -1;
                }

                byte[] evtBytes = IDataCodingUtil.wrappedBinEncode(evt);

    			// Add item to queue
    			stmt = getStatementFromProcessEngine(conn, SQ_INS, "SQ_INS");
    			stmt.setString(1, pid);
    			stmt.setString(2, sid);
    			// For example, with existing positions 0 and 1 the new event goes to 2.
    			stmt.setInt(3, maxPos+1);
    			stmt.setString(4, eventId.getEventType());
    			stmt.setInt(5, eventId.getSubprocessIndex());
    			stmt.setInt(6, eventId.getSubprocessStepIter());
    			stmt.setString(7, eventId.getSubprocessModelId());
    			stmt.setBytes(8, evtBytes);
    			// Metadata stays null except for dynamic subprocess and call-activity events,
    			// whose metadata is stored as XML for getStepEventTypes.
    			stmt.setNull(9, Types.VARCHAR);
    			if (evt instanceof DynamicSubprocessTransitionEvent ||
    					evt instanceof DynamicCallActivityTransitionEvent) {
    				String evtMetaData = IDataCodingUtil.wrappedXmlEncode(evt.getMetaData());
    				stmt.setString(9, evtMetaData);
    			}
    			executeUpdate(conn, stmt, true, PRT_STEP_QUEUE, 0);
            }
            catch(SQLException e) {
            	if (!checkProcessEngineDBStatus(conn)) {
            		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
            		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
            	}
            	else {
            		if (exc+1 == MAX_DB_RETRIES)
            			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
            		else
            			wrapDBException(e);
            		continue;
            	}
            }
            finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
	}

	public static void dequeueStepEvents(String pid, String sid) throws ProcessException, ISRuntimeException {
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
            	conn = connectToProcessEngine();
                // Auto-commit is turned off so the delete and the shift commit together.
                // getConnectionFromPool turns it back on the next time the connection is borrowed.
                conn.setAutoCommit(false);
		            // Delete all front of queue items for a given step. These items
		            // have now completed their processing
        			stmt = getStatementFromProcessEngine(conn, SQ_DEL_ALL, "SQ_DEL_ALL");
        			stmt.setString(1, pid);
        			stmt.setString(2, sid);
        			executeUpdate(conn, stmt, false, PRT_STEP_QUEUE, 3);
        			// Moves all items for a given step one item closer to the end of the queue
        			stmt = getStatementFromProcessEngine(conn, SQ_UPD_POS, "SQ_UPD_POS");
        			stmt.setString(1, pid);
        			stmt.setString(2, sid);
        			// For example, waiting events at positions 1 and 2 become 0 and 1.
        			executeUpdate(conn, stmt, false, PRT_STEP_QUEUE, 1);
		            conn.commit();
            }
            catch(SQLException e) {
            	if (!checkProcessEngineDBStatus(conn)) {
            		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
            		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
            	}
            	else {
            		if (exc+1 == MAX_DB_RETRIES)
            			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
            		else
            			wrapDBException(e);
            		continue;
            	}
            }
            finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
    }

    /**
     * Same as the two-argument form, but limited to rows of one subprocess step iteration.
     */
    public static void dequeueStepEvents(String pid, String sid, int stepIter) throws ProcessException, ISRuntimeException {
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
            	conn = connectToProcessEngine();
                conn.setAutoCommit(false);
		            // Delete all front of queue items for a given step iteration.
    			stmt = getStatementFromProcessEngine(conn, SQ_DEL_STEP_ITER, "SQ_DEL_STEP_ITER");
    			stmt.setString(1, pid);
    			stmt.setString(2, sid);
    			stmt.setInt(3, stepIter);
    			executeUpdate(conn, stmt, false, PRT_STEP_QUEUE, 3);
    			// Moves all items for a given step iteration one item closer to the end of the queue
    			stmt = getStatementFromProcessEngine(conn, SQ_UPD_POS_STEP_ITER, "SQ_UPD_POS_STEP_ITER");
    			stmt.setString(1, pid);
    			stmt.setString(2, sid);
    			stmt.setInt(3, stepIter);
    			executeUpdate(conn, stmt, false, PRT_STEP_QUEUE, 1);
	            conn.commit();
            }
            catch(SQLException e) {
            	if (!checkProcessEngineDBStatus(conn)) {
            		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
            		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
            	}
            	else {
            		if (exc+1 == MAX_DB_RETRIES)
            			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
            		else
            			wrapDBException(e);
            		continue;
            	}
            }
            finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
    }

	public static void dequeueStepEvents(String pid, String sid, Set eventSet) throws ProcessException, ISRuntimeException {
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
            	boolean updatePosition = true;
            	conn = connectToProcessEngine();
                conn.setAutoCommit(false);
            	if (eventSet == null) {
            		// Delete all front of queue items for a given step. These items
		            // have now completed their processing
        			stmt = getStatementFromProcessEngine(conn, SQ_DEL_ALL, "SQ_DEL_ALL");
        			stmt.setString(1, pid);
        			stmt.setString(2, sid);
        			executeUpdate(conn, stmt, false, PRT_STEP_QUEUE, 3);
            	}
            	else {
	            	// Delete specific front of queue items for a given step. These items
		            // have now completed their processing
        			stmt = getStatementFromProcessEngine(conn, SQ_DEL, "SQ_DEL");
        			stmt.setString(1, pid);
        			stmt.setString(2, sid);
            		// One delete is run per identifier. The model-id matching rule of SQ_DEL
            		// applies.
            		Iterator iter = eventSet.iterator();
            		while (iter.hasNext()) {
            			EventIdentifier eventId = (EventIdentifier)iter.next();
            			stmt.setString(3, eventId.getEventType());
            			stmt.setInt(4, eventId.getSubprocessIndex());
            			stmt.setInt(5, eventId.getSubprocessStepIter());
            			stmt.setString(6, eventId.getSubprocessModelId());
            			executeUpdate(conn, stmt, false, PRT_STEP_QUEUE, 3);
            		}
                	// Check the number of remaining front of queue events
        			stmt = getStatementFromProcessEngine(conn, SQ_COUNT, "SQ_COUNT");
            		stmt.setString(1, pid);
            		stmt.setString(2, sid);
                    set = executeQuery(stmt, PRT_STEP_QUEUE);
                    if (set.next()) {
                    	int eventCount = set.getInt(1);
                    	// Front events not in the set are still being processed, so waiting events
                    	// must not be promoted yet.
                    	if (eventCount > 0) {
                    		// If there are more than zero, do not decrement the queue position counter
                    		updatePosition = false;
                    	}
                    }
            	}
            	if (updatePosition) {
	            	// Moves all items for a given step one item closer to the end of the queue
        			stmt = getStatementFromProcessEngine(conn, SQ_UPD_POS, "SQ_UPD_POS");
        			stmt.setString(1, pid);
        			stmt.setString(2, sid);
        			executeUpdate(conn, stmt, false, PRT_STEP_QUEUE, 1);
            	}
	            conn.commit();
            }
            catch(SQLException e) {
            	if (!checkProcessEngineDBStatus(conn)) {
            		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
            		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
            	}
            	else {
            		if (exc+1 == MAX_DB_RETRIES)
            			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
            		else
            			wrapDBException(e);
            		continue;
            	}
            }
            finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
    }

	public static void dequeueAllStepEvents(String pid, String sid) throws ProcessException, ISRuntimeException {
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
            	// Get counter for queue track update
            	conn = connectToProcessEngine();
            	stmt = getStatementFromProcessEngine(conn, SQ_DEL_QUEUE_COUNT, "SQ_DEL_QUEUE_COUNT");
                stmt.setString(1, pid);
                stmt.setString(2, sid);
                set = executeQuery(stmt, PRT_STEP_QUEUE);
                // Stays -1 when the count cannot be read, and the counter is then left alone.
                int liveCount = -1;
                if (set.next()) {
                	liveCount = set.getInt(1);
                }
                conn.setAutoCommit(false);
                // Update track counter
                if (liveCount > 0) {
                    // Passing this connection makes updateTrack join the open transaction instead
                    // of committing on its own.
                    updateTrack(conn, pid, -liveCount, false);
                }
                stmt = getStatementFromProcessEngine(conn, SQ_DEL_QUEUE, "SQ_DEL_QUEUE");
                stmt.setString(1, pid);
                stmt.setString(2, sid);
                // Delete all Queue entries for this PID AND STEP
                executeUpdate(conn, stmt, false, PRT_STEP_QUEUE, 3);
                conn.commit();
            }
            catch(SQLException e) {
            	// The track decrement goes with the failed delete; else the next borrow would
            	// commit it and the retry would decrement again.
            	try { conn.rollback(); } catch (SQLException se) { ; }
            	if (!checkProcessEngineDBStatus(conn)) {
            		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
            		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
            	}
            	else {
            		if (exc+1 == MAX_DB_RETRIES)
            			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
            		else
            			wrapDBException(e);
            		continue;
                }
            }
            finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
	}

	/**
	 * Maps each front-of-queue event identity to its metadata. The metadata is null for
	 * non-dynamic events.
	 */
	public static Map getStepEventTypes(String pid, String sid) throws ProcessException, ISRuntimeException {
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	ResultSet set = null;
    	Map returnMap = new HashMap();
    	for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
    		try {
    			conn = connectToProcessEngine();
    			stmt = getStatementFromProcessEngine(conn, SQ_GET_EVT_TYPES, "SQ_GET_EVT_TYPES");
    			stmt.setString(1, pid);
    			stmt.setString(2, sid);
    			set = executeQuery(stmt, PRT_STEP_QUEUE);
			    while (set.next()) {
	    			String eventType = set.getString(1);
	    			int subprocessIndex = set.getInt(2);
	    			// A SQL null index or iteration becomes -1 in the identifier.
	    			if (set.wasNull())
	    				subprocessIndex = -1;
	    			int subprocessStepIter = set.getInt(3);
	    			if (set.wasNull())
	    				subprocessStepIter = -1;
	    			String subprocessModelId = set.getString(4);
					String eventMetaDataStr = set.getString(5);
					EventMetaData eventMetaData = null;
					if (eventMetaDataStr != null)
						eventMetaData =
							(EventMetaData)IDataCodingUtil.wrappedXmlDecode(eventMetaDataStr);
			    	EventIdentifier eventId =
			    		new EventIdentifier(eventType, subprocessIndex, subprocessStepIter,
			    				subprocessModelId);
			    	// Rows with the same four identity fields collapse to one map entry.
			    	returnMap.put(eventId, eventMetaData);
			    }
			    return(returnMap);
    		}
            catch(SQLException e) {
            	if (!checkProcessEngineDBStatus(conn)) {
            		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
            		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
            	}
            	else {
	    			if (exc+1 == MAX_DB_RETRIES)
	    				throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    			else
	    				wrapDBException(e);
    			}
            }
            finally {
                disposeProcessEngineConnection(conn, set);
            }
	    }
        return returnMap;
	}

	/**
	 * Same as above, limited to one subprocess step iteration.
	 */
	public static Map getStepEventTypes(String pid, String sid, int stepIter) throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    Map returnMap = new HashMap();
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	    	try {
	    		conn = connectToProcessEngine();
    			stmt = getStatementFromProcessEngine(conn,
    					SQ_GET_EVT_TYPES_STEP_ITER,
    					"SQ_GET_EVT_TYPES_STEP_ITER");
    			stmt.setString(1, pid);
    			stmt.setString(2, sid);
    			stmt.setInt(3, stepIter);
    			set = executeQuery(stmt, PRT_STEP_QUEUE);
			    while (set.next()) {
	    			String eventType = set.getString(1);
	    			int subprocessIndex = set.getInt(2);
	    			if (set.wasNull())
	    				subprocessIndex = -1;
	    			int subprocessStepIter = set.getInt(3);
	    			if (set.wasNull())
	    				subprocessStepIter = -1;
	    			String subprocessModelId = set.getString(4);
					String eventMetaDataStr = set.getString(5);
					EventMetaData eventMetaData = null;
					if (eventMetaDataStr != null)
						eventMetaData =
							(EventMetaData)IDataCodingUtil.wrappedXmlDecode(eventMetaDataStr);
			    	EventIdentifier eventId =
			    		new EventIdentifier(eventType, subprocessIndex, subprocessStepIter,
			    				subprocessModelId);
			    	returnMap.put(eventId, eventMetaData);
			    }
			    return(returnMap);
    		}
            catch(SQLException e) {
            	if (!checkProcessEngineDBStatus(conn)) {
            		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
            		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
            	}
            	else {
	    			if (exc+1 == MAX_DB_RETRIES)
	    				throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    			else
	    				wrapDBException(e);
    			}
            }
            finally {
                disposeProcessEngineConnection(conn, set);
            }
	    }
        return returnMap;
	}

	/**
	 * With a null eventSet, every front event of the step is returned. Otherwise at most one event
	 * per identifier is returned, in the set's iteration order.
	 */
	public static List<Event> getStepEventData(String pid, String sid, Set eventSet) throws ProcessException, ISRuntimeException {
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	ResultSet set = null;
    	List<Event> returnList = new ArrayList<Event>();
    	for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
    		try {
    			conn = connectToProcessEngine();
    			if (eventSet == null) {
    				stmt = getStatementFromProcessEngine(conn, SQ_GET_ALL_EVT_DATA,
    						"SQ_GET_ALL_EVT_DATA");
    				stmt.setString(1, pid);
    				stmt.setString(2, sid);
    				set = executeQuery(stmt, PRT_STEP_QUEUE);
    				while (set.next()) {
    					byte[] bytes = set.getBytes(1);
    					// Rows with null data are skipped, so the list can be shorter than the
    					// number of rows.
    					if (bytes != null) {
    						Event evt = (Event)IDataCodingUtil.wrappedBinDecode(bytes);
    						returnList.add(evt);
    					}
    				}
    			}
    			else {
    				stmt = getStatementFromProcessEngine(conn, SQ_GET_EVT_DATA,
    						"SQ_GET_EVT_DATA");
        			stmt.setString(1, pid);
        			stmt.setString(2, sid);
    				Iterator iter = eventSet.iterator();
    				while (iter.hasNext()) {
    					EventIdentifier eventId = (EventIdentifier)iter.next();
		    			stmt.setString(3, eventId.getEventType());
		    			stmt.setInt(4, eventId.getSubprocessIndex());
		    			stmt.setInt(5, eventId.getSubprocessStepIter());
		    			stmt.setString(6, eventId.getSubprocessModelId());
		                // Each re-execution replaces set, and only the last one is closed in
		                // finally.
		                set = executeQuery(stmt,PRT_STEP_QUEUE);
					    if (set.next()) {
					    	byte[] bytes = set.getBytes(1);
					    	if (bytes != null) {
					    		Event evt = (Event)IDataCodingUtil.wrappedBinDecode(bytes);
					    		returnList.add(evt);
					    	}
					    }
    				}
    			}
    			return(returnList);
    		}
            catch(SQLException e) {
            	if (!checkProcessEngineDBStatus(conn)) {
            		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
            		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
            	}
            	else {
	    			if (exc+1 == MAX_DB_RETRIES)
	    				throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    			else
	    				wrapDBException(e);
    			}
            }
            finally {
                disposeProcessEngineConnection(conn, set);
            }
	    }
	    return returnList;
	}

	public static List<Event> getStepEventData(String pid, String sid, int stepIter)
		throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    List<Event> returnList = new ArrayList<Event>();
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	    	try {
	    		conn = connectToProcessEngine();
	    		stmt = getStatementFromProcessEngine(conn, SQ_GET_EVT_DATA_STEP_ITER,
	    				"SQ_GET_EVT_DATA_STEP_ITER");
    			stmt.setString(1, pid);
    			stmt.setString(2, sid);
    			stmt.setInt(3, stepIter);
    			set = executeQuery(stmt, PRT_STEP_QUEUE);
			    while (set.next()) {
			    	byte[] bytes = set.getBytes(1);
			    	if (bytes != null) {
			    		Event evt = (Event)IDataCodingUtil.wrappedBinDecode(bytes);
			    		returnList.add(evt);
			    	}
			    }
			    return(returnList);
    		}
            catch(SQLException e) {
            	if (!checkProcessEngineDBStatus(conn)) {
            		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
            		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
            	}
            	else {
	    			if (exc+1 == MAX_DB_RETRIES)
	    				throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    			else
	    				wrapDBException(e);
    			}
            }
            finally {
                disposeProcessEngineConnection(conn, set);
            }
	    }
	    return returnList;
    }

	/**********************************************************************
	** PROCESS DATA ACCESS
	**********************************************************************/

	/**
	 * Obtain the current status (execution state) of a process instance.
	 * @param pid the process instance identifier
	 * @param getLock true to acquire an exclusive lock on the status from
	 * the database
	 * @return current status of the process instance
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static ProcessStatus getStatus(String pid, boolean getLock)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    // Returned if no attempt succeeds. Status 0 with no lock.
	    ProcessStatus stat = new ProcessStatus(pid, 0);
	    StorageProcLock lock = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
		        if (getLock) {
		           	lock = new StorageProcLock(pid, null);
		    		lock.acquire(conn);
		        }
		        stmt = getStatementFromProcessEngine(conn, PS_GETSTAT, "PS_GETSTAT");
			    stmt.setString(1, pid);
			    set = executeQuery(stmt, PRT_PROCESS);
			    // An instance without a row reads as status 0.
			    int status = set.next() ? set.getInt(1) : 0;
			    stat = new ProcessStatus(pid, status);
			    stat.setLock(lock);
	        }
	        catch (SQLException e) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(e);
	        		continue;
	        	}
	        }
	        finally {
	    	    disposeProcessEngineConnection(conn, set);
	        }
	        return(stat);
	    }
	    return stat;
	}

    /**
     * Release exclusive status and clear our local data.
	 * @param stat the current status of the process
	 * @param modelVersion is an optional arg - can also be null if this is simply an update
	 * when the lock is to be kept up, but something in the status has changed
	 * @param save true to write status to the database
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
     */
    public static void releaseStatus(ProcessStatus stat, String modelVersion, boolean save)
	throws ProcessException, ISRuntimeException {
    	// Does nothing unless this status carries a lock from getStatus. With save false, the lock
    	// is released without writing.
    	StorageLock lock = (StorageLock)stat.getLock();
    	if (lock != null) {
    		if (save)
    			setStatus(stat, modelVersion);
    		try {
    			// Errors while releasing are ignored, and the lock is cleared from the status
    			// either way.
    			lock.release();
    		} catch(ISRuntimeException ex) {
    			//eat the exception
    		}
    		stat.setLock(null);
    	}
    }

    /**
     * Save the current process status for the specified process instance id.
     * @param stat the current status of the process
     * @param modelVersion the model version to store, or null to leave it unchanged
     */
    private static void setStatus(ProcessStatus stat, String modelVersion)
    	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
    	for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
	        	if (modelVersion == null) {
		        	stmt = getStatementFromProcessEngine(conn, PS_SETSTAT, "PS_SETSTAT");
		            stmt.setInt(1, stat.getStatus());
		            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		            stmt.setString(3, stat.getPid());
	        	}
	        	else {
	        		stmt = getStatementFromProcessEngine(conn, PS_SETSTAT_AND_VERSION, "PS_SETSTAT_AND_VERSION");
	        		stmt.setInt(1, stat.getStatus());
	        		stmt.setString(2, modelVersion);
		            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		            stmt.setString(4, stat.getPid());
	        	}
	        	executeUpdate(conn, stmt, true, PRT_PROCESS, 1);
	        }
	        catch (SQLException e) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(e);
	        		continue;
	        	}
	        }
	        finally {
	            disposeProcessEngineConnection(conn, null);
	        }
	        return;
	    }
    }

	/**
	 * Create a new process instance.
     * @param pid the process instance identifier
     * @param modelIdentifier the process model identifier
     * @param stack the parent process stack
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
     */
	public static void createProcessInstance(String pid, ModelIdentifier modelIdentifier, ProcessData stack)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
	        	// An empty pool consumes an attempt; after the last one the call fails below.
	        	if (conn == null)
	        		continue;
	        	conn.setAutoCommit(false);

	        	// create the process instance
	        	insertProcessContext(conn, pid, modelIdentifier, stack, false);
		        // create the initial iteration for the newly created process instance
		        insertNewIter(conn, AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), false);
		        // set the track counter to 1, which is the process we just created
		        insertTrackCount(conn, pid, 1, false);
		        conn.commit();
	        }
	        catch (SQLException e) {
	        	// No part of the instance is kept, so the retry does not meet its own process row.
	        	try { conn.rollback(); } catch (SQLException se) { ; }
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 >= MAX_DB_RETRIES) {
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		} else {
	        			wrapDBException(e);
	        		}
	        		continue;
	        	}
	        }
	        finally {
			    disposeProcessEngineConnection(conn, null);
	        }
	        return;
	    }
	    throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	}

	/**
	 * Create a new process context in the specified connection.
	 * This is to enable persistence of process data within a transaction.
     * @param conn the database connection to use to persist the process
     * @param pid the process instance identifier
     * @param modelIdentifier the process model identifier
     * @param stack the parent process stack
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
     */
	public static void createProcessContext(Connection conn, String pid, ModelIdentifier modelIdentifier, ProcessData stack)
	throws ProcessException, ISRuntimeException {
        int exc = 0;
        boolean commit = true;
        if (conn != null)
        	commit = false;
        boolean looping = false;
        while (exc < MAX_DB_RETRIES) {
        	looping = false;
	        try {
	        	if (conn == null)
	        		conn = connectToProcessEngine();
	        	insertProcessContext(conn, pid, modelIdentifier, stack, commit);
	        	break;
	        }
	        catch (SQLException e) {
	    		if (!checkProcessEngineDBStatus(conn)) {
	    			removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	    			throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    		}
	    		else {
	    			if (exc+1 == MAX_DB_RETRIES)
	    				throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    			else {
	    				wrapDBException(e);
	    				exc++;
	    				looping = true;
	    			}
	    		}
	        }
	        finally {
		        // The borrowed connection is kept across a retry and released only when the loop
		        // ends.
		        if (commit && !looping)
		        	disposeProcessEngineConnection(conn, null);
	        }
	    }
	}

	/**
	 * Create a new process instance and context.
	 * @param conn	a database connection
     * @param pid the process instance identifier
     * @param modelIdentifier the process model identifier
     * @param stack the parent process stack
     * @param commit true if we should commit as we do our db stuff.
	 * @throws SQLException
     */
	private static void insertProcessContext(Connection conn, String pid, ModelIdentifier modelIdentifier, ProcessData stack,
	boolean commit) throws SQLException
	{
    	PreparedStatement stmt = getStatementFromProcessEngine(conn, PS_ADD, "PS_ADD");
        stmt.setString(1, pid);
        // Every new instance starts with status 1.
        stmt.setInt(2, 1);
        stmt.setString(3, modelIdentifier.getModelId());
        stmt.setString(4, modelIdentifier.getModelVersion());
        // A root process has no parent data, so all parent-related columns are SQL null.
        if (stack == null) {
	        stmt.setNull(5, Types.CHAR);
	        stmt.setNull(6, Types.VARCHAR);
	        stmt.setNull(7, Types.VARCHAR);
	        stmt.setNull(8, Types.CHAR);
	        stmt.setNull(9, Types.INTEGER);
	        stmt.setNull(10, Types.VARCHAR);
	        stmt.setNull(14, Types.INTEGER);
	        stmt.setNull(15, Types.VARCHAR);
	        stmt.setNull(16, Types.VARCHAR);
	        stmt.setNull(17, Types.INTEGER);
	        stmt.setNull(18, Types.INTEGER);
	        stmt.setNull(19, Types.VARCHAR);
	        stmt.setNull(20, Types.VARCHAR);
	        stmt.setNull(21, Types.VARCHAR);
	        stmt.setNull(22, Types.INTEGER);
        }
        else {
	        ModelIdentifier parentModelIdentifier = stack.getParentModelId();
	        String parentModelId = null;
	        String parentModelVersion = null;
	        if (parentModelIdentifier != null) {
	        	parentModelId = parentModelIdentifier.getModelId();
	        	parentModelVersion = parentModelIdentifier.getModelVersion();
	        }
	        // Array values are stored space-separated, for example {"a","b"} becomes "a b".
	        // Elements therefore must not contain spaces.
	        stmt.setString(5, StringUtils.stringArrayToString(stack.getParentInstanceStack(), ' '));
	        stmt.setString(6, parentModelId);
	        stmt.setString(7, parentModelVersion);
	        stmt.setString(8, StringUtils.stringArrayToString(stack.getParentStepStack(), ' '));
	        stmt.setInt(9, stack.getParentStepType());
	        stmt.setString(10, StringUtils.stringArrayToString(stack.getRequiredDocs(), ' '));
	        stmt.setInt(14, stack.getSubprocessIndex());
	        stmt.setString(15, StringUtils.integerArrayToString(stack.getSubprocessStepIterStack(), ' '));
	        stmt.setString(16, StringUtils.integerArrayToString(stack.getSubprocessLoopIterStack(), ' '));
	        int needsReply = stack.isNeedsReply() ? 1 : 0;
	        stmt.setInt(17, needsReply);
	        stmt.setInt(18, stack.getRetryCount());
            stmt.setString(19, stack.getRootInstance());
            stmt.setString(20, stack.getParentInstance());
            stmt.setString(21, stack.getParentStep());
            int isDebug = stack.isDebug() ? 1 : 0;
            stmt.setInt(22, isDebug);
        }
        // Columns 11 to 13 are set on both paths.
        stmt.setString(11, SERVER_ID);
        long now = System.currentTimeMillis();
        stmt.setTimestamp(12, new Timestamp(now));
        // without a stack the instance is created now
        stmt.setTimestamp(13, new Timestamp(stack != null ? stack.getCreateTime().getTime() : now));
        executeUpdate(conn, stmt, commit, PRT_PROCESS, 0);
	}

	/**
	 * Obtain the model identifier for a specified process instance.
	 * @param pid the process instance identifier
	 * @return the model identifier
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static ModelIdentifier getModelId(String pid) throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    ModelIdentifier modelIdentifier = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
		        stmt = getStatementFromProcessEngine(conn, PS_GETMID, "PS_GETMID");
		        stmt.setString(1, pid);
		        set = executeQuery(stmt, PRT_PROCESS);
		        if (set.next()) {
		            modelIdentifier = new ModelIdentifier(
						    set.getString(1).trim(), set.getString(2).trim());
		            // Each successful lookup is also recorded in the in-memory pid-to-model map.
		            StorageMemory.addMidByPid(pid, modelIdentifier);
		        }
	        }
	        catch (SQLException e) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(e);
	        		continue;
	        	}
	        }
	        finally {
	            disposeProcessEngineConnection(conn, set);
	        }
	        return modelIdentifier;
	    }
	    return modelIdentifier;
	}

	/**
	 * Obtain the model identifier for a specified process instance.
	 * @param pid the process instance identifier
	 * @param conn an existing database connection
	 * @return the model identifier
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static ModelIdentifier getModelId(String pid, Connection conn)
		throws ProcessException, ISRuntimeException
	{
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    ModelIdentifier modelIdentifier = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	stmt = getStatementFromProcessEngine(conn, PS_GETMID, "PS_GETMID");
		        stmt.setString(1, pid);
		        set = executeQuery(stmt, PRT_PROCESS);
		        if (set.next()) {
		            modelIdentifier = new ModelIdentifier(set.getString(1).trim(),
		        	set.getString(2).trim());
		            StorageMemory.addMidByPid(pid, modelIdentifier);
		        }
	        }
	        catch (SQLException e) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(e);
	        		continue;
	        	}
	        }
	        finally {
		        try { if (set != null) set.close(); } catch (SQLException e) {}
	        }
	        return modelIdentifier;
	    }
	    return modelIdentifier;
	}

	/**
	 * Obtain the parent process stack for the specified process instance.
	 * @param pid the process instance identifier
	 * @return the parent process stack data
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static ProcessData getProcessStack(String pid) throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    ProcessData stack = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
		        stmt = getStatementFromProcessEngine(conn, PS_GETSTACK, "PS_GETSTACK");
		        stmt.setString(1, pid);
		        set = executeQuery(stmt, PRT_PROCESS);
	        	if (set.next()) {
		            String parentInstanceIdStack = set.getString(1);
		            String parentModelId = set.getString(2);
		            String parentModelVersion = set.getString(3);
		            String parentStepIdStack = set.getString(4);
		            int parentStepType = set.getInt(5);
		            String requiredDocs = set.getString(6);
		            // A null CREATETIME would fail here. Rows written by insertProcessContext
		            // always set it.
		            Date createTime = new Date(set.getTimestamp(7).getTime());
		            int subprocessIndex = set.getInt(8);
		            String subprocessStepIterStack = set.getString(9);
		            String subprocessLoopIterStack = set.getString(10);
		            int needsReply = set.getInt(11);
		            int retryCount = set.getInt(12);
		            String rootInstanceId = StringUtils.trim(set.getString(13));
		            int isDebug = set.getInt(14);
		            // The stored space-separated strings are split back into arrays, the reverse
		            // of insertProcessContext.
		            stack = new ProcessData(rootInstanceId,
		            		StringUtils.stringArrayFromString(parentInstanceIdStack, ' '),
		            		new ModelIdentifier(parentModelId, parentModelVersion),
		            		StringUtils.stringArrayFromString(parentStepIdStack, ' '),
		            		parentStepType,
		            		StringUtils.stringArrayFromString(requiredDocs, ' '),
		            		subprocessIndex, needsReply == 1,
		            		StringUtils.integerArrayFromString(subprocessStepIterStack, ' '),
		            		StringUtils.integerArrayFromString(subprocessLoopIterStack, ' '),
		            		retryCount, createTime, isDebug == 1);
		        }
	        }
	        catch (SQLException e) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(e);
	        		continue;
	        	}
	        }
	        finally {
	            disposeProcessEngineConnection(conn, set);
	        }
	        return(stack);
	    }
	    return stack;
	}

    /**
     * Save the parent process stack for the specified process instance id.
     * @param pid the process instance identifier
     * @param stack the current parent process stack
     */
    public static void setProcessStack(String pid, ProcessData stack) throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
    	for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	    	try {
	        	conn = connectToProcessEngine();
		        stmt = getStatementFromProcessEngine(conn, PS_SETSTACK, "PS_SETSTACK");
		        // populate the prepared statement
		        if (stack == null) {
			        stmt.setNull(1, Types.CHAR);
			        stmt.setNull(2, Types.VARCHAR);
			        stmt.setNull(3, Types.VARCHAR);
			        stmt.setNull(4, Types.CHAR);
			        stmt.setNull(5, Types.INTEGER);
			        stmt.setNull(6, Types.VARCHAR);
			        stmt.setNull(7, Types.INTEGER);
			        stmt.setNull(8, Types.VARCHAR);
			        stmt.setNull(9, Types.VARCHAR);
			        stmt.setNull(10, Types.INTEGER);
			        stmt.setNull(11, Types.VARCHAR);
			        stmt.setNull(12, Types.VARCHAR);
			        stmt.setNull(13, Types.VARCHAR);
		        }
		        else {
			        ModelIdentifier parentModelIdentifier = stack.getParentModelId();
			        String parentModelId = null;
			        String parentModelVersion = null;
			        if (parentModelIdentifier != null) {
			        	parentModelId = parentModelIdentifier.getModelId();
			        	parentModelVersion = parentModelIdentifier.getModelVersion();
			        }
			        int needsReply = stack.isNeedsReply() ? 1 : 0;
		        	stmt.setString(1, StringUtils.stringArrayToString(stack.getParentInstanceStack(), ' '));
		        	stmt.setString(2, parentModelId);
		        	stmt.setString(3, parentModelVersion);
		        	stmt.setString(4, StringUtils.stringArrayToString(stack.getParentStepStack(), ' '));
		        	stmt.setInt(5, stack.getParentStepType());
		        	stmt.setString(6, StringUtils.stringArrayToString(stack.getRequiredDocs(), ' '));
		        	stmt.setInt(7, stack.getSubprocessIndex());
		            stmt.setString(8, StringUtils.integerArrayToString(stack.getSubprocessStepIterStack(), ' '));
		            stmt.setString(9, StringUtils.integerArrayToString(stack.getSubprocessLoopIterStack(), ' '));
		            stmt.setInt(10, needsReply);
		            stmt.setString(11, stack.getRootInstance());
		            stmt.setString(12, stack.getParentInstance());
		            stmt.setString(13, stack.getParentStep());
		        }
		        stmt.setString(14, pid);
		        executeUpdate(conn, stmt, true, PRT_PROCESS, 1);
	    	}
	        catch (SQLException e) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(e);
	        		continue;
	        	}
		    }
	        finally {
	            disposeProcessEngineConnection(conn, set);
	        }
	        return;
	    }
    }

    /**
     * Obtain a list of subprocess identifiers matching a parent process and step.
     * @param parentInstanceId the instance identifier of the parent process
     * @param parentStepId the step identifier of the step in the parent process
     * @return a list of instance identifiers for process that are subprocesses
     * of the specified step in the parent process
     */
    public static List<String> getSubprocesses(String parentInstanceId, String parentStepId)
    throws ProcessException, ISRuntimeException {
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	ResultSet set = null;
    	List subprocessIds = new ArrayList();
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
    	    try {
                conn = connectToProcessEngine();
    	        stmt = getStatementFromProcessEngine(conn, PS_GET_SUBPROCESSES, "PS_GET_SUBPROCESSES");
    	        stmt.setString(1, parentInstanceId);
    	        stmt.setString(2, parentStepId);
    	        set = executeQuery(stmt, PRT_PROCESS);

                // Values are trimmed because the id columns may be padded.
                while (set.next()) {
        	        subprocessIds.add(StringUtils.trim(set.getString(1)));
    	        }
    	    }
            catch (SQLException e) {
            	if (!checkProcessEngineDBStatus(conn)) {
            		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
            		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
            	}
            	else {
            		if (exc+1 == MAX_DB_RETRIES)
    	    			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
    	    		else
    	    			wrapDBException(e);
            		continue;
            	}
            }
            finally {
                disposeProcessEngineConnection(conn, set);
            }
    	    return(subprocessIds);
        }
        return subprocessIds;
    }



	/**********************************************************************
	** ITERATION DATA ACCESS
	**********************************************************************/

	/**
	 * Save a new iteration for a process instance.
	 * @param conn JDBC connection on which to operate, or null to use a new one
	 * @param pid the process instance identifier
	 * @param iter the new iteration number to associate with the process instance
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static void addNewIter(Connection conn, String pid, int iter)
		throws ProcessException, ISRuntimeException
	{
        int exc = 0;
        boolean commit = true;
        if (conn != null)
        	commit = false;
        boolean looping = false;
        while (exc < MAX_DB_RETRIES)
        {
        	looping = false;
	        try
	        {
	        	if (conn == null)
	        		conn = connectToProcessEngine();
	        	insertNewIter(conn, pid, iter, commit);
		        break;
	        }
	        catch (SQLException e)
	        {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else {
	        			wrapDBException(e);
	        			exc++;
	        			looping = true;
	        		}
	        	}
	        }
	        finally {
	        		if (commit && !looping)
	        			disposeProcessEngineConnection(conn, null);
	        	}
		    }
	}

	/**
	 * Create a new iteration for a process instance.
	 * @param conn JDBC connection on which to operate
	 * @param pid the process instance identifier
	 * @param iter the new iteration number to associate with the process instance
	 * @param commit true to commit after the insert
	 * @throws SQLException
	 */
	private static void insertNewIter(Connection conn, String pid, int iter, boolean commit)
	throws SQLException
	{
        PreparedStatement stmt = getStatementFromProcessEngine(conn, IT_ADD, "IT_ADD");
        stmt.setString(1, pid);
        stmt.setInt(2, iter);
        stmt.setString(3, SERVER_ID);
        executeUpdate(conn, stmt, commit, "PRTInstanceIter", 0);
	}

	/**
	 * Obtain the last iteration for a process instance.
	 * @param pid the process instance identifier
	 * @return the last iteration number to associate with the process instance
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static int getLastIter(String pid) throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    // An instance without iteration rows reports 1.
	    int iter = 1;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	        try {
	        	conn = connectToProcessEngine();
		        stmt = getStatementFromProcessEngine(conn, IT_GET, "IT_GET");
		        // With DESC ordering, the first row is the highest iteration.
		        stmt.setMaxRows(1);
		        stmt.setString(1, pid);
		        set = executeQuery(stmt, "PRTInstanceIter");
		        if (set.next())
		            iter = set.getInt(1);
	        }
	        catch (SQLException e) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(e);
	        		continue;
	        	}
	        }
	        finally {
	            disposeProcessEngineConnection(conn, set);
	        }
	        return iter;
	    }
	    return iter;
	}

    public static void updateCorrelation(String pid, String oldpid, int iter)
    throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, XREF_UPD, "XREF_UPD");
                // References to the old id are rewritten to the combined id built from pid and
                // iter.
                stmt.setString(1, AuditLogging.combineIds(pid, iter));
                stmt.setString(2, oldpid);
                executeUpdate(conn, stmt, true, "WmPRTXref", 1);
            } catch (SQLException e) {
            	if (!checkProcessEngineDBStatus(conn)) {
            		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
            		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
            	}
            	else {
        			if (exc+1 == MAX_DB_RETRIES)
        				throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        			else
        				wrapDBException(e);
        			continue;
            	}
            }
            finally {
                disposeProcessEngineConnection(conn, null);
            }
            return;
        }
    }

	/**********************************************************************
	** STEP STATE DATA ACCESS
	**********************************************************************/

	/**
	 * Retrieve run-time state information associated with a step.
	 * @param pid the process instance identifier
	 * @param sid the step identifier
	 * @return object representing current run-time state information
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static StepState getStepState(String pid, String sid)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    StepState state = new StepState(pid, sid);
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
        	try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, SS_SEL, "SS_SEL");
                stmt.setString(1, pid);
                stmt.setString(2, sid);
                set = executeQuery(stmt, PRT_STEP_STATE);
                if (set.next()) {
                    // NEXTSTEPITERATION is exposed as the try count.
                    state.setTryCount(set.getInt(1));
                    state.setLoopCounter(set.getInt(2));
        			byte[] joinStateBytes = set.getBytes(3);
        			if (joinStateBytes != null) {
        				// Join state is stored as a binary-encoded HashMap and is left as the
        				// StepState default when the column is null.
        				state.setJoinState((HashMap)IDataCodingUtil.wrappedBinDecode(joinStateBytes));
        			}
                }
	        }
	        catch (SQLException e) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(e);
	        		continue;
	        	}
	        }
	        finally {
	            disposeProcessEngineConnection(conn, set);
	        }
	        return(state);
        }
        return state;
	}

	/**
	 * Retrieve try count from run-time state information associated with a step.
	 * @param pid the process instance identifier
	 * @param sid the step identifier
	 * @return try count from run-time state information
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static int getStepStateTryCount(String pid, String sid)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    // Stays -1 when the step has no state row.
	    int tryCount = -1;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, SS_ITER_SEL, "SS_ITER_SEL");
                stmt.setString(1, pid);
                stmt.setString(2, sid);
                set = executeQuery(stmt, PRT_STEP_STATE);
                if (set.next()) {
                    tryCount = set.getInt(1);
                }
            }
            catch (SQLException e) {
            	if (!checkProcessEngineDBStatus(conn)) {
            		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
            		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
            	}
            	else {
            		if (exc+1 == MAX_DB_RETRIES)
            			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
            		else
            			wrapDBException(e);
            		continue;
            	}
            }
            finally {
                disposeProcessEngineConnection(conn, set);
            }
	        return(tryCount);
        }
        return tryCount;
	}

	/**
	 * Save run-time state information associated with a step.
	 * @param state object representing current run-time state information
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static void saveStepState(StepState state)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    byte[] encodedJoinState = null;
	    // An empty join state is written as SQL null instead of an encoded empty map.
	    if (!state.getJoinState().isEmpty()) {
	    	encodedJoinState = IDataCodingUtil.wrappedBinEncode(state.getJoinState());
	    }
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
        	try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, SS_UPD, "SS_UPD");
                stmt.setInt(1, state.getTryCount());
                stmt.setInt(2, state.getLoopCounter());
    			if (encodedJoinState != null) {
    				stmt.setBytes(3, encodedJoinState);
    			}
    			else {
                    stmt.setNull(3, Types.LONGVARBINARY);
    			}
                stmt.setString(4, state.getInstanceId());
                stmt.setString(5, state.getStepId());
                // The row is updated first. If no row was updated, it is inserted, since this step
                // has no state yet.
                int res = executeUpdate(conn, stmt, true, PRT_STEP_STATE, 1);
                if (res == 0) {
                    stmt = getStatementFromProcessEngine(conn, SS_INS, "SS_INS");
                    stmt.setString(1, state.getInstanceId());
                    stmt.setString(2, state.getStepId());
                    stmt.setInt(3, state.getTryCount());
                    stmt.setInt(4, state.getLoopCounter());
        			if (encodedJoinState != null) {
        				stmt.setBytes(5, encodedJoinState);
        			}
        			else {
                        stmt.setNull(5, Types.LONGVARBINARY);
        			}
                    // SERVER_ID is written on insert only, so the owning server is the one that
                    // created the row.
                    stmt.setString(6, SERVER_ID);
                    executeUpdate(conn, stmt, true, PRT_STEP_STATE, 0);
                }
	        }
	        catch (SQLException e) {
	    		if (!checkProcessEngineDBStatus(conn)) {
	    			removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	    			throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    		}
	    		else {
	    			if (exc+1 == MAX_DB_RETRIES)
	    				throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    			else
	    				wrapDBException(e);
	    			continue;
	        	}
	        }
	        finally {
	            disposeProcessEngineConnection(conn, null);
	        }
	        return;
	    }
	}


	/***************************/
	/* Tracking stuff starts here */
	/******************************/


	/**
	 * Get the track count stored for the given process instance.
	 *
	 * @param pid the process instance identifier
	 * @return the track count, or -1 if none is stored
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static int getProcessThreadCount(String pid)
		throws ProcessException, ISRuntimeException
	{
		// Stays -1 when the instance has no store row.
		int count = -1;
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++)
        {
	        try {
	        	conn = connectToProcessEngine();
	        	stmt  = getStatementFromProcessEngine(conn,
	        			STORE_SEL,
						"STORE_SEL");
	            stmt.setString(1, pid);
	            set = executeQuery(stmt, WM_PRT_STORE);
	            if (set.next())
	                count = set.getInt(1);
	        }
	        catch (SQLException ex)
	        {
	    		if (!checkProcessEngineDBStatus(conn)) {
	    			removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	    			throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    		}
	    		else {
	    			// The exhausted-retry path reports EXC_IM_NOCONN instead of EXC_STORAGE.
	    			if (exc+1 == MAX_DB_RETRIES)
	    				throw new ProcessException(ex, PRTExceptionConstants.EXC_IM_NOCONN);
	    			else
	    				wrapDBException(ex);
	    			continue;
	    		}
	        }
	        finally
	        {
	            disposeProcessEngineConnection(conn, set);
	        }
	        return count;
        }
        return count;
	}

	/**
	 * Update the store entry for this process to reflect the number of running
	 * threads. If you are inserting then the delta is stored as the track count.
	 * @param conn JDBC connection on which to operate, or null to use a new one
	 * @param pid the process instance identifier
	 * @param delta the change to apply to the track count
	 * @param insertOnly true if you are performing an insert of a new process instance
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static int updateTrack(Connection conn, String pid, int delta, boolean insertOnly)
		throws ProcessException, ISRuntimeException
	{
        int exc = 0;
        int count = -1;
        boolean commit = true;
        // A caller-supplied connection means the caller controls the commit and keeps the
        // connection.
        if (conn != null)
        	commit = false;
        boolean looping = false;
        while (exc < MAX_DB_RETRIES)
        {
        	looping = false;
	        try
	        {
	        	if (conn == null)
	        		conn = connectToProcessEngine();
	        	if (insertOnly)
	        		insertTrackCount(conn, pid, delta, commit);
	        	else
	        		count = updateTrackCount(conn, pid, delta, commit);
		    }
		    catch (SQLException e)
		    {
		    	if (!checkProcessEngineDBStatus(conn)) {
		    		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
		    		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
		    	}
		    	else {
		    		if (exc+1 == MAX_DB_RETRIES)
		    			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
		    		else {
		    			// The error is logged wrapped with the instance id before the retry.
		    			wrapDBException(new ProcessException(e, PRTExceptionConstants.EXC_IM_UPD, pid));
		    			exc++;
		    			looping = true;
		    			continue;
		    		}
		    	}
		    }
		    finally
		    {
	    		if (commit && !looping)
	    			disposeProcessEngineConnection(conn, null);
		    }
		    return count;
        }
        return count;
	}

	/**
	 * Update the tracking count for a given process instance.
	 *
	 * @param conn JDBC connection on which to operate
	 * @param pid the process instance identifier
	 * @param delta the change to apply to the track count
	 * @return the new tracking count
	 * @throws SQLException
	 */
	private static int updateTrackCount(Connection conn, String pid, int delta, boolean commit) throws SQLException
	{
	    if (commit)
	        conn.setAutoCommit(false);
	    int count = -1;
	    try
	    {
	        // update the track count entry in shared store
	        PreparedStatement stmt = getStatementFromProcessEngine(conn, STORE_UPD, "STORE_UPD");
	        stmt.setInt(1, delta);
	        stmt.setString(2, pid);
	        // Adds delta in the database, so concurrent adjustments from other servers are not
	        // lost to a read-modify-write.
	        int res = executeUpdate(conn, stmt, false, WM_PRT_STORE, 1);
	        // if no rows were updated then make a new entry in table
	        if (res == 0)
	        {
	        	insertTrackCount(conn, pid, delta, commit);
	        	count = delta;
	        }
	        else
	        {
		        stmt = getStatementFromProcessEngine(conn, STORE_SEL, "STORE_SEL");
		        stmt.setString(1, pid);
		        ResultSet set = executeQuery(stmt, WM_PRT_STORE);
		        if (set.next())
		            count = set.getInt(1);
	        }
	    }
	    catch (SQLException e)
	    {
	        // The delta of a failed update is rolled back (with the work of the caller's open
	        // transaction, if it passed one), so updateTrack's retry applies it once.
	        conn.rollback();
	        throw e;
	    }
	    finally
	    {
	        if (commit)
	        {
	            conn.commit();
	            conn.setAutoCommit(true);
	        }
	    }
	    return count;
	}

	/**
	 * Insert a new track  entry in the store for the given process.
	 *
	 * @param conn JDBC connection on which to operate
	 * @param pid the process instance identifier
	 * @throws SQLException
	 */
	private static void insertTrackCount(Connection conn, String pid, int delta, boolean commit) throws SQLException {
		// insert a new store entry for count
        PreparedStatement stmt = getStatementFromProcessEngine(conn, STORE_INS, "STORE_INS");
        stmt.setString(1, pid);
        stmt.setInt(2, delta);
        executeUpdate(conn, stmt, commit, WM_PRT_STORE, 0);
	}

	/**
	 * Clean up all resources held by store for the specified process instance.
	 *
	 * @param pid the process instance identifier
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static boolean deleteProcess(String pid) throws ProcessException, ISRuntimeException
	{
	    Connection conn = null;
	    PreparedStatement stmt = null;

	    int exc = 0;
	    if (exc < MAX_DB_RETRIES) {
	        try {
		        conn = connectToProcessEngine();
		        // Polls every second while the lock named "StorageCleaner" is held, so deletion
		        // does not overlap with that cleaner.
		        while (StorageProcLock.isLocked("StorageCleaner")) {
		            try {
		                Thread.sleep(1000L);
		            } catch (InterruptedException e) {
                }
	    	    }
	        for (int i=0; i < DEL_SQL.length; i++)
	        {
                stmt = getStatementFromProcessEngine(conn,  DEL_SQL[i], "DEL_SQL" + Integer.toString(i));
                stmt.setString(1, pid);
                stmt.executeUpdate();
                // Each table's delete is committed separately, in DEL_SQL order.
                conn.commit();
	        }
	        // remove any potential monitor memory entry here at the end
		    StorageMemory.cacheCleanup(pid);
	        }
	        catch (SQLException e) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(new ProcessException(e, PRTExceptionConstants.EXC_STORAGE));
        			exc++;
        			return(false);
	        	}
	        }
	        finally {
	            disposeProcessEngineConnection(conn, null);
	        }
	        return(true);
	    }
	    return(true);
	}

	/*********************************
	** JDBC Management
	*********************************/

	public static Connection connectToProcessAudit() throws ISRuntimeException
	{
		return getConnectionFromPool(PROCESS_AUDIT_POOL);
    }

    public static Connection connectToProcessEngine()
    throws ISRuntimeException
	{
		return getConnectionFromPool(PROCESS_ENGINE_POOL);
    }

    public static Connection connectToISCoreAudit()
    throws ISRuntimeException
	{
		return getConnectionFromPool(IS_CORE_AUDIT_POOL);
    }

    /**
     * Every borrowed connection is reset to auto-commit. Methods that turn it off for a
     * transaction rely on this reset for the next borrower.
     */
    protected static Connection getConnectionFromPool(String poolName) throws ISRuntimeException {
		Date startDB = null;
	    Connection conn = null;
		try
		{
	        if (PerformanceCollector.isPerfCollectionEnabled())
	        	startDB = new Date();
            // The wait for a pooled connection is timed only when performance collection is
            // enabled.
            conn = JDBCConnectionManager.getConnection(poolName);
            if (PerformanceCollector.isPerfCollectionEnabled()) {
            	PerformanceCollector.addDatabaseConnectionTime(startDB, new Date());
            }
        	if (conn != null)
	            conn.setAutoCommit(true);
		}
		catch (SQLException e)
		{
	  		throw new ISRuntimeException(e);
		}
		return conn;
    }

    /**
     * Used between retry attempts: it logs the error and pauses one second.
     */
    public static void wrapDBException(Exception e) {
        MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        try { Thread.sleep(1000L); } catch (InterruptedException ie) {}
    }

    /**
     * Used after a failed health probe, so the connection is discarded instead of being reused.
     * Errors while removing it are ignored.
     */
    public static void removeConnectionFromPool(Connection conn, String poolName) {
    	try {
    		JDBCConnectionManager.removeConnection(poolName, conn);
    	} catch (SQLException se) { ; }
    }

    public static void disposeProcessEngineConnection(Connection conn, ResultSet set) {
    	disposeDBConnection(conn, set, PROCESS_ENGINE_POOL);
    }

    public static void disposeProcessAuditConnection(Connection conn, ResultSet set) {
    	disposeDBConnection(conn, set, PROCESS_AUDIT_POOL);
    }

    public static void disposeISCoreAuditConnection(Connection conn, ResultSet set) {
    	disposeDBConnection(conn, set, IS_CORE_AUDIT_POOL);
    }

    /**
     * Closes the result set and returns the connection to its pool. Either may be null, and SQL
     * errors are ignored.
     */
    private static void disposeDBConnection(Connection conn, ResultSet set, String poolName) {
    	try {
    		if(set != null)
    			set.close();
        	if (conn != null)
        		JDBCConnectionManager.releaseConnection(poolName, conn);
        } catch (SQLException e) {}
    }

    public static PreparedStatement getStatementFromProcessEngine(Connection conn, String sql,
    String handle)
    throws SQLException
    {
    	return getStatement(conn, sql, handle, PROCESS_ENGINE_POOL);
    }

    public static PreparedStatement getStatementFromProcessAudit(Connection conn, String sql,
    String handle)
    throws SQLException
    {
    	return getStatement(conn, sql, handle, PROCESS_AUDIT_POOL);
    }

    public static PreparedStatement getStatementFromISCoreAudit(Connection conn, String sql,
    String handle)
    throws SQLException
    {
    	return getStatement(conn, sql, handle, IS_CORE_AUDIT_POOL);
    }

    /**
     * Statements are cached per pool, handle and connection. Each handle must always map to the
     * same SQL, or a cached statement for other SQL would be returned.
     */
    public static PreparedStatement getStatement(Connection conn, String sql, String handle, String poolName)
    throws SQLException {
	    PreparedStatement stmt = (PreparedStatement)
	    	JDBCConnectionManager.getCacheStatement(poolName, handle, conn);
    	if (stmt == null) {
    		stmt = conn.prepareStatement(sql);
    		JDBCConnectionManager.addCacheStatement(poolName, handle, conn, stmt);
    	}
    	return stmt;
    }

    /**
     * Check for existence of UUID and, if present, return the corresponding instanceid
     * and stepid that initiated this UUID.
     * @param uuid the unique identifier
     * @param modelIdentifier the process model identifier
     * @return the instance identifier, step identifier, iteration,
     * external flag, audit status for the UUID if present, null otherwise
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
     */
    public static String[] getPidUUIDXRef(String uuid, ModelIdentifier modelIdentifier)
	throws ProcessException, ISRuntimeException
	{
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
	    String[] res = null;
	    try
		{
		    conn = connectToProcessEngine();
		    stmt = getStatementFromProcessEngine(conn, UUIDXREF_SEL, "UUIDXREF_SEL");
		    stmt.setMaxRows(1);
	        stmt.setString(1, uuid);
	        stmt.setString(2, modelIdentifier.getModelId());
	        stmt.setString(3, modelIdentifier.getModelVersion());
	        set = executeQuery(stmt, "PRTUUIDPIDXREF");
	        if (set.next())
	        {
	        	// Positions are instance id, step id, iteration, external flag (1 or 0) and audit
	        	// status.
	        	res = new String[5];
	        	res[0] = set.getString(1).trim();
	        	res[1] = set.getString(2).trim();
	            res[2] = String.valueOf(set.getInt(3));
	            res[3] = String.valueOf(set.getInt(4));
	            res[4] = set.getString(5).trim();
	        }
		}
	    catch (SQLException e)
	    {
	  		throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    }
	    finally
	    {
	        disposeProcessEngineConnection(conn, set);
	    }
	    return res;
	}

	/**
	 * Save correlation between UUID, instanceid and stepid that generated the UUID.
     * @param uuid the unique identifier
     * @param modelIdentifier the process model identifier
     * @param pid the process instance identifier
     * @param sid the step identifier
     * @param siter the step iteration number
     * @param extstep flag to indicate whether initiating step is external (true) or internal (false)
     * @param auditStatus the audit status, 'I' (initiated) if null or empty
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
    public static void putPidUUIDXRef(String uuid, ModelIdentifier modelIdentifier,
	String pid, String sid, int siter, boolean extstep, String auditStatus)
    throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    try {
	        conn = connectToProcessEngine();
	        stmt = getStatementFromProcessEngine(conn, UUIDXREF_INS, "UUIDXREF_INS");
	        stmt.setString(1, uuid);
	        stmt.setString(2, modelIdentifier.getModelId());
	        stmt.setString(3, modelIdentifier.getModelVersion());
	        stmt.setString(4, pid);
	        stmt.setString(5, sid);
	        stmt.setInt(6, siter);
			if (extstep) {
				stmt.setInt(7, 1);
			} else {
				stmt.setInt(7, 0);
			}
			// A null or empty audit status is stored as "I".
			if (auditStatus == null || auditStatus.length() == 0) {
				auditStatus = "I";
			}
			stmt.setString(8, auditStatus);
	        executeUpdate(conn, stmt, true, "PRTUUIDPIDXREF", 0);
	    } catch (SQLException e) {
	    	if (!checkProcessEngineDBStatus(conn)) {
	    		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	    		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    	}
	    	else {
	    		throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    	}
	    }
	    finally {
	        disposeProcessEngineConnection(conn, null);
	    }
	}

	/**
	 * Mark the correlation between UUID, instanceid and stepid as completed ('C').
     * @param uuid the unique identifier
     * @param modelIdentifier the process model identifier
	 * @exception ProcessException if error occurred performing operation
	 * @exception ISRuntimeException if unable to connect to database
	 */
	public static void updatePidUUIDXref(String uuid, ModelIdentifier modelIdentifier)
	throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    try {
	    	conn = connectToProcessEngine();
	    	stmt = getStatementFromProcessEngine(conn, UUIDXREF_UPD, "UUIDXREF_UPD");
	    	stmt.setString(1, uuid);
	    	stmt.setString(2, modelIdentifier.getModelId());
	    	stmt.setString(3, modelIdentifier.getModelVersion());
	    	// This marks every mapping of the uuid for this model version.
	    	executeUpdate(conn, stmt, true, "PRTUUIDPIDXREF", 1);
	    }
	    catch (SQLException e) {
	    	if (!checkProcessEngineDBStatus(conn)) {
	    		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	    		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	    	}
	    	else {
	    		throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	    	}
	    }
	    finally {
	        disposeProcessEngineConnection(conn, null);
	    }
	}

	/**
	 * Update the CustomId property of the PRTProcess 
	 * @param pid the process instance identifier
	 * @param customID the custom identifier
	 */
	public static void updateCustomID(String pid, String customID)
		throws ProcessException, ISRuntimeException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
	    	try {
	        	conn = connectToProcessEngine();
		        stmt = getStatementFromProcessEngine(conn, PS_UPD_CUSTID, "PS_UPD_CUSTID");
		        stmt.setString(1, customID);
				stmt.setString(2, pid);
		        executeUpdate(conn, stmt, true, "PRTPROCESS", 1);
	    	}
	        catch (SQLException e) {
	        	if (!checkProcessEngineDBStatus(conn)) {
	        		removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
	        	}
	        	else {
	        		if (exc+1 == MAX_DB_RETRIES)
	        			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
	        		else
	        			wrapDBException(e);
	        		continue;
	        	}
		    }
	        finally {
	            disposeProcessEngineConnection(conn, null);
	        }
	        return;
	    }
    }

	public static boolean isProcessAuditDBConfigured() {
	    Connection conn = null;
	    try {
	        conn = connectToProcessAudit();
	        // Configured means a connection was obtained and the probe query succeeded. Any error
	        // counts as not configured.
	        if (conn != null)
	            return checkProcessAuditDBStatus(conn);
	    }
	    catch (Throwable t) {
	    	return false;
	    }
	    finally {
	    	disposeProcessAuditConnection(conn, null);
	    }
	    return false;
	}

	public static boolean checkProcessAuditDBStatus() {
  	    Connection conn = null;
	    try {
  	        conn = connectToProcessAudit();
	        if (conn != null)
	            return checkProcessAuditDBStatus(conn);
  	    }
  	    finally {
  	    	disposeProcessAuditConnection(conn, null);
  	    }
  	    return false;
  	}

    /**
     * Runs a trivial query on the given connection. On failure the whole pool is reinitialized and
     * false is returned. Only the result set is closed, so the connection stays with the caller.
     */
    public static boolean checkProcessAuditDBStatus(Connection conn) {
  	    PreparedStatement stmt = null;
  	    ResultSet set = null;
  	    boolean status = false;
        try {
	        stmt = getStatementFromProcessAudit(conn, CHECK_PROCESS_AUDIT_DB,
	        "CHECK_PROCESS_AUDIT_DB");
	        stmt.setMaxRows(1);
	        set = executeQuery(stmt, "PRA_Process");
	        status = true;
  	    } catch (SQLException e) {
  	        try {
  	            JDBCConnectionManager.reinitPool(PROCESS_AUDIT_POOL);
  		        status = false;
  	        } catch (SQLException e1) {
  	            status = false;
  	        }
  	    } finally {
  	        disposeProcessAuditConnection(null, set);
  	    }
  	    return status;
  	}

    public static boolean checkProcessEngineDBStatus() {
        Connection conn = null;
        try {
  	        conn = connectToProcessEngine();
            if (conn != null)
                	return checkProcessEngineDBStatus(conn);
        } finally {
			disposeProcessEngineConnection(conn, null);
        }
        return false;
  	}

    /**
     * This is the engine-side counterpart of checkProcessAuditDBStatus and follows the same rules.
     */
    public static boolean checkProcessEngineDBStatus(Connection conn) {
  	    PreparedStatement stmt = null;
  	    ResultSet set = null;
  	    boolean status = false;
        try {
	        stmt = getStatementFromProcessEngine(conn, CHECK_PROCESS_ENGINE_DB,
	        "CHECK_PROCESS_ENGINE_DB");
	        stmt.setMaxRows(1);
	        set = executeQuery(stmt, PRT_TIMER_ENTRY);
	        status = true;
  	    } catch (SQLException e) {
  	        try {
			    JDBCConnectionManager.reinitPool(PROCESS_ENGINE_POOL);
			    status = false;
			} catch (SQLException e1) {
			    status = false;
			}
  	    } finally {
  	        disposeProcessEngineConnection(null, set);
  	    }
  	    return status;
  	}

	/**
	 * Returns 0 when the version row cannot be read. A readable level is parsed as an integer and
	 * also recorded in HealthCheck.
	 */
	public static int getProcessEngineDBVersion()	{
  	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
        String level = "";
	    int dbVersion = 0;
	    try {
	        conn = connectToProcessEngine();
	        stmt = getStatementFromProcessEngine(conn, PROCESS_ENGINE_DB_VERSION, "PROCESS_ENGINE_DB_VERSION");
	        set = executeQuery(stmt, INSTALLED_COMPONENT);
			if (set.next())
			    level = set.getString(1);
	    } catch (SQLException e) {
	    } finally {
            disposeProcessEngineConnection(conn, set);
	    }
	    if ((level != null) && (level.length() > 0)) {
	        dbVersion = Integer.parseInt(level);
		    HealthCheck.setProcessEngineDBVersion(dbVersion);
	    }
	    return dbVersion;
	}

	public static int getProcessAuditDBVersion() {
      	Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet set = null;
        String level = "";
	    int dbVersion = 0;
	    try {
	        conn = connectToProcessAudit();
	        stmt = getStatementFromProcessAudit(conn, PROCESS_AUDIT_DB_VERSION, "PROCESS_AUDIT_DB_VERSION");
	        set = executeQuery(stmt, INSTALLED_COMPONENT);
			if (set.next())
			    level = set.getString(1);
	    } catch (SQLException e) {
	    } finally {
            disposeProcessAuditConnection(conn, set);
	    }
	    if ((level != null) && (level.length() > 0)) {
	        dbVersion = Integer.parseInt(level);
			HealthCheck.setProcessAuditDBVersion(dbVersion);
	    }
	    return dbVersion;
	}


    public static String getServerId() {
        return SERVER_ID;
    }

	/**
	 * Commits only when asked. With auto-commit on, the update is already applied either way. The
	 * operation code is passed through to the performance statistics.
	 */
	public static int executeUpdate(Connection conn, PreparedStatement stmt, boolean commit, String table, int operation)
	throws SQLException
	{
		Date startDB = null;
		if(PerformanceCollector.isPerfCollectionEnabled()) {
			startDB = new Date();
		}
		int retValue = stmt.executeUpdate();
		if(commit) {
			conn.commit();
		}
		if(PerformanceCollector.isPerfCollectionEnabled()) {
			PerformanceCollector.addDatabaseExecutionTime(table, operation, startDB, new Date());
		}
		return retValue;
	}

	/**
	 * Queries are recorded under operation code 2.
	 */
	public static ResultSet executeQuery(PreparedStatement stmt, String table)
	throws SQLException
	{
		Date startDB = null;
		if(PerformanceCollector.isPerfCollectionEnabled()) {
			startDB = new Date();
		}
		ResultSet retValue = stmt.executeQuery();
		if(PerformanceCollector.isPerfCollectionEnabled()) {
			PerformanceCollector.addDatabaseExecutionTime(table, 2, startDB, new Date());
		}
		return retValue;
	}

    /**
     * Returns null when the functional alias has no configuration or names no pool.
     */
    public static IJDBCConnPoolConfig getPoolConfig(String functionalAlias) throws SQLException {
		IJDBCConnPoolConfig poolConfig = null;
		IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
		IJDBCFunctionConfig functionConfig = poolAdmin.getFunctionConfig(functionalAlias);
		if (functionConfig == null) {
			return(null);
		}
		String poolAlias = functionConfig.getConnPoolAlias();
		if (!StringUtils.neitherNullNorEmpty(poolAlias)) {
			return(null);
		}
		poolConfig = poolAdmin.getConnPoolConfig(poolAlias);
		return(poolConfig);
    }

    /**
     * A null pool config yields null instead of an error.
     */
    public static IJDBCDriverConfig getDriverConfig(IJDBCConnPoolConfig poolConfig) throws SQLException {
		IJDBCDriverConfig driverConfig = null;
		IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
		if (poolConfig == null) {
			return(null);
		}
		driverConfig = poolAdmin.getDriverConfig(poolConfig.getDriverAlias());
		return(driverConfig);
    }

	/**
	 * Empties WMPROCESSATREST and commits the result explicitly.
	 */
	public static boolean truncateProcessAtRest() throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		int exc = 0;
		if (exc < MAX_DB_RETRIES) {
			try {
				conn = connectToProcessAudit();
				stmt = getStatementFromProcessAudit(conn, TRUNC_ATREST, "TRUNC_ATREST");
				stmt.executeUpdate();
				conn.commit();
			}
			catch (SQLException e) {
				if (!checkProcessAuditDBStatus(conn)) {
					removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(PRTMessageConstants.ST_DB_CONNECT_ERR));
				}
				else {
					if (exc + 1 == MAX_DB_RETRIES)
						throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
					else {
						wrapDBException(new ProcessException(e, PRTExceptionConstants.EXC_STORAGE));
						exc++;
						// With MAX_DB_RETRIES at 2, this path runs on the first failure: the error
						// is logged and false is returned without a second attempt.
						return(false);
					}
				}
			}
			finally {
				disposeProcessAuditConnection(conn, null);
			}
			return(true);
		}
		return(true);
	}
}
