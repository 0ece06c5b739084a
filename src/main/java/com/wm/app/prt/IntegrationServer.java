package com.wm.app.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.util.ThreadUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.FwException;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The engine's access to the host server: invoking services by name and the invocation context. */
public final class IntegrationServer {

    private IntegrationServer() {
    }

    /** Runs service ns ("folder:service") on this thread and returns its output pipeline. */
    public static IData invoke(String ns, IData in) throws ProcessException {
        // Splits at the last colon: "a.b:svc" gives folder "a.b" and service "svc". With no colon,
        // the whole of ns is the service name.
        int colon = ns.lastIndexOf(':');
        try {
            return Service.doInvoke(ns.substring(0, Math.max(colon, 0)), ns.substring(colon + 1),
                                    in == null ? IDataFactory.create() : in);
        } catch (ISRuntimeException | ProcessException e) {
            throw e;
        } catch (Exception e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_SVCERR, ns);
        }
    }

    /**
     * Runs service ns on a server thread and returns at once. The service does not run on behalf
     * of the trigger (if any) that delivered the current invocation; a failure is logged.
     */
    public static void aSyncInvoke(final String ns, final IData in) throws ProcessException {
        // Paired with ThreadUtils.finished, which runs in the task's finally or below when
        // runTarget throws, so each started gets one finished.
        ThreadUtils.started();
        try {
            ThreadManager.runTarget(new Runnable() {
                public void run() {
                    try {
                        // The state belongs to the server thread. Clearing its trigger name keeps
                        // the service from running on behalf of the caller's trigger.
                        InvokeState state = InvokeState.getCurrentState();
                        if (state != null) {
                            state.setTriggerName(null);
                        }
                        invoke(ns, in);
                    } catch (Exception e) {
                        MessageLogger.exceptionGeneral(PRTMessageConstants.PRT_EXCEPTION, e);
                    } finally {
                        ThreadUtils.finished();
                    }
                }

                public String toString() {
                    return ns;
                }
            });
        } catch (RuntimeException e) {
            ThreadUtils.finished();
            throw new ProcessException(e, PRTExceptionConstants.EXC_SVCERR, ns);
        }
    }

    /**
     * Runs the service of step sid, retrying a failed invocation retryCount times, retryInterval
     * ms apart. A retry is given up when the server thread pool is at its threshold.
     */
    public static IData invokeWrapper(String pid, String sid, Integer stepIter, String svc, IData pipe,
                                      int retryCount, int retryInterval) throws ProcessException {
        // attempt counts from 1, so retryCount 2 allows up to 3 invocations. With 0 there is one
        // invocation and no retry-limit log.
        for (int attempt = 1; ; attempt++) {
            try {
                return invoke(svc, pipe);
            } catch (ProcessException e) {
                if (attempt > retryCount) {
                    if (retryCount > 0) {
                        JL.logExecution(2, PRTMessageConstants.IS_RETRYLIMIT, pid, sid, svc);
                    }
                    throw e;
                }
                if (ThreadUtils.threadPoolAtThreshold()) {
                    JL.logExecution(2, PRTMessageConstants.IS_THRESHOLD, pid, sid);
                    throw e;
                }
                MessageLogger.exceptionExecutionStep(pid, sid, stepIter, PRTMessageConstants.IS_SVC_RETRY, e, pid, sid,
                                                     Integer.valueOf(attempt), Integer.valueOf(retryCount), Integer.valueOf(retryInterval));
                try {
                    // A negative interval would make sleep throw, so it counts as 0.
                    Thread.sleep(Math.max(retryInterval, 0));
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before failing, so the caller can still see it.
                    Thread.currentThread().interrupt();
                    throw new ProcessException(ie, PRTExceptionConstants.EXC_TO_SLEEPFAIL, ie.getLocalizedMessage());
                }
            }
        }
    }

    /** The trigger that delivered the current invocation, null if none. */
    public static String getTriggerName() {
        InvokeState state = InvokeState.getCurrentState();
        return (state == null) ? null : state.getTriggerName();
    }

    /** Error document: time, error, localizedError, errorType, errorDump (stack trace). */
    public static IData getErrorInfo(Throwable t) {
        IData error = IDataFactory.create();
        IDataCursor cursor = error.getCursor();
        // A new formatter is made per call because a SimpleDateFormat must not be shared between
        // threads. The time is in the server's default zone.
        IDataUtil.put(cursor, "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date()));
        IDataUtil.put(cursor, "error", t.getMessage());
        IDataUtil.put(cursor, "localizedError", t.getLocalizedMessage());
        IDataUtil.put(cursor, "errorType", t.getClass().getName());
        IDataUtil.put(cursor, "errorDump", FwException.stack(t));
        cursor.destroy();
        return error;
    }

    /** The error document of e, plus the message and type of its root cause. */
    public static IData getDebugErrorInfo(Exception e) {
        IData error = getErrorInfo(e);
        Throwable root = e;
        // Stops at a cause that refers to itself.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        IDataCursor cursor = error.getCursor();
        IDataUtil.put(cursor, "rootError", root.getLocalizedMessage());
        IDataUtil.put(cursor, "rootErrorType", root.getClass().getName());
        cursor.destroy();
        return error;
    }
}
