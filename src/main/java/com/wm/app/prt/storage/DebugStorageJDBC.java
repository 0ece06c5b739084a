/*
 * Keeps debugger state for process runs in three tables, using prepared statements fetched by
 * handle from the StorageJDBC process engine helpers. Every public method goes through update or
 * query. Those open a connection, bind the arguments by position through bind, and release the
 * connection in a finally block. Writes keyed by step pass their iterations through iter, so a
 * null iteration is stored as '' and matches the same row later; reads turn '' back into null with
 * asIter. Most methods log SQL failures and return, while startProcess, setGoFlag, getGoFlag and
 * cleanUpTables throw.
 */
package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.debugger.DebugStatus;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Debugger persistence in the process engine database: the debugged process instances of a run
 * (PRTDEBUGPROCESS, including inline-subprocess containers), the status of their steps and
 * which of them are held (PRTDEBUGSTEP), and the go flag of each track (PRTDEBUGTRACK).
 * The debug controller records through the write methods; the debugger services read.
 * Loop and step iterations are kept as strings, '' for none.
 */
public class DebugStorageJDBC extends StorageJDBC {

    /**
     * A MySQL-style upsert: recording the same instance again refreshes every column except
     * CREATETIME, so the first creation time is kept for the CREATETIME ordering in PROC_CHILDREN
     * and for the date cleanup.
     */
    private static final String PROC_ADD = "insert into PRTDEBUGPROCESS (INSTANCEID,RUNID,MODELID,PARENTINSTANCEID,PARENTMODELID,ISCONTAINER,CREATETIME) values (?,?,?,?,?,?,?) on duplicate key update RUNID = values(RUNID), MODELID = values(MODELID), PARENTINSTANCEID = values(PARENTINSTANCEID), PARENTMODELID = values(PARENTMODELID), ISCONTAINER = values(ISCONTAINER)";
    /**
     * Each time is bound twice, once for the if() test and once as the new value. For example,
     * startMs 0 and endMs 5000 keep STARTTIME and set ENDTIME to 5000.
     */
    private static final String PROC_STATUS = "update PRTDEBUGPROCESS set STATUS = ?, STARTTIME = if(? > 0, ?, STARTTIME), ENDTIME = if(? > 0, ?, ENDTIME) where INSTANCEID = ?";
    private static final String PROC_SEL = "select INSTANCEID, MODELID, PARENTINSTANCEID, PARENTMODELID, STATUS, STARTTIME, ENDTIME from PRTDEBUGPROCESS where INSTANCEID = ?";
    private static final String PROC_CHILDREN = "select INSTANCEID from PRTDEBUGPROCESS where PARENTINSTANCEID = ? and ISCONTAINER = 0 order by CREATETIME";
    /**
     * The insert creates the step row the first time it is seen. The update leaves CREATETIME,
     * TRACKID and ELIGIBLE alone and keeps a stored time whenever the new one is 0.
     */
    private static final String STEP_STATUS = "insert into PRTDEBUGSTEP (RUNID,INSTANCEID,MODELID,STEPID,LOOPITER,STEPITER,ISUSERTASK,STARTTIME,ENDTIME,STATUS,CREATETIME) values (?,?,?,?,?,?,?,?,?,?,?) on duplicate key update STATUS = values(STATUS), ISUSERTASK = values(ISUSERTASK), STARTTIME = if(values(STARTTIME) > 0, values(STARTTIME), STARTTIME), ENDTIME = if(values(ENDTIME) > 0, values(ENDTIME), ENDTIME)";
    /**
     * On an existing row only ELIGIBLE and TRACKID change, so status and times written by
     * STEP_STATUS survive.
     */
    private static final String STEP_ELIGIBLE = "insert into PRTDEBUGSTEP (RUNID,INSTANCEID,MODELID,STEPID,LOOPITER,STEPITER,TRACKID,ELIGIBLE,CREATETIME) values (?,?,?,?,?,?,?,1,?) on duplicate key update ELIGIBLE = 1, TRACKID = values(TRACKID)";
    /**
     * These updates match on the instance, step and both iterations only. A step with no row yet
     * is not created; zero rows change.
     */
    private static final String STEP_INELIGIBLE = "update PRTDEBUGSTEP set ELIGIBLE = 0 where INSTANCEID = ? and STEPID = ? and LOOPITER = ? and STEPITER = ?";
    private static final String STEP_CHILD = "update PRTDEBUGSTEP set CHILDINSTANCEID = ?, ISCONTAINER = ? where INSTANCEID = ? and STEPID = ? and LOOPITER = ? and STEPITER = ?";
    private static final String STEP_ERROR = "update PRTDEBUGSTEP set ERRORTRACE = ? where INSTANCEID = ? and STEPID = ? and LOOPITER = ? and STEPITER = ?";
    /**
     * Returns the steps of the instance together with those of every container whose parent is the
     * instance, merged in SEQ order. Only one level of containers is reached.
     */
    private static final String STEP_SEL = "select s.SEQ, s.STEPID, s.INSTANCEID, s.LOOPITER, s.STEPITER, s.ERRORTRACE, s.CHILDINSTANCEID, s.STATUS, s.STARTTIME, s.ENDTIME, s.ELIGIBLE, s.ISCONTAINER from PRTDEBUGSTEP s where s.INSTANCEID = ? or s.INSTANCEID in (select c.INSTANCEID from PRTDEBUGPROCESS c where c.PARENTINSTANCEID = ? and c.ISCONTAINER = 1) order by s.SEQ";
    /**
     * count(*) always yields exactly one row, 0 when nothing is held.
     */
    private static final String STEP_HAS_ELIGIBLE = "select count(*) from PRTDEBUGSTEP where INSTANCEID = ? and ELIGIBLE = 1";
    /**
     * Selects user-task steps of the run whose stored status is 1 or 16, in recording order.
     */
    private static final String STEP_CAF = "select INSTANCEID, STEPID, MODELID from PRTDEBUGSTEP where RUNID = ? and ISUSERTASK = 1 and STATUS in (1, 16) order by SEQ";
    private static final String TRACK_SET = "insert into PRTDEBUGTRACK (RUNID,TRACKID,GOFLAG,CREATETIME) values (?,?,?,?) on duplicate key update GOFLAG = values(GOFLAG)";
    private static final String TRACK_GET = "select GOFLAG from PRTDEBUGTRACK where RUNID = ? and TRACKID = ?";
    private static final String[] CLEANUP_RUN = {
        "delete from PRTDEBUGSTEP where RUNID = ?",
        "delete from PRTDEBUGTRACK where RUNID = ?",
        "delete from PRTDEBUGPROCESS where RUNID = ?" };
    private static final String[] CLEANUP = {
        "delete from PRTDEBUGSTEP where CREATETIME < ?",
        "delete from PRTDEBUGTRACK where CREATETIME < ?",
        "delete from PRTDEBUGPROCESS where CREATETIME < ?" };

    /**
     * All members are static; the constructor is only reachable from the package or subclasses.
     */
    protected DebugStorageJDBC() {}

    /**
     * Iteration columns are part of the step key, and in SQL a null never equals anything, so a
     * null iteration is stored as '' to keep later where clauses and upserts matching.
     */
    private static String iter(String value) {
        return value == null ? "" : value;
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * JDBC parameters are one-based, hence i + 1. A null is bound as a VARCHAR null, since the
     * nullable arguments here are strings. Booleans become 1 or 0 because the flag columns are
     * compared with = 1.
     */
    private static void bind(PreparedStatement stmt, Object[] args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                stmt.setNull(i + 1, Types.VARCHAR);
            } else if (arg instanceof Boolean) {
                stmt.setInt(i + 1, ((Boolean) arg).booleanValue() ? 1 : 0);
            } else {
                stmt.setObject(i + 1, arg);
            }
        }
    }

    /** Run an update on the process engine database; 0 rows when no pool is configured. */
    private static int update(String sql, String handle, Object... args) throws SQLException {
        // With no process engine pool this returns null, and the write silently changes nothing.
        Connection conn = connectToProcessEngine();
        if (conn == null) {
            return 0;
        }
        try {
            PreparedStatement stmt = getStatementFromProcessEngine(conn, sql, handle);
            bind(stmt, args);
            return stmt.executeUpdate();
        } finally {
            // The connection is disposed even when execution fails. There is no result set to
            // release, hence null.
            disposeProcessEngineConnection(conn, null);
        }
    }

    /** Run a query on the process engine database; no rows when no pool is configured. */
    private static List<Object[]> query(String sql, String handle, Object... args) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        Connection conn = connectToProcessEngine();
        if (conn == null) {
            return rows;
        }
        ResultSet set = null;
        try {
            PreparedStatement stmt = getStatementFromProcessEngine(conn, sql, handle);
            bind(stmt, args);
            set = stmt.executeQuery();
            // The column count comes from the metadata, so each row keeps every selected column,
            // index 0 being the first.
            int n = set.getMetaData().getColumnCount();
            while (set.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    // Values keep their JDBC types, which is why asInt and asLong cast through
                    // Number.
                    row[i] = set.getObject(i + 1);
                }
                rows.add(row);
            }
        } finally {
            // The result set is handed over with the connection so both are released, also after a
            // failure.
            disposeProcessEngineConnection(conn, set);
        }
        return rows;
    }

    private static int asInt(Object value) {
        // Reads a null column as 0; a non-numeric value would throw ClassCastException.
        return value == null ? 0 : ((Number) value).intValue();
    }

    private static long asLong(Object value) {
        return value == null ? 0L : ((Number) value).longValue();
    }

    private static String asIter(Object value) {
        // The reverse of iter: both '' and null come back as null.
        return value == null || "".equals(value) ? null : value.toString();
    }

    /* ---------------------------------------------------------------- writes (debug controller) */

    /**
     * Record a debugged process instance of a run; a container is an inline subprocess of its
     * parent.
     */
    public static void startProcess(String runId, String pid, String modelId, String parentPid,
                                    String parentModelId, boolean container) throws ProcessException {
        try {
            // The arguments follow the column order of PROC_ADD, so pid comes first as INSTANCEID.
            // The Boolean is stored as 1 or 0 by bind.
            update(PROC_ADD, "DBG_PROC_ADD", pid, runId, modelId, parentPid, parentModelId, Boolean.valueOf(container), now());
        } catch (SQLException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
    }

    /**
     * Record the status of a debugged process; a time of 0 leaves the stored one.
     */
    public static void logProcessStatus(String pid, long startMs, long endMs, int status) {
        try {
            // The order is status, start twice, end twice, then pid, matching the placeholders of
            // PROC_STATUS.
            update(PROC_STATUS, "DBG_PROC_STATUS", Integer.valueOf(status), Long.valueOf(startMs), Long.valueOf(startMs),
                   Long.valueOf(endMs), Long.valueOf(endMs), pid);
        } catch (SQLException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        }
    }

    /**
     * Record the status of a step of a debugged process; a time of 0 leaves the stored one.
     */
    public static void logStepStatus(String runId, String pid, String modelId, String sid, String loopIter,
                                     String stepIter, boolean isUserTask, long startMs, long endMs, int status) {
        try {
            // now() only matters when the row is inserted, because the update clause never touches
            // CREATETIME.
            update(STEP_STATUS, "DBG_STEP_STATUS", runId, pid, modelId, sid, iter(loopIter), iter(stepIter),
                   Boolean.valueOf(isUserTask), Long.valueOf(startMs), Long.valueOf(endMs), Integer.valueOf(status), now());
        } catch (SQLException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        }
    }

    /**
     * Record that a step is held by the debugger on the given track.
     */
    public static void setEligible(String runId, String pid, String modelId, String sid, String loopIter,
                                   String stepIter, String trackId) {
        try {
            // The trackId is stored with the hold so the step can later be tied to that track's go
            // flag.
            update(STEP_ELIGIBLE, "DBG_STEP_ELIGIBLE", runId, pid, modelId, sid, iter(loopIter), iter(stepIter), trackId, now());
        } catch (SQLException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        }
    }

    /**
     * Record that a step is no longer held.
     */
    public static void setIneligible(String runId, String pid, String sid, String loopIter, String stepIter) {
        try {
            // Unlike the other writers this catches every Exception, so runtime failures from the
            // connection helpers are logged here rather than thrown.
            update(STEP_INELIGIBLE, "DBG_STEP_INELIGIBLE", pid, sid, iter(loopIter), iter(stepIter));
        } catch (Exception e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        }
    }

    /**
     * Record the child process (or inline-subprocess container) a step started.
     */
    public static void setStepChild(String pid, String sid, String loopIter, String stepIter, String childPid,
                                    boolean container) {
        try {
            // The container flag is stored with the child id, and getDebugStatus reports both.
            update(STEP_CHILD, "DBG_STEP_CHILD", childPid, Boolean.valueOf(container), pid, sid, iter(loopIter), iter(stepIter));
        } catch (SQLException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        }
    }

    /**
     * Record the stack trace of a failed step.
     */
    public static void addStepErrorStackTrace(String pid, String sid, String loopIter, String stepIter, String trace) {
        try {
            update(STEP_ERROR, "DBG_STEP_ERROR", trace, pid, sid, iter(loopIter), iter(stepIter));
        } catch (SQLException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        }
    }

    /**
     * Set whether the steps of a track may go on.
     */
    public static void setGoFlag(String runId, String trackId, boolean go) throws ProcessException {
        try {
            // Upserts on the run and track, so setting the flag again only replaces GOFLAG.
            update(TRACK_SET, "DBG_TRACK_SET", runId, trackId, Boolean.valueOf(go), now());
        } catch (SQLException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
    }

    /**
     * @return the go flag of a track, false when none is set
     */
    public static boolean getGoFlag(String runId, String trackId) throws ProcessException {
        try {
            List<Object[]> rows = query(TRACK_GET, "DBG_TRACK_GET", runId, trackId);
            // A track with no row reads as false, and so does any stored value other than 1.
            return !rows.isEmpty() && asInt(rows.get(0)[0]) == 1;
        } catch (SQLException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
    }

    /* ---------------------------------------------------------------- reads (debugger services) */

    /**
     * @return the debugged child processes of pid; only pid itself when it has none
     */
    public static List<String> getProcessChildren(String pid) {
        List<String> children = new ArrayList<String>();
        try {
            // Only non-container children are listed, in order of their CREATETIME.
            for (Object[] row : query(PROC_CHILDREN, "DBG_PROC_CHILDREN", pid)) {
                children.add((String) row[0]);
            }
        } catch (SQLException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        }
        // For example, a pid with no recorded children, or a failed query, yields a one-element
        // list holding pid itself.
        if (children.isEmpty()) {
            children.add(pid);
        }
        return children;
    }

    /**
     * @return the recorded status of a debugged process and its steps (those of its inline
     * subprocesses included), or null when the process is unknown
     */
    public static DebugStatus getDebugStatus(String pid) {
        try {
            List<Object[]> procs = query(PROC_SEL, "DBG_PROC_SEL", pid);
            if (procs.isEmpty()) {
                // An unknown instance and a database failure both give null, so callers cannot
                // tell them apart.
                return null;
            }
            Object[] p = procs.get(0);
            // The indexes follow the PROC_SEL column order; a null status or time becomes 0.
            DebugStatus.Process process = new DebugStatus.Process((String) p[0], (String) p[1], (String) p[2],
                (String) p[3], asInt(p[4]), asLong(p[5]), asLong(p[6]));
            List<DebugStatus.Step> steps = new ArrayList<DebugStatus.Step>();
            // Steps are numbered from 1 in SEQ order, so gaps in the stored SEQ values never reach
            // the caller.
            int sequence = 0;
            for (Object[] s : query(STEP_SEL, "DBG_STEP_SEL", pid, pid)) {
                String stepPid = (String) s[2];
                // A step of pid itself gets a null instance; a step of a container keeps that
                // container's id. For example, a step recorded under container c1 of p1 reports
                // c1.
                steps.add(new DebugStatus.Step(++sequence, (String) s[1], pid.equals(stepPid) ? null : stepPid,
                    asIter(s[3]), asIter(s[4]), (String) s[5], (String) s[6], asInt(s[7]), asLong(s[8]), asLong(s[9]),
                    asInt(s[10]) == 1, asInt(s[11]) == 1));
            }
            return new DebugStatus(process, steps);
        } catch (SQLException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
            return null;
        }
    }

    /**
     * @return true when the debugger holds a step of the process
     */
    public static boolean hasEligibleSteps(String pid) {
        try {
            List<Object[]> rows = query(STEP_HAS_ELIGIBLE, "DBG_STEP_HAS_ELIGIBLE", pid);
            // Any held step of this exact instance counts; steps of its containers are not
            // included.
            return !rows.isEmpty() && asInt(rows.get(0)[0]) > 0;
        } catch (SQLException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
            return false;
        }
    }

    /**
     * @return the running user-task steps of a run, each {pid, stepId, modelId}; never null
     */
    public static List<String[]> getRunningCAFSteps(String runId) {
        List<String[]> steps = new ArrayList<String[]>();
        try {
            // Each row is copied into a three-string array in the STEP_CAF column order.
            for (Object[] row : query(STEP_CAF, "DBG_STEP_CAF", runId)) {
                steps.add(new String[] {(String) row[0], (String) row[1], (String) row[2]});
            }
        } catch (SQLException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        }
        return steps;
    }

    /**
     * Delete the debugger records of a run.
     */
    public static void cleanupRun(String runId) {
        try {
            for (int i = 0; i < CLEANUP_RUN.length; i++) {
                // Each statement gets its own handle, "DBG_CLEANUP_RUN0" to "DBG_CLEANUP_RUN2".
                // Steps are deleted first, then tracks, then processes, and a failure skips the
                // deletes after it.
                update(CLEANUP_RUN[i], "DBG_CLEANUP_RUN" + i, runId);
            }
        } catch (SQLException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        }
    }

    /**
     * Delete the debugger records made before the given date.
     */
    public static void cleanUpTables(Date before) throws ServiceException {
        try {
            for (int i = 0; i < CLEANUP.length; i++) {
                // before must not be null. A failure is rethrown as a ServiceException instead of
                // being logged, and the later tables are not cleaned.
                update(CLEANUP[i], "DBG_CLEANUP" + i, new Timestamp(before.getTime()));
            }
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }
}
