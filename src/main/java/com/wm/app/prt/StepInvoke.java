package com.wm.app.prt;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.util.ThreadUtils;
import com.wm.data.IData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An interruptible invocation of a step's service. It is registered for the instance and step,
 * run on a server thread while the step's own thread waits in getOutput(), and can be killed by a
 * step timeout or an interrupting boundary event: the service thread is interrupted and the
 * waiting step gets no output, so it sends nothing on.
 */
public class StepInvoke implements Runnable {

    /**
     * One invocation per instance and step, keyed as in key(); registering again for the same pair
     * replaces the earlier entry.
     */
    private static final Map<String, StepInvoke> registered = new ConcurrentHashMap<String, StepInvoke>();

    private final String pid;
    private final BaseStep stepDef;
    private final Integer stepIter;
    private final String svc;
    private final IData pipe;
    private Thread runner;
    private boolean done;
    private boolean killed;
    private IData output;
    private Throwable error;

    private StepInvoke(String pid, BaseStep stepDef, Integer stepIter, String svc, IData pipe) {
        this.pid = pid;
        this.stepDef = stepDef;
        this.stepIter = stepIter;
        this.svc = svc;
        this.pipe = pipe;
    }

    /**
     * Registers an interruptible invocation of svc for the agent's instance and step; the agent's
     * context then hands it out. The protocol of the request travels with the thread's invoke state.
     */
    public static void addStepInvoke(StepDispatcherAgent sda, String svc, IData inPipe, ProtocolInfoIf protocolInfo) {
        StepDispatcherContext ctx = sda.ctx;
        StepInvoke si = new StepInvoke(ctx.getPid(), ctx.getStepDef(), ctx.getStepIter(), svc, inPipe);
        // The put replaces any invocation still registered for this instance and step, so killStep
        // reaches only the newest one.
        registered.put(key(ctx.getPid(), ctx.getStepDef()), si);
        ctx.setStepInvoke(si);
    }

    /** Unregisters si (or whatever is registered for pid and step when si is null). */
    public static void removeStepInvoke(String pid, BaseStep step, StepInvoke si) {
        if (si == null) {
            registered.remove(key(pid, step));
        } else {
            // Removes the entry only while it still maps to si, so a newer invocation registered
            // under the same key stays.
            registered.remove(key(pid, step), si);
        }
    }

    /** Kills the invocation registered for pid and step, if any. */
    public static void killStep(String pid, BaseStep stepDef) {
        if (stepDef == null) {
            return;
        }
        // Removing before killing means a second killStep for the same pair finds nothing and logs
        // nothing.
        StepInvoke si = registered.remove(key(pid, stepDef));
        if (si != null) {
            MessageLogger.logExecution(stepDef.getFrag() == null ? null : stepDef.getFrag().getModelIdentifier(),
                                       pid, 5, PRTMessageConstants.TO_KILLSTEPTHR, pid, stepDef.getStepId());
            si.kill();
        }
    }

    public void run() {
        synchronized (this) {
            // Killed before it started: done is already set, so the service is never invoked.
            if (done) {
                return;
            }
            // Recorded under the lock so that kill() can interrupt this thread while the service
            // runs.
            runner = Thread.currentThread();
        }
        ThreadUtils.started();
        IData result = null;
        Throwable failure = null;
        try {
            result = IntegrationServer.invokeWrapper(pid, stepDef.getStepId(), stepIter, svc, pipe,
                                                     stepDef.getStepRetryCount(), stepDef.getStepRetryInterval());
        } catch (Throwable t) {
            failure = t;
        } finally {
            ThreadUtils.finished();
        }
        synchronized (this) {
            runner = null;
            // When kill() got here first, the result and failure are dropped and getOutput()
            // returns null.
            if (!done) {
                output = result;
                error = failure;
                done = true;
                notifyAll();
            }
        }
        // Clears an interrupt kill() may have left on this server thread. After runner is reset,
        // no further interrupt can arrive.
        Thread.interrupted();
    }

    /** Waits for the service; null when the invocation was killed, its failure as a ProcessException. */
    public synchronized IData getOutput() throws ProcessException {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Keeps the waiting thread's interrupt status for its callers.
                Thread.currentThread().interrupt();
                throw new ProcessException(e, PRTExceptionConstants.EXC_SVCERR, svc);
            }
        }
        // A killed invocation never stores an error, so it yields null rather than a failure.
        if (killed) {
            return null;
        }
        if (error instanceof ProcessException) {
            throw (ProcessException) error;
        }
        if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
        // Checked exceptions and Errors are wrapped; ProcessException and unchecked exceptions are
        // rethrown as they are.
        if (error != null) {
            throw new ProcessException(error, PRTExceptionConstants.EXC_SVCERR, svc);
        }
        return output;
    }

    private synchronized void kill() {
        // A kill after the service finished changes nothing; its output or failure stays.
        if (done) {
            return;
        }
        killed = true;
        done = true;
        if (runner != null) {
            runner.interrupt();
        }
        notifyAll();
    }

    private static String key(String pid, BaseStep step) {
        // For example, pid "P1" and step id "S2" give "P1||S2"; a null step gives "P1||null".
        return pid + "||" + (step == null ? null : step.getStepId());
    }
}
