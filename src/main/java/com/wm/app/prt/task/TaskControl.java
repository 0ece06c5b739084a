/*
 * Pushes each lifecycle change of a process instance to the task engine as one controlTasks call
 * that carries a control word, and also lets callers search an instance's tasks and reprioritise
 * them. instance() is the single place that turns a pid into the engine's ProcessInstanceID and
 * ProcessIteration, and every request starts from it. Only the control path checks the fragment
 * and swallows failures. searchTasks and updateTasks let ProcessException reach the caller.
 */
package com.wm.app.prt.task;

import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user tasks of an instance in step with the instance, through the task engine's
 * client services (folder wm.task.taskclient). Control failures are logged and do not stop the
 * instance change.
 */
public final class TaskControl {

    /**
     * The trailing colon lets a bare service name be appended to form the full service name.
     */
    private static final String CLIENT = "wm.task.taskclient:";

    private TaskControl() {
    }

    public static void completeTasks(PRTFragmentDef frag, String pid) {
        controlTasks(frag, pid, "complete");
    }

    public static void stopTasks(PRTFragmentDef frag, String pid) {
        // The engine's control word differs from the method name: a stop is sent as "suspend".
        controlTasks(frag, pid, "suspend");
    }

    public static void restartTasks(PRTFragmentDef frag, String pid) {
        // A restart is sent to the engine as "resume".
        controlTasks(frag, pid, "resume");
    }

    public static void cancelTasks(PRTFragmentDef frag, String pid) {
        controlTasks(frag, pid, "cancel");
    }

    public static void failTasks(PRTFragmentDef frag, String pid) {
        controlTasks(frag, pid, "fail");
    }

    /** The task engine's search result for the tasks of instance pid (its "tasks" list). */
    public static IData searchTasks(String pid) throws ProcessException {
        // Unlike controlTasks, a failed invoke is not caught here and reaches the caller.
        return IntegrationServer.invoke(CLIENT + "searchTasks", instance(pid));
    }

    /** Sets the priority of every task found by searchTasks; returns the ids of the tasks changed. */
    public static String[] updateTasks(IData tasks, String priority) throws ProcessException {
        List<String> updated = new ArrayList<String>();
        IDataCursor cursor = tasks.getCursor();
        // A result without a "tasks" list yields null, which the loop guard treats as no tasks, so
        // an empty array is returned.
        IData[] list = IDataUtil.getIDataArray(cursor, "tasks");
        cursor.destroy();
        for (int i = 0; list != null && i < list.length; i++) {
            IDataCursor tc = list[i].getCursor();
            String taskID = IDataUtil.getString(tc, "taskID");
            tc.destroy();
            // Entries without a taskID are skipped and left out of the returned ids.
            if (taskID != null) {
                // Each task is updated by a separate call; a ProcessException thrown part way
                // stops the loop, and the ids already updated are not returned.
                IntegrationServer.invoke(CLIENT + "updateTask",
                                         IDataFactory.create(new Object[][] { { "taskID", taskID }, { "priority", priority } }));
                updated.add(taskID);
            }
        }
        // Three tasks, one lacking a taskID, give an array of the other two ids.
        return updated.toArray(new String[updated.size()]);
    }

    private static void controlTasks(PRTFragmentDef frag, String pid, String control) {
        // With no fragment, or no user task steps, nothing is logged or invoked.
        if (frag == null || !frag.hasUserTaskSteps()) {
            return;
        }
        MessageLogger.logExecution(frag.getModelIdentifier(), pid, 5, PRTMessageConstants.TC_INVOKE_CONTROL_TASKS, pid, control);
        IData input = instance(pid);
        IDataCursor cursor = input.getCursor();
        // The control word is added next to the instance identifiers in the same input record.
        IDataUtil.put(cursor, "control", control);
        cursor.destroy();
        try {
            IntegrationServer.invoke(CLIENT + "controlTasks", input);
        } catch (Exception e) {
            MessageLogger.exceptionExecution(pid, PRTMessageConstants.TC_INVOKE_CONTROL_TASKS_ERR, e, pid);
        }
    }

    private static IData instance(String pid) {
        // A null iteration is sent as a null ProcessIteration; iteration 3 is sent as "3".
        Integer iteration = AuditLogging.getIteration(pid);
        return IDataFactory.create(new Object[][] {
            { "ProcessInstanceID", AuditLogging.getProcessID(pid) },
            { "ProcessIteration", iteration == null ? null : iteration.toString() } });
    }
}
