package com.wm.app.prt.log;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.util.FwException;

/**
 * Logging of execution messages for an instance: to the server log when the execution facility
 * is enabled at the level, and to the instance's own log when its model has instance logging on.
 * The exception forms put the exception at {0} and the caller's arguments from {1}, log them as
 * errors (level 2) and the stack trace at level 8.
 */
public final class MessageLogger {

    private MessageLogger() {
    }

    /**
     * The caller supplies the model here, so the instance log check needs no lookup by pid.
     */
    public static void logExecution(ModelIdentifier mid, String pid, int level, int msgNum, Object... args) {
        JL.logExecution(level, msgNum, args);
        // With a null pid, the message goes only to the server log.
        if (pid != null && InstanceLogger.isModelLogging(mid)) {
            InstanceLogger.write(mid, pid, level, MessageUtil.getExecutionMsg(msgNum, args));
        }
    }

    /**
     * Without a model identifier, toInstanceLog looks the model up from pid.
     */
    public static void logExecution(String pid, int level, int msgNum, Object... args) {
        JL.logExecution(level, msgNum, args);
        toInstanceLog(pid, level, msgNum, args);
    }

    public static void exceptionExecutionStep(String pid, String sid, Integer stepIter, int msgNum, Throwable t, Object... args) {
        exceptionExecution(pid, msgNum, t, args);
    }

    public static void exceptionExecution(String pid, int msgNum, Throwable t, Object... args) {
        // The exception goes at {0} and the caller's arguments follow from {1}.
        Object[] all = withException(t, args);
        JL.logExecution(2, msgNum, all);
        // The stack trace is logged as its own entry at level 8, apart from the error message.
        JL.logGeneral(8, PRTMessageConstants.PRT_MESSAGE, FwException.stack(t));
        // The instance log gets the formatted message with the exception, but not the stack trace.
        toInstanceLog(pid, 2, msgNum, all);
    }

    public static void exceptionGeneral(int msgNum, Throwable t) {
        JL.logGeneral(2, msgNum, t);
        JL.logGeneral(8, PRTMessageConstants.PRT_MESSAGE, FwException.stack(t));
    }

    public static void exceptionDebugger(int msgNum, Throwable t, Object... args) {
        JL.logDebugger(2, msgNum, withException(t, args));
        JL.logGeneral(8, PRTMessageConstants.PRT_MESSAGE, FwException.stack(t));
    }

    /** Writes to the instance log of pid when its model (known to this server) logs instances. */
    private static void toInstanceLog(String pid, int level, int msgNum, Object[] args) {
        if (pid == null) {
            return;
        }
        try {
            // Only instances whose model this server holds in memory get an instance log entry.
            ModelIdentifier mid = StorageMemory.getMidByPid(pid);
            if (mid != null && InstanceLogger.isModelLogging(mid)) {
                InstanceLogger.write(mid, pid, level, MessageUtil.getExecutionMsg(msgNum, args));
            }
        } catch (Exception e) {
            // an instance log entry is never worth failing the caller
        }
    }

    private static Object[] withException(Throwable t, Object[] args) {
        // Null args count as none: (t, null) gives {t}, and (t, "a", "b") gives {t, "a", "b"}.
        int n = (args == null) ? 0 : args.length;
        Object[] all = new Object[n + 1];
        all[0] = t;
        if (n > 0) {
            System.arraycopy(args, 0, all, 1, n);
        }
        return all;
    }
}
