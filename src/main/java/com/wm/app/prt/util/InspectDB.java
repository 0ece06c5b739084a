/*
 * Builds one IData report for a process instance iteration from engine storage and the audit
 * database. Audit rows are collected first, so they appear even when storage has no model for the
 * instance; in that case the report ends with the text of a ProcessStatus built with code 0.
 * Otherwise the model's quality of service sets the volatile-tracking flag, which is passed to the
 * status, stack, thread-count, step-state and event lookups. Steps are taken from the model index,
 * and a step is listed only when its state differs from the starting values.
 */
package com.wm.app.prt.util;

import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.StepSuspension;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored state of one process instance, for diagnosis: its model, status, track count,
 * stack, custom id, suspended steps, and the state and queued events of every step that has any;
 * and its audit records (PRA_Process, oldest first, column names in lower case).
 */
public final class InspectDB {

    /**
     * Ordering by AUDITTIME is what makes the audit records in the report appear in time order.
     */
    private static final String PROC_SEL = "select * from PRA_PROCESS where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITTIME";

    private InspectDB() {
    }

    public static IData inspectDB(String instanceId, int instanceIter) throws ProcessException {
        // The combined id is the key for every Storage lookup below, while the audit query uses
        // the two parts separately.
        String pid = AuditLogging.combineIds(instanceId, instanceIter);
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        IDataUtil.put(c, "ProcessInstanceID", instanceId);
        IDataUtil.put(c, "InstanceIteration", String.valueOf(instanceIter));
        IDataUtil.put(c, "PRA_Process", auditRows(instanceId, instanceIter));
        ModelIdentifier mid = Storage.getModelId(pid);
        if (mid == null) {
            IDataUtil.put(c, "Status", new ProcessStatus(pid, 0).toString());
            c.destroy();
            return out;
        }
        QualityOfService qos = Storage.getModelQoS(mid);
        boolean vol = qos.isVolatileTracking();
        ProcessStatus status = Storage.getStatus(pid, false, vol);
        ProcessData stack = Storage.getProcessStack(pid, vol);
        IDataUtil.put(c, "ProcessModelID", mid.getModelId());
        IDataUtil.put(c, "ProcessModelVersion", mid.getModelVersion());
        IDataUtil.put(c, "Status", status.toString());
        IDataUtil.put(c, "StatusCode", String.valueOf(status.getStatus()));
        IDataUtil.put(c, "TrackCount", String.valueOf(Storage.getProcessThreadCount(pid, vol)));
        IDataUtil.put(c, "CustomID", Storage.getCustomID(pid));
        // With no stored stack, the ProcessStack entry is null rather than an empty document.
        IDataUtil.put(c, "ProcessStack", stack == null ? null : stack.getIData());

        List<IData> suspended = new ArrayList<IData>();
        for (StepSuspension s : Storage.getSuspensionList(pid)) {
            suspended.add(IDataFactory.create(new Object[][] { { "SubprocessInstanceID", s.getSpid() }, { "StepID", s.getSid() } }));
        }
        // An instance with no suspensions gets an empty array here, not null.
        IDataUtil.put(c, "SuspendedSteps", suspended.toArray(new IData[suspended.size()]));

        List<IData> steps = new ArrayList<IData>();
        for (String sid : ModelIndexer.getStepIds(mid)) {
            StepState state = Storage.getStepState(pid, sid, vol);
            List<String> events = new ArrayList<String>();
            // Only the event identifiers are reported; the values they map to are ignored.
            for (EventIdentifier id : Storage.getStepEventTypes(pid, sid, null, vol).keySet()) {
                events.add(id.toString());
            }
            // A step counts as untouched when its try count is 1, its loop counter is 0, its join
            // state is empty and it has no queued event. For example, a step with try count 2 is
            // listed even if everything else is at its starting value.
            if (state.getTryCount() != 1 || state.getLoopCounter() != 0 || !state.getJoinState().isEmpty() || !events.isEmpty()) {
                steps.add(IDataFactory.create(new Object[][] {
                    { "StepID", sid },
                    { "NextStepIteration", String.valueOf(state.getTryCount()) },
                    { "LoopCounter", String.valueOf(state.getLoopCounter()) },
                    { "JoinState", state.getJoinState().isEmpty() ? null : state.getJoinState().toString() },
                    { "QueuedEvents", events.toArray(new String[events.size()]) } }));
            }
        }
        IDataUtil.put(c, "Steps", steps.toArray(new IData[steps.size()]));
        c.destroy();
        return out;
    }

    /** The PRA_PROCESS rows of the instance iteration; null when there are none. */
    private static IData[] auditRows(String instanceId, int instanceIter) throws ProcessException {
        // With no audit connection, the PRA_Process entry becomes null and the rest of the report
        // is still built.
        Connection conn = StorageJDBC.connectToProcessAudit();
        if (conn == null) {
            return null;
        }
        ResultSet set = null;
        try {
            PreparedStatement stmt = StorageJDBC.getStatementFromProcessAudit(conn, PROC_SEL, "PRA_INSPECT_PROC");
            stmt.setString(1, instanceId);
            stmt.setInt(2, instanceIter);
            set = stmt.executeQuery();
            ResultSetMetaData meta = set.getMetaData();
            List<IData> rows = new ArrayList<IData>();
            while (set.next()) {
                IData row = IDataFactory.create();
                IDataCursor rc = row.getCursor();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Lower-casing the labels keeps the keys the same whatever case the database
                    // uses for identifiers. Every column is read as a String.
                    IDataUtil.put(rc, meta.getColumnLabel(i).toLowerCase(), set.getString(i));
                }
                rc.destroy();
                rows.add(row);
            }
            return rows.isEmpty() ? null : rows.toArray(new IData[rows.size()]);
        } catch (SQLException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            // Runs on success and on failure, so the connection and result set are always handed
            // back. A SQLException surfaces as an EXC_STORAGE ProcessException.
            StorageJDBC.disposeProcessAuditConnection(conn, set);
        }
    }
}
