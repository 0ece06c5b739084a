package com.wm.app.prt.storage.cache;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.IDataCodingUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

/**
 * Receives every step audit record and writes it to the process audit database (PRA_PROCESS_STEP).
 * A record that cannot be written goes to the FailedProcessAuditCache, which retries it.
 */
public final class ProcessAuditCache extends BaseCache {

    private static final String CACHE_NAME = "ProcessAuditCache";

    /**
     * The eleven placeholders match positions 1 to 11 set in write; reordering columns means
     * reordering those setters.
     */
    private static final String STEP_INS = "insert into PRA_PROCESS_STEP (INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,STATUS,STEPSYSTEM,SUBPROCESSMODELID,EXTERNALID,PIPELINE,SERVERID,AUDITTIME) values (?,?,?,?,?,?,?,?,?,?,?)";

    private ProcessAuditCache() {}

    public static void init() {
        createCache(CACHE_NAME);
    }

    /**
     * Write a step audit record; if the audit database cannot take it, keep it for a retry.
     */
    public static void put(ProcessStepAudit rec) throws ProcessException {
        try {
            // Only an exception sends the record to the retry cache; a false return, meaning no
            // audit pool, keeps nothing.
            write(Collections.singletonList(rec));
        } catch (Exception e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.AL_ERR_LOG, e);
            FailedProcessAuditCache.add(rec);
        }
    }

    /**
     * Write records in one batch on a process audit connection.
     *
     * @return false when no process audit pool is configured (nothing is written)
     */
    static boolean write(List<ProcessStepAudit> recs) throws Exception {
        // A null connection means no process audit pool is configured.
        Connection conn = StorageJDBC.connectToProcessAudit();
        if (conn == null) {
            return false;
        }
        try {
            PreparedStatement stmt = StorageJDBC.getStatementFromProcessAudit(conn, STEP_INS, "PRA_PROCESS_STEP_INS");
            for (ProcessStepAudit rec : recs) {
                stmt.setString(1, rec.getProcessId());
                setInt(stmt, 2, rec.getIteration());
                stmt.setString(3, rec.getStepId());
                setInt(stmt, 4, rec.getStepIter());
                // Status is a primitive int and never null, unlike the Integer columns set through
                // setInt.
                stmt.setInt(5, rec.getStatus());
                setInt(stmt, 6, rec.getSystem());
                stmt.setString(7, rec.getSubprocessModelId());
                stmt.setString(8, rec.getExternalId());
                stmt.setBytes(9, encode(rec));
                // The server id is read at write time, so a retried record carries the server that
                // wrote it.
                stmt.setString(10, StorageJDBC.getServerId());
                // The record's own creation time, not the time of this write.
                stmt.setTimestamp(11, new Timestamp(rec.getAuditTime().getTime()));
                stmt.addBatch();
            }
            // All records go in one batch; in flush a failure keeps the whole list for the next
            // attempt.
            stmt.executeBatch();
        } finally {
            // The connection is given back even when the batch fails.
            StorageJDBC.disposeProcessAuditConnection(conn, null);
        }
        return true;
    }

    private static void setInt(PreparedStatement stmt, int pos, Integer value) throws java.sql.SQLException {
        // Null Integers become SQL NULL instead of failing on unboxing.
        if (value == null) {
            stmt.setNull(pos, Types.INTEGER);
        } else {
            stmt.setInt(pos, value.intValue());
        }
    }

    /** The pipeline bytes, or null; a pipeline that cannot be encoded is left out. */
    private static byte[] encode(ProcessStepAudit rec) {
        if (rec.getPipe() == null) {
            return null;
        }
        try {
            return IDataCodingUtil.binEncode(rec.getPipe());
        } catch (ProcessException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.AL_ERR_LOG, e);
            return null;
        }
    }
}
