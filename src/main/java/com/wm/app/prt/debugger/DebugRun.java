package com.wm.app.prt.debugger;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BoundaryEvent;
import com.wm.app.prt.storage.DebugStorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One debugged process tree: the root instance, its child processes and inline subprocesses.
 * It holds the breakpoints by model, the tracks (parallel branches) with where each stops next,
 * the held steps, and the output pipelines of the steps that ran.
 */
public class DebugRun {

    /** A track that stops only at breakpoints. */
    static final int NO_STOP = -1;

    /**
     * A track is shared by every step put on it, so changing its stopDepth changes where all of
     * them stop next. NO_STOP (-1) is below every depth, so such a track stops only at
     * breakpoints. Integer.MAX_VALUE stops at every step.
     */
    private static class Track {
        final String id;
        /** The track stops at a step whose process depth is at most this. */
        int stopDepth;

        Track(String id, int stopDepth) {
            this.id = id;
            this.stopDepth = stopDepth;
        }
    }

    /**
     * The depth is 0 for a root, and also for a process whose parent was never added.
     */
    private static class ProcessInfo {
        final String modelId;
        final int depth;
        /** For an inline subprocess: the process it runs in. */
        final String containerOf;

        ProcessInfo(String modelId, int depth, String containerOf) {
            this.modelId = modelId;
            this.depth = depth;
            this.containerOf = containerOf;
        }
    }

    private final String runId;
    /**
     * The whole map is swapped at once and read without the lock, so a reader sees either the old
     * set of breakpoints or the new one, never a mix.
     */
    private volatile Map<String, Set<String>> breakpoints = new HashMap<String, Set<String>>();
    private final Map<String, ProcessInfo> processes = new HashMap<String, ProcessInfo>();
    private final Map<String, Track> tracks = new HashMap<String, Track>();
    /** "pid:sid" -> track of that step */
    private final Map<String, Track> stepTracks = new HashMap<String, Track>();
    /** "pid:sid" -> {loopIter, stepIter} last logged */
    private final Map<String, String[]> lastIters = new HashMap<String, String[]>();
    /**
     * Insertion order makes the scans below return the earliest held step that matches.
     */
    private final Map<StepId, DebugStep> eligible = new LinkedHashMap<StepId, DebugStep>();
    private final Map<String, IData> pipeData = new HashMap<String, IData>();
    /**
     * A child is linked to its calling step only once, even when several steps report the same
     * caller.
     */
    private final Set<String> linkedChildren = new HashSet<String>();
    private int trackCount;
    /** Until the first held step is let go, new tracks stop at their first step. */
    private boolean holdAtStart = true;

    DebugRun(String runId) {
        this.runId = runId;
    }

    public String getRunId() {
        return runId;
    }

    /**
     * This makes null and the text "null" key the same, so "null", null and "1" all give the
     * iteration "1".
     */
    static String normIter(String iter) {
        return iter == null || "null".equals(iter) ? "1" : iter;
    }

    private static String key(String pid, String sid) {
        return pid + ":" + sid;
    }

    // ---- processes

    synchronized void addProcess(String pid, String modelId, String parentPid, boolean container) {
        // A parent that is not known counts as a root (depth 0). Only an inline subprocess records
        // its parent as containerOf.
        ProcessInfo parent = parentPid == null ? null : processes.get(parentPid);
        processes.put(pid, new ProcessInfo(modelId, parent == null ? 0 : parent.depth + 1, container ? parentPid : null));
    }

    synchronized Set<String> getPids() {
        return new HashSet<String>(processes.keySet());
    }

    synchronized String getModelId(String pid) {
        ProcessInfo info = processes.get(pid);
        return info == null ? null : info.modelId;
    }

    synchronized int getDepth(String pid) {
        ProcessInfo info = processes.get(pid);
        return info == null ? 0 : info.depth;
    }

    /** True when the step's process is pid or an inline subprocess of it. */
    private boolean belongsTo(String stepPid, String pid) {
        ProcessInfo info = processes.get(stepPid);
        // Only a direct inline subprocess of pid matches. One nested inside another does not.
        return stepPid.equals(pid) || (info != null && pid.equals(info.containerOf));
    }

    // ---- breakpoints

    /** Replaces all breakpoints: model id -> step ids. */
    public void setAllBreakpoints(Map<String, Set<String>> modelBreakpoints) {
        // The outer map and each inner set are copied, so later changes to the argument do not
        // reach the running checks.
        Map<String, Set<String>> copy = new HashMap<String, Set<String>>();
        for (Map.Entry<String, Set<String>> entry : modelBreakpoints.entrySet()) {
            copy.put(entry.getKey(), new HashSet<String>(entry.getValue()));
        }
        breakpoints = copy;
    }

    private boolean isBreakpoint(String pid, String sid) {
        // The model id is looked up under the run's lock. The breakpoint map itself needs no lock.
        Set<String> sids = breakpoints.get(getModelId(pid));
        return sids != null && sids.contains(sid);
    }

    // ---- tracks

    private Track findTrack(String pid, String sid) {
        if (pid == null || sid == null) {
            return null;
        }
        Track track = stepTracks.get(key(pid, sid));
        ProcessInfo info = processes.get(pid);
        if (track == null && info != null && info.containerOf != null) {
            // the step that started an inline subprocess belongs to the process it runs in
            track = stepTracks.get(key(info.containerOf, sid));
        }
        return track;
    }

    private Track newTrack(int stopDepth) {
        // Ids are numbered per run, as run#1, run#2 and so on, and are never reused.
        Track track = new Track(runId + "#" + (++trackCount), stopDepth);
        tracks.put(track.id, track);
        return track;
    }

    /**
     * Puts the step on a new track, which stops where the track it came from (or that of the
     * step that called its process, or its own earlier one) stops.
     */
    void addStepInNewTrack(String pid, String sid, String parentPid, String parentSid, String srcPid, String srcSid) {
        Track track;
        synchronized (this) {
            // a held step let go keeps what its track was told, before what its caller's says
            Track from = releasedTrack(pid, sid);
            if (from == null) {
                from = findTrack(srcPid, srcSid);
            }
            if (from == null) {
                from = findTrack(parentPid, parentSid);
            }
            if (from == null) {
                // a held step dispatched again keeps what its track was told
                from = stepTracks.get(key(pid, sid));
            }
            // When nothing to inherit is found, a new track stops at its first step only while
            // holdAtStart is still set. After that it stops only at breakpoints.
            track = newTrack(from != null ? from.stopDepth : (holdAtStart ? Integer.MAX_VALUE : NO_STOP));
            stepTracks.put(key(pid, sid), track);
        }
        // Storage is called outside the lock, so one database write does not block the other
        // threads of the run.
        setGo(track.id);
        linkChild(pid, parentPid, parentSid);
    }

    /** The track of the step when it was held and has been let go; null otherwise. */
    private Track releasedTrack(String pid, String sid) {
        // This is a linear scan over the held steps. A step that was let go stays in the map until
        // it passes shouldInterrupt, or until it is cleaned up.
        for (DebugStep step : eligible.values()) {
            StepId id = step.getStepId();
            if (step.isReleased() && id.getPid().equals(pid) && id.getBaseId().equals(sid)) {
                return tracks.get(step.getTrackId());
            }
        }
        return null;
    }

    /** Puts the step on the track of the step it came from; a new track when that is unknown. */
    void addStepInCurrentTrack(String pid, String sid, String parentPid, String parentSid, String srcPid, String srcSid) {
        boolean found;
        synchronized (this) {
            Track from = findTrack(srcPid, srcSid);
            found = from != null;
            if (found) {
                stepTracks.put(key(pid, sid), from);
            }
        }
        if (!found) {
            addStepInNewTrack(pid, sid, parentPid, parentSid, null, null);
            return;
        }
        linkChild(pid, parentPid, parentSid);
    }

    private void setGo(String trackId) {
        try {
            DebugStorageJDBC.setGoFlag(runId, trackId, true);
        } catch (ProcessException e) {
            MessageLogger.exceptionDebugger(5003, e, runId);
        }
    }

    /** Records on the calling step which child process it started. */
    private void linkChild(String pid, String parentPid, String parentSid) {
        String[] iters;
        synchronized (this) {
            // A link is skipped when there is no caller, when the step is in the caller's own
            // process, or when the child was already linked.
            if (parentPid == null || parentSid == null || parentPid.equals(pid) || !linkedChildren.add(pid)) {
                return;
            }
            iters = lastIters.get(key(parentPid, parentSid));
        }
        // The defaults "0" and "1" are the same ones iters uses when nothing was logged.
        DebugStorageJDBC.setStepChild(parentPid, parentSid, iters == null ? "0" : iters[0], iters == null ? "1" : iters[1], pid, false);
    }

    // ---- held steps

    /**
     * Whether the step must be held now: it is held and not let go yet, it has a breakpoint, or
     * its track stops at it. A step that was let go runs, and is no longer held.
     */
    boolean shouldInterrupt(String pid, String sid, String loopIter, String stepIter, boolean isMessageBoundary) throws ProcessException {
        Track track;
        synchronized (this) {
            // The step iteration is normalised the same way as in markEligibleStep, so that both
            // build the same key.
            StepId id = new StepId(pid, sid, loopIter, normIter(stepIter));
            DebugStep held = eligible.get(id);
            if (held != null) {
                // A step that was let go passes once, and its entry is dropped. If it reaches this
                // point again at the same iterations, it is checked afresh.
                if (held.isReleased()) {
                    eligible.remove(id);
                    return false;
                }
                return true;
            }
            if (isBreakpoint(pid, sid)) {
                return true;
            }
            if (isMessageBoundary) {
                // a step waiting for a message is not held by stepping, only by a breakpoint
                return false;
            }
            track = findTrack(pid, sid);
            // An unknown step is held only until the first held step is let go.
            if (track == null) {
                return holdAtStart;
            }
            // Example: stepOver on a step at depth 1 sets stopDepth to 1. Steps at depth 0 or 1
            // then stop, while steps at depth 2 run through.
            if (track.stopDepth >= getDepth(pid)) {
                return true;
            }
        }
        // the go flag of a track is taken away when a held timer is let go
        return !DebugStorageJDBC.getGoFlag(runId, track.id);
    }

    void markEligibleStep(String pid, String sid, DebugStepContext ctx, String loopIter, String stepIter) {
        StepId id = new StepId(pid, sid, loopIter, normIter(stepIter));
        Track track;
        synchronized (this) {
            track = findTrack(pid, sid);
            if (track == null) {
                // A step held with no known track gets its own track, which stops only at
                // breakpoints.
                track = newTrack(NO_STOP);
                stepTracks.put(key(pid, sid), track);
            }
            eligible.put(id, new DebugStep(this, id, ctx, track.id));
        }
        // The model id is read after the lock is released, because getModelId takes the lock
        // again.
        DebugStorageJDBC.setEligible(runId, pid, getModelId(pid), sid, id.getLoopIter(), id.getStepIter(), track.id);
    }

    synchronized DebugStep getHeld(String pid, String sid, String loopIter, String stepIter) {
        return eligible.get(new StepId(pid, sid, loopIter, normIter(stepIter)));
    }

    /** Lets the step go: see DebugStep.getContext. */
    void release(DebugStep step) {
        StepId id = step.getStepId();
        String timeoutType = step.context().getTimeoutType();
        synchronized (this) {
            // After the first step is let go, new tracks no longer hold at their first step. This
            // is never turned back on.
            holdAtStart = false;
            Track track = tracks.get(step.getTrackId());
            if (track != null) {
                track.stopDepth = step.getNextStop();
            }
            step.setReleased();
            // A held join timeout stays in the map, so that shouldInterrupt sees it as released
            // and then removes it.
            if (timeoutType != null && !"joinTimeout".equals(timeoutType)) {
                // a timer is handled directly; it does not come back through shouldInterrupt
                eligible.remove(id);
            }
        }
        setGo(step.getTrackId());
        setIneligible(id);
    }

    /** Records that the step is no longer held. */
    private void setIneligible(StepId id) {
        DebugStorageJDBC.setIneligible(runId, id.getPid(), id.getBaseId(), id.getLoopIter(), id.getStepIter());
    }

    /** The held step of the process (or of one of its inline subprocesses) with that step id. */
    public synchronized DebugStep getEligibleStep(String pid, String baseSid) {
        for (DebugStep step : eligible.values()) {
            if (!step.isReleased() && step.getStepId().getBaseId().equals(baseSid) && belongsTo(step.getStepId().getPid(), pid)) {
                return step;
            }
        }
        return null;
    }

    /** The steps of the process (and its inline subprocesses) held now; a copy. */
    public synchronized Set<StepId> getEligibleSteps(String pid) {
        Set<StepId> ids = new HashSet<StepId>();
        for (DebugStep step : eligible.values()) {
            if (!step.isReleased() && belongsTo(step.getStepId().getPid(), pid)) {
                ids.add(step.getStepId());
            }
        }
        return ids;
    }

    /** The triggering event of the held step. */
    public Event getStepInputPipeData(String pid, String sid) {
        DebugStep step = getEligibleStep(pid, sid);
        Object event = step == null ? null : step.context().getEvent();
        return event instanceof Event ? (Event) event : null;
    }

    /** Replaces the triggering event the held step is dispatched with. */
    public void setStepInputPipeData(String pid, String sid, Event ev) {
        // This does nothing when no step with that id is held.
        DebugStep step = getEligibleStep(pid, sid);
        if (step != null) {
            step.context().setEvent(ev);
        }
    }

    /** Forgets every held step of the process, which has ended or was interrupted. */
    void cleanupEligibleSteps(String pid) {
        List<StepId> removed = new ArrayList<StepId>();
        synchronized (this) {
            Iterator<StepId> iter = eligible.keySet().iterator();
            while (iter.hasNext()) {
                StepId id = iter.next();
                if (belongsTo(id.getPid(), pid)) {
                    iter.remove();
                    removed.add(id);
                }
            }
        }
        for (StepId id : removed) {
            setIneligible(id);
        }
    }

    /** Forgets the held boundary events (timers) attached to a step that has ended. */
    void cleanupBoundaryEvents(String pid, String sid) {
        List<StepId> removed = new ArrayList<StepId>();
        synchronized (this) {
            Iterator<DebugStep> iter = eligible.values().iterator();
            while (iter.hasNext()) {
                DebugStep step = iter.next();
                Object event = step.context().getEvent();
                // Only timers of the same process are matched, not those of its inline
                // subprocesses.
                if (step.getStepId().getPid().equals(pid) && event instanceof BoundaryEvent
                        && sid.equals(((BoundaryEvent) event).getAttachedToStepId())) {
                    iter.remove();
                    removed.add(step.getStepId());
                }
            }
        }
        for (StepId id : removed) {
            setIneligible(id);
        }
    }

    // ---- step status and pipelines

    /** The iterations a status without them refers to: those last logged for the step. */
    synchronized String[] iters(String pid, String sid, String loopIter, String stepIter) {
        // The array returned is the one kept in lastIters. Callers must not change it.
        if (loopIter == null) {
            String[] last = lastIters.get(key(pid, sid));
            return last != null ? last : new String[]{"0", "1"};
        }
        String[] iters = new String[]{loopIter, normIter(stepIter)};
        lastIters.put(key(pid, sid), iters);
        return iters;
    }

    private static String pipeKey(String pid, String sid, String loopIter, String stepIter) {
        return pid + ":" + sid + ":" + loopIter + ":" + normIter(stepIter);
    }

    /** The output pipeline of a step that ran; the subprocess id, when given, is where it ran. */
    public synchronized IData getStepPipeData(String pid, String sid, String loopIter, String stepIter, String subprocessInstanceID) {
        // An empty subprocess id is treated the same as no subprocess id.
        String where = subprocessInstanceID != null && subprocessInstanceID.length() > 0 ? subprocessInstanceID : pid;
        return pipeData.get(pipeKey(where, sid, loopIter, stepIter));
    }

    /** Keeps a copy of a step's output pipeline. */
    public void addStepPipeData(String pid, String sid, int loopCounter, Integer stepIter, IData outPipe) {
        IData copy;
        try {
            // If the deep copy fails, a shallow clone is kept instead. Either way, the copy is
            // made outside the lock.
            copy = IDataUtil.deepClone(outPipe);
        } catch (Exception e) {
            copy = IDataUtil.clone(outPipe);
        }
        synchronized (this) {
            // Example: loopCounter 0 with stepIter null in process p1, step s2, is stored as
            // "p1:s2:0:1".
            pipeData.put(pipeKey(pid, sid, String.valueOf(loopCounter), stepIter == null ? null : stepIter.toString()), copy);
        }
    }
}
