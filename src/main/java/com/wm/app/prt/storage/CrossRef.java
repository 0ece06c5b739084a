/*
 * Maps correlation ids to process instance ids, either in an in-memory map for instances with
 * volatile tracking or in the WMPRTXREF table. correlate derives the correlation id from a step's
 * correlation service or field, asks lookup for an existing mapping and, when there is none and
 * the step may start an instance, records a new pid through map. unmap removes the mappings of a
 * pid, getPidFromCid searches both stores, and repointVolatile moves in-memory mappings to a new
 * iteration. Each database call opens its own process engine connection and disposes of it in a
 * finally block.
 */
package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.IsUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Cross references from correlation ids to process instance ids (pid with iteration). Mapping
 * type 0 is a correlation id, 1 a document-exchange conversation id. Mappings of instances with
 * volatile tracking are kept in memory, the others in WMPRTXREF of the process engine database.
 */
public final class CrossRef {

    /** Keys of a step's IData naming its correlation settings. */
    public static final String KEY_STEP_CORR_SERVICE = "correlationService";
    public static final String KEY_STEP_CORR_FIELD = "correlationField";

    /**
     * Reads the mapping of one type and id; select uses only the first row returned.
     */
    private static final String XR_SEL = "select INSTANCEID from WMPRTXREF where MAPPINGTYPE = ? and CORRELATIONID = ?";
    /**
     * Matches every mapping type, unlike XR_SEL, so getPidFromCid can collect both kinds.
     */
    private static final String XR_SEL_CID = "select INSTANCEID from WMPRTXREF where CORRELATIONID = ?";
    private static final String XR_INS = "insert into WMPRTXREF (MAPPINGTYPE,CORRELATIONID,INSTANCEID,MODELID,MODELVERSION,CREATETIME) values (?,?,?,?,?,?)";
    /**
     * Overwrites pid, model and time of an existing row; map falls back to an insert when this
     * updates no row.
     */
    private static final String XR_REPLACE = "update WMPRTXREF set INSTANCEID = ?, MODELID = ?, MODELVERSION = ?, CREATETIME = ? where MAPPINGTYPE = ? and CORRELATIONID = ?";
    private static final String XR_DEL = "delete from WMPRTXREF where INSTANCEID = ?";
    /**
     * Matches the exact pid or the pid followed by ':' and anything, with '!' as the LIKE escape,
     * so '%' and '_' in a pid match only themselves.
     */
    private static final String XR_DEL_ITERS = "delete from WMPRTXREF where INSTANCEID = ? or INSTANCEID like ? escape '!'";

    /** Volatile mappings: mapping type and correlation id to pid. */
    private static final ConcurrentMap<String, String> volatileRefs = new ConcurrentHashMap<String, String>();

    private CrossRef() {}

    /** Outcome of a correlation, mapping or lookup. */
    public static class Result {
        /** The correlated pid, or null. */
        public String pid;
        /** A new mapping was made; from correlate, the pid is for a new instance. */
        public boolean isnewpid;
        /** The pid runs another version of the model (set by the caller). */
        public boolean versionChanged;
        /** The step has no correlation settings. */
        public boolean noCorrelationProperties;
    }

    /**
     * Type 1 with id "abc" gives "1|abc"; the type prefix keeps the same id of the two mapping
     * types apart in one map.
     */
    private static String key(int mappingType, String correlationId) {
        return mappingType + "|" + correlationId;
    }

    /**
     * Find the instance a document belongs to through the step's correlation settings: the
     * correlation service (invoked with DocumentName, DocumentType and Document; it returns
     * ProcessCorrelationID and, optionally, CorrelateAsTN) or the correlation field of the
     * document. When nothing is mapped yet, a start step (or a retry of retryPid) gets a new
     * pid, mapped to the correlation id.
     *
     * @return the result, never null
     */
    public static Result correlate(String retryPid, BaseStep sdef, String docName, String docType, IData doc,
                                   boolean replace, boolean volatileTracking)
        throws ProcessException, ISRuntimeException {
        // Starts with a null pid and all flags false; it is returned unchanged when the document
        // cannot be placed.
        Result result = new Result();
        // The model is used only for logging and for the model columns of a new database mapping;
        // it stays null when the step has no frag.
        ModelIdentifier mid = sdef.getFrag() != null ? sdef.getFrag().getModelIdentifier() : null;
        String svc = null;
        String field = null;
        IData stepData = sdef.getIData();
        if (stepData != null) {
            IDataCursor sc = stepData.getCursor();
            svc = IDataUtil.getString(sc, KEY_STEP_CORR_SERVICE);
            field = IDataUtil.getString(sc, KEY_STEP_CORR_FIELD);
            sc.destroy();
        }
        int mappingType = 0;
        String cid;
        // A correlation service wins over a correlation field when both are set.
        if (svc != null && svc.length() > 0) {
            MessageLogger.logExecution(retryPid, 5, PRTMessageConstants.SD_CORRELATE, retryPid, mid, svc);
            IData in = IDataFactory.create();
            IDataCursor ic = in.getCursor();
            IDataUtil.put(ic, PRTConstants.KEY_CORR_DOCNAME, docName);
            IDataUtil.put(ic, PRTConstants.KEY_CORR_DOCTYPE, docType);
            IDataUtil.put(ic, PRTConstants.KEY_CORR_DOC, doc);
            ic.destroy();
            IData out;
            try {
                out = IntegrationServer.invoke(svc, in);
            } catch (Exception e) {
                MessageLogger.exceptionExecution(retryPid, PRTMessageConstants.SD_CORRELATE_ERR, e, retryPid, mid, svc);
                throw new ProcessException(e, PRTExceptionConstants.EXC_CR_CONNFAIL);
            }
            // A null service output is read as the input pipeline instead of failing.
            IDataCursor oc = (out != null ? out : in).getCursor();
            cid = IDataUtil.getString(oc, PRTConstants.KEY_CORR_ID);
            // CorrelateAsTN true selects mapping type 1; when absent it defaults to false and type
            // 0 stays.
            if (IDataUtil.getBoolean(oc, PRTConstants.KEY_CORR_MAPASTN, false)) {
                mappingType = 1;
            }
            oc.destroy();
            // Only a service result is checked here; an id taken from a field is checked by map,
            // and only when map is reached.
            if (cid != null && cid.length() > PRTConstants.MAX_CID_LENGTH) {
                throw new ProcessException(PRTExceptionConstants.EXC_SD_CIDLONG, svc,
                                           Integer.valueOf(cid.length()), Integer.valueOf(PRTConstants.MAX_CID_LENGTH));
            }
        } else if (field != null && field.length() > 0) {
            MessageLogger.logExecution(retryPid, 5, PRTMessageConstants.SD_CORRELATE_FIELD, retryPid, mid, field);
            // The field is a path into the document; a non-string value is used by its text, for
            // example Integer 42 gives "42".
            Object value = IsUtils.accessVariableInQName(doc, field);
            if (value == null) {
                throw new ProcessException(PRTExceptionConstants.EXC_CR_NO_FIELD, field, docName != null ? docName : docType);
            }
            cid = value.toString();
        } else {
            result.noCorrelationProperties = true;
            return result;
        }

        // Only a start step, or a retry that already has a pid, may get a new instance.
        boolean mayCreate = sdef.getIsStart() || retryPid != null;
        if (cid == null) {
            // no correlation id: only a new instance can take the document
            if (mayCreate) {
                // A retry keeps its own pid; nothing is recorded, since there is no id to map.
                result.pid = retryPid != null ? retryPid : newPid();
                result.isnewpid = true;
            }
            return result;
        }
        Result existing = lookup(mappingType, cid, volatileTracking);
        // With replace an existing mapping is not returned: a start step or retry remaps the id,
        // and any other step gets an empty result.
        if (existing != null && !replace) {
            MessageLogger.logExecution(existing.pid, 5, 305, existing.pid, mid);
            return existing;
        }
        if (mayCreate) {
            // Without replace, map may hand back a pid mapped meanwhile by another caller, with
            // isnewpid false.
            return map(mappingType, cid, retryPid != null ? retryPid : newPid(), replace, volatileTracking, mid);
        }
        // A step that cannot create an instance and finds no mapping gets a null pid, with
        // noCorrelationProperties false to tell it from a step without settings.
        return result;
    }

    private static String newPid() {
        // A fresh unique id combined with iteration 1.
        return AuditLogging.combineIds(AuditLogging.newUniqueId(), 1);
    }

    /**
     * Map a correlation id to a pid. Without replace an existing mapping is kept and returned.
     *
     * @return the mapped pid; isnewpid tells whether a new mapping was made
     */
    public static Result map(int mappingType, String correlationId, String pid, boolean replace,
                             boolean volatileTracking, ModelIdentifier mid)
        throws ProcessException, ISRuntimeException {
        // correlationId must not be null; both stores share this length limit.
        if (correlationId.length() > PRTConstants.MAX_CID_LENGTH) {
            throw new ProcessException(PRTExceptionConstants.EXC_SD_CIDLONG2,
                                       Integer.valueOf(correlationId.length()), Integer.valueOf(PRTConstants.MAX_CID_LENGTH));
        }
        Result result = new Result();
        result.pid = pid;
        // Volatile mappings never touch the database, and the model identifier is not stored.
        if (volatileTracking) {
            String key = key(mappingType, correlationId);
            if (replace) {
                volatileRefs.put(key, pid);
                result.isnewpid = true;
            } else {
                // putIfAbsent is atomic, so of two concurrent first mappings one wins; the other
                // gets the winner's pid and isnewpid false.
                String prev = volatileRefs.putIfAbsent(key, pid);
                result.isnewpid = prev == null;
                if (prev != null) {
                    result.pid = prev;
                }
            }
            return result;
        }
        Connection conn = StorageJDBC.connectToProcessEngine();
        // Unlike lookup and unmap, which answer null and false, map fails when no connection is
        // available.
        if (conn == null) {
            throw new ProcessException(PRTExceptionConstants.EXC_CR_CONNFAIL);
        }
        try {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            String modelId = mid != null ? mid.getModelId() : null;
            String modelVersion = mid != null ? mid.getModelVersion() : null;
            // With replace the update runs first; if it changes no row, because the id was never
            // mapped, the insert below creates the row.
            if (replace) {
                PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, XR_REPLACE, "WMPRTXREF_REPLACE");
                stmt.setString(1, pid);
                stmt.setString(2, modelId);
                stmt.setString(3, modelVersion);
                stmt.setTimestamp(4, now);
                stmt.setInt(5, mappingType);
                stmt.setString(6, correlationId);
                if (stmt.executeUpdate() > 0) {
                    result.isnewpid = true;
                    return result;
                }
            }
            PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, XR_INS, "WMPRTXREF_INS");
            stmt.setInt(1, mappingType);
            stmt.setString(2, correlationId);
            stmt.setString(3, pid);
            stmt.setString(4, modelId);
            stmt.setString(5, modelVersion);
            stmt.setTimestamp(6, now);
            // A unique constraint violation means the id was mapped concurrently; the stored pid
            // is returned with isnewpid false, or the given pid if that row is gone again.
            try {
                stmt.executeUpdate();
                result.isnewpid = true;
            } catch (SQLIntegrityConstraintViolationException e) {
                // mapped meanwhile by someone else: that mapping stands
                String existing = select(conn, mappingType, correlationId);
                if (existing != null) {
                    result.pid = existing;
                }
            }
            return result;
        } catch (SQLException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_CR_CONNFAIL);
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, null);
        }
    }

    private static String select(Connection conn, int mappingType, String correlationId) throws SQLException {
        PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, XR_SEL, "WMPRTXREF_SEL");
        stmt.setInt(1, mappingType);
        stmt.setString(2, correlationId);
        ResultSet set = stmt.executeQuery();
        try {
            // Only the first row counts, and blanks around the stored pid are trimmed.
            return set.next() ? set.getString(1).trim() : null;
        } finally {
            set.close();
        }
    }

    /**
     * @return the mapping of the correlation id, or null when there is none
     */
    public static Result lookup(int mappingType, String correlationId, boolean volatileTracking)
        throws ProcessException, ISRuntimeException {
        String pid;
        if (volatileTracking) {
            pid = volatileRefs.get(key(mappingType, correlationId));
        } else {
            Connection conn = StorageJDBC.connectToProcessEngine();
            // Without a connection the id counts as unmapped, so correlate may go on to map.
            if (conn == null) {
                return null;
            }
            try {
                pid = select(conn, mappingType, correlationId);
            } catch (SQLException e) {
                throw new ProcessException(e, PRTExceptionConstants.EXC_CR_CONNFAIL);
            } finally {
                StorageJDBC.disposeProcessEngineConnection(conn, null);
            }
        }
        if (pid == null) {
            return null;
        }
        Result result = new Result();
        result.pid = pid;
        return result;
    }

    /**
     * Remove the mappings to a pid; a pid without iteration removes those of all its iterations.
     *
     * @return true if a mapping was removed
     */
    public static boolean unmap(String pid, boolean volatileTracking) throws ProcessException, ISRuntimeException {
        // A pid without an iteration also stands for all of its iterations.
        boolean allIterations = !AuditLogging.hasIteration(pid);
        if (volatileTracking) {
            boolean removed = false;
            // Removing through the iterator of the concurrent map is allowed while other threads
            // keep adding entries.
            for (Iterator<Map.Entry<String, String>> it = volatileRefs.entrySet().iterator(); it.hasNext();) {
                String mapped = it.next().getValue();
                // For pid "abc" this removes "abc", "abc:1" and "abc:2", but not "abcd".
                if (mapped.equals(pid) || (allIterations && mapped.startsWith(pid + ":"))) {
                    it.remove();
                    removed = true;
                }
            }
            return removed;
        }
        Connection conn = StorageJDBC.connectToProcessEngine();
        if (conn == null) {
            // Without a connection nothing is removed and false is returned.
            return false;
        }
        try {
            PreparedStatement stmt;
            if (allIterations) {
                stmt = StorageJDBC.getStatementFromProcessEngine(conn, XR_DEL_ITERS, "WMPRTXREF_DEL_ITERS");
                stmt.setString(1, pid);
                // Pid "a_b" becomes the pattern "a!_b:%", so the underscore matches only itself.
                stmt.setString(2, pid.replace("!", "!!").replace("%", "!%").replace("_", "!_") + ":%");
            } else {
                stmt = StorageJDBC.getStatementFromProcessEngine(conn, XR_DEL, "WMPRTXREF_DEL");
                stmt.setString(1, pid);
            }
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_CR_DELFAIL, pid);
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, null);
        }
    }

    /**
     * @return the pids mapped to the correlation id, of any mapping type (String[], maybe empty)
     */
    public static Object getPidFromCid(String cid) throws ProcessException {
        // The linked set drops a pid found in both stores and lists in-memory pids first.
        Set<String> pids = new LinkedHashSet<String>();
        for (int type = 0; type <= 1; type++) {
            String pid = volatileRefs.get(key(type, cid));
            if (pid != null) {
                pids.add(pid);
            }
        }
        // Without a connection only the in-memory pids are returned.
        Connection conn = StorageJDBC.connectToProcessEngine();
        if (conn != null) {
            ResultSet set = null;
            try {
                PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, XR_SEL_CID, "WMPRTXREF_SEL_CID");
                stmt.setString(1, cid);
                set = stmt.executeQuery();
                while (set.next()) {
                    pids.add(set.getString(1).trim());
                }
            } catch (SQLException e) {
                throw new ProcessException(e, PRTExceptionConstants.EXC_CR_CONNFAIL);
            } finally {
                StorageJDBC.disposeProcessEngineConnection(conn, set);
            }
        }
        // A String array is returned typed as Object; it is empty when nothing is mapped.
        return pids.toArray(new String[0]);
    }

    /**
     * Repoint volatile mappings from oldPid to newPid (a new iteration of the instance).
     */
    static void repointVolatile(String oldPid, String newPid) {
        for (Map.Entry<String, String> entry : volatileRefs.entrySet()) {
            if (entry.getValue().equals(oldPid)) {
                // The three-argument replace changes an entry only while it still maps to oldPid,
                // so a concurrent remap is not overwritten.
                volatileRefs.replace(entry.getKey(), oldPid, newPid);
            }
        }
    }
}
