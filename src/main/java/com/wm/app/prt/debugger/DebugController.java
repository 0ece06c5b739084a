package com.wm.app.prt.debugger;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditProcess;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.storage.DebugStorageJDBC;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point of the process debugger for the engine. It knows which process instances are being
 * debugged (each belongs to a run, a debugged process tree), decides whether a step is held, and
 * records the status of debugged instances and steps for the debugger services. For an instance
 * that is not being debugged every call returns at once.
 */
public final class DebugController {

    /**
     * One controller per engine; all debugger state lives in runs.
     */
    private static final DebugController INSTANCE = new DebugController();

    /** every pid of every run (roots, children, inline subprocesses) -> its run */
    private final Map<String, DebugRun> runs = new ConcurrentHashMap<String, DebugRun>();

    private DebugController() {
    }

    public static DebugController getInstance() {
        return INSTANCE;
    }

    // ---- runs

    /**
     * A debugged instance starts: with a parent that is being debugged it joins the parent's run,
     * otherwise it starts a run of its own.
     */
    public void startDebugProcess(String pid, String modelId, String parentPid) {
        // With no parent, or a parent that is not being debugged, a new run starts. parentPid is
        // then cleared so the instance is stored as a root.
        DebugRun run = parentPid == null ? null : runs.get(parentPid);
        if (run == null) {
            run = new DebugRun(pid);
            parentPid = null;
        }
        run.addProcess(pid, modelId, parentPid, false);
        // Registered after addProcess, so a lookup by pid finds a run that already holds the
        // process.
        runs.put(pid, run);
        try {
            // A storage failure is logged as debugger 5003 and does not stop the instance. The
            // start status is logged either way.
            DebugStorageJDBC.startProcess(run.getRunId(), pid, modelId, parentPid, run.getModelId(parentPid), false);
        } catch (ProcessException e) {
            MessageLogger.exceptionDebugger(5003, e, pid);
        }
        DebugStorageJDBC.logProcessStatus(pid, System.currentTimeMillis(), 0L, AuditProcess.STARTED);
    }

    /** An inline subprocess of a debugged instance starts; it is debugged with it. */
    public void startDebugContainer(String containerPid, String pid) {
        // pid is the debugged parent and containerPid the new inline subprocess. If the parent is
        // not being debugged, nothing happens.
        DebugRun run = runs.get(pid);
        if (run == null) {
            return;
        }
        String modelId = run.getModelId(pid);
        // The container is recorded under the parent's model id.
        run.addProcess(containerPid, modelId, pid, true);
        runs.put(containerPid, run);
        try {
            DebugStorageJDBC.startProcess(run.getRunId(), containerPid, modelId, pid, modelId, true);
        } catch (ProcessException e) {
            MessageLogger.exceptionDebugger(5003, e, containerPid);
        }
    }

    /** The run of any pid of a debugged tree, or null when the pid is not being debugged. */
    public DebugRun getRun(String pid) {
        // A null pid is answered here because ConcurrentHashMap.get throws on a null key.
        return pid == null ? null : runs.get(pid);
    }

    public String getRunId(String pid) {
        DebugRun run = getRun(pid);
        return run == null ? null : run.getRunId();
    }

    /** Forgets the run the pid belongs to and deletes its debug records. */
    public void cleanupInstance(String pid) {
        DebugRun run = getRun(pid);
        if (run != null) {
            // Every member pid is removed, so a cleanup through any pid ends the debugging of the
            // whole tree.
            for (String member : run.getPids()) {
                runs.remove(member);
            }
        }
        // Without a run, the pid itself is passed as the run id, so stored records are still
        // cleaned up after the map has been cleared.
        DebugStorageJDBC.cleanupRun(run != null ? run.getRunId() : pid);
    }

    // ---- tracks

    public void addStepInNewTrack(String pid, String modelId, String sid) {
        // A track with no parent and no source step.
        addStepInNewTrack(pid, modelId, sid, null, null, null, null);
    }

    public void addStepInNewTrack(String pid, String modelId, String sid, String parentPid, String parentSid, String srcPid, String srcSid) {
        DebugRun run = getRun(pid);
        if (run != null) {
            run.addStepInNewTrack(pid, sid, parentPid, parentSid, srcPid, srcSid);
        }
    }

    public void addStepInNewTrack(String pid, String modelId, String sid, String loopIter, String stepIter, String parentPid,
                                  String parentSid, String srcPid, String srcSid, boolean hasLoop) {
        addStepInNewTrack(pid, modelId, sid, parentPid, parentSid, srcPid, srcSid);
    }

    public void addStepInCurrentTrack(String pid, String modelId, String sid, String parentPid, String parentSid, String srcPid, String srcSid) {
        DebugRun run = getRun(pid);
        if (run != null) {
            run.addStepInCurrentTrack(pid, sid, parentPid, parentSid, srcPid, srcSid);
        }
    }

    public void addStepInCurrentTrack(String pid, String modelId, String sid, String loopIter, String stepIter, String parentPid,
                                      String parentSid, String srcPid, String srcSid, boolean hasLoop) {
        addStepInCurrentTrack(pid, modelId, sid, parentPid, parentSid, srcPid, srcSid);
    }

    // ---- held steps

    /** True when the step is to be held instead of run now. */
    public boolean shouldInterrupt(String pid, String sid, String loopIter, String stepIter, boolean isMessageBoundary) throws ProcessException {
        DebugRun run = getRun(pid);
        // An instance that is not being debugged is never held.
        return run != null && run.shouldInterrupt(pid, sid, loopIter, stepIter, isMessageBoundary);
    }

    /** Holds the step with what is needed to dispatch it again. */
    public void markEligibleStep(String pid, String sid, DebugStepContext ctx, String loopIter, String stepIter) {
        DebugRun run = getRun(pid);
        if (run != null) {
            run.markEligibleStep(pid, sid, ctx, loopIter, stepIter);
        }
    }

    public boolean isStepEligible(String pid, String sid, int loopIter, int stepIter) {
        DebugRun run = getRun(pid);
        // Iterations are compared as decimal strings, the form markEligibleStep is given: 3
        // matches "3".
        return run != null && run.getHeld(pid, sid, String.valueOf(loopIter), String.valueOf(stepIter)) != null;
    }

    /** The timeout type of the held step's context, or null. */
    public String getContextTimeoutType(String pid, String sid, int loopIter, int stepIter) {
        DebugRun run = getRun(pid);
        DebugStep step = run == null ? null : run.getHeld(pid, sid, String.valueOf(loopIter), String.valueOf(stepIter));
        return step == null ? null : step.context().getTimeoutType();
    }

    public void cleanupEligibleStepsOnInterruptOrCompletion(String pid) {
        DebugRun run = getRun(pid);
        if (run != null) {
            run.cleanupEligibleSteps(pid);
        }
    }

    /** The step has ended: its held boundary events no longer apply. */
    public void cleanupBoundaryEventContextAndStatus(String pid, String sid) {
        DebugRun run = getRun(pid);
        if (run != null) {
            run.cleanupBoundaryEvents(pid, sid);
        }
    }

    // ---- status log (times in ms, 0 for "not set")

    public void logStepStatus(String pid, String sid, String loopIter, String stepIter, boolean isUserTask, long startMs, long endMs, int status) {
        DebugRun run = getRun(pid);
        if (run != null) {
            // A null loop iteration counts as loop "0". run.iters returns the iterations to store
            // as its first and second elements.
            String[] iters = run.iters(pid, sid, loopIter == null ? "0" : loopIter, stepIter);
            DebugStorageJDBC.logStepStatus(run.getRunId(), pid, run.getModelId(pid), sid, iters[0], iters[1], isUserTask, startMs, endMs, status);
        }
    }

    /** Status of the step's latest iteration. */
    public void logStepStatus(String pid, String sid, boolean isUserTask, long startMs, long endMs, int status) {
        DebugRun run = getRun(pid);
        if (run != null) {
            // Both iterations null: run.iters picks the latest ones.
            String[] iters = run.iters(pid, sid, null, null);
            DebugStorageJDBC.logStepStatus(run.getRunId(), pid, run.getModelId(pid), sid, iters[0], iters[1], isUserTask, startMs, endMs, status);
        }
    }

    public void logProcessStatus(String pid, long startMs, long endMs, int status) {
        // Unlike startDebugProcess, nothing is stored for a pid that is not in a run.
        if (pid != null && runs.containsKey(pid)) {
            if (status == AuditProcess.CANCELLED || status == AuditProcess.FAILED || status == AuditProcess.FAILED_ESCALATED) {
                // cancelled or failed: its held steps will not run
                cleanupEligibleStepsOnInterruptOrCompletion(pid);
            }
            // Held steps are cleared before the status is stored.
            DebugStorageJDBC.logProcessStatus(pid, startMs, endMs, status);
        }
    }

    public void addStepErrorStackTrace(String pid, String sid, String loopIter, String stepIter, Throwable t) {
        DebugRun run = getRun(pid);
        // A null throwable records nothing.
        if (run != null && t != null) {
            StringWriter trace = new StringWriter();
            // The full printed trace, causes included, is stored as text.
            t.printStackTrace(new PrintWriter(trace));
            String[] iters = run.iters(pid, sid, loopIter == null ? "0" : loopIter, stepIter);
            DebugStorageJDBC.addStepErrorStackTrace(pid, sid, iters[0], iters[1], trace.toString());
        }
    }
}
