package com.wm.app.prt.storage;

import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.DynamicCallActivityTransitionEvent;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.ProcessData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The in-memory store. For instances with volatile tracking it holds everything StorageJDBC
 * keeps in the database (status, timers, step states, step event queues, track counts,
 * iterations and subprocesses), with the same semantics. For every instance it also caches the
 * model identifier and the process stack.
 */
public final class StorageMemory {

    /** Last iteration per process id (without iteration). */
    public static Map lastIteration = new ConcurrentHashMap();

    /**
     * Instances are created on demand by the setters and removed by cacheCleanup and cleanCache.
     */
    private static final ConcurrentMap<String, Instance> instances = new ConcurrentHashMap<String, Instance>();

    /** Most recent volatile instances dropped after they ended, so late events are ignored. */
    private static final int MAX_DECACHED = 10000;
    /**
     * Insertion order with removeEldestEntry keeps the 10,000 most recently added pids. Putting a
     * pid again does not move it.
     */
    private static final Map<String, Boolean> decached = Collections.synchronizedMap(
        new LinkedHashMap<String, Boolean>() {
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return size() > MAX_DECACHED;
            }
        });

    /**
     * Volatile, so a flag set by one thread is seen by the next reader without locking.
     */
    private static volatile boolean suspendAll = false;
    private static volatile boolean resumeAll = false;

    private StorageMemory() {}

    /** Everything kept for one process instance; guarded by its own monitor. */
    private static final class Instance {
        /**
         * The status lock has its own monitor, separate from the Instance monitor that guards
         * every other field.
         */
        final StatusLock lock;
        ModelIdentifier mid;
        ProcessData stack;
        Integer status;
        Integer track;
        String versionChange;
        final List<TimerEntry> timers = new ArrayList<TimerEntry>();
        final Map<String, StepState> stepStates = new HashMap<String, StepState>();
        final Map<String, List<QueuedEvent>> queues = new HashMap<String, List<QueuedEvent>>();
        /**
         * Maps the parent's step id to the child pids it started, in start order; duplicates are
         * kept.
         */
        final Map<String, List<String>> subprocesses = new HashMap<String, List<String>>();

        Instance(String pid) {
            lock = new StatusLock(pid);
        }
    }

    /** An event in a step queue; position 0 is the front, the events being processed. */
    private static final class QueuedEvent {
        final EventIdentifier id;
        /**
         * Kept encoded, so each read decodes fresh objects that callers may change freely.
         */
        final byte[] data;
        final EventMetaData metaData;
        /**
         * Position within its own identity: 0 at the front, 1 next, and so on. Different
         * identities count independently.
         */
        int pos;

        QueuedEvent(EventIdentifier id, int pos, byte[] data, EventMetaData metaData) {
            this.id = id;
            this.pos = pos;
            this.data = data;
            this.metaData = metaData;
        }
    }

    /** The status lock of a volatile instance: not tied to a thread, the holder may lock again. */
    private static final class StatusLock extends StorageLock {
        /**
         * The holder, or null when free. No count is kept, so one release frees it after any
         * number of lock() calls.
         */
        private Thread owner;

        /**
         * Type "M". lock() and the overriding release() use only this object, never HELD or
         * PRTLOCK, so this lock exists in this server only.
         */
        StatusLock(String pid) {
            super("M", pid);
        }

        synchronized void lock() throws ProcessException {
            Thread me = Thread.currentThread();
            // The wait limit comes from the StorageLock settings, the same as for database locks.
            long deadline = System.currentTimeMillis() + maxWaitMillis();
            // A loop, since wait can return before release, or after another thread has taken the
            // lock.
            while (owner != null && owner != me) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_LOCK_ACQUIRE, lockId);
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORE_ERROR_LOCK_ACQUIRE, lockId);
                }
            }
            owner = me;
        }

        public synchronized void release() {
            owner = null;
            notifyAll();
        }
    }

    private static Instance get(String pid) {
        return pid == null ? null : instances.get(pid);
    }

    private static Instance create(String pid) {
        Instance in = instances.get(pid);
        if (in == null) {
            // putIfAbsent followed by get, so threads creating the same pid at once all end up
            // with the instance that won.
            instances.putIfAbsent(pid, new Instance(pid));
            in = instances.get(pid);
        }
        return in;
    }

    /* ---------------------------------------------------------------- timers */

    private static boolean matches(TimerEntry e, String stepId, Integer stepIter, int timeoutType) {
        // As in SQL: a null step id means the process timer, whatever its iteration and type.
        if (stepId == null) {
            return e.getStepId() == null;
        }
        // A step timer matches only on equal step id, iteration and timeout type. A null iteration
        // or timeout type never matches.
        return stepId.equals(e.getStepId()) && stepIter != null && stepIter.equals(e.getStepIter())
               && e.getTimeoutType() != null && e.getTimeoutType().intValue() == timeoutType;
    }

    public static boolean hasTimerEntry(String pid, String stepId, Integer stepIter, int timeoutType)
        throws ProcessException {
        return getTimerEntry(pid, stepId, stepIter, timeoutType) != null;
    }

    public static TimerEntry getTimerEntry(String pid, String stepId, Integer stepIter, int timeoutType)
        throws ProcessException {
        Instance in = get(pid);
        if (in != null) {
            synchronized (in) {
                // The first match is returned, whereas removeTimerEntry drops every match.
                for (TimerEntry e : in.timers) {
                    if (matches(e, stepId, stepIter, timeoutType)) {
                        return e;
                    }
                }
            }
        }
        return null;
    }

    public static void setTimerEntry(TimerEntry entry) throws ProcessException {
        Instance in = create(entry.getProcessId());
        synchronized (in) {
            // Appended without looking for an entry with the same key, so an earlier one stays.
            in.timers.add(entry);
        }
    }

    public static void removeTimerEntry(String pid, String stepId, Integer stepIter, int timeoutType)
        throws ProcessException {
        Instance in = get(pid);
        if (in != null) {
            synchronized (in) {
                for (Iterator<TimerEntry> it = in.timers.iterator(); it.hasNext();) {
                    if (matches(it.next(), stepId, stepIter, timeoutType)) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * @return the earliest expiry at or after now of the timers in memory, or null when there is none
     */
    public static Date getNextExpiry(long now) {
        Date next = null;
        // Each instance is locked in turn, so the result is not one snapshot of all instances.
        for (Instance in : instances.values()) {
            synchronized (in) {
                for (TimerEntry e : in.timers) {
                    // Timers without an expiry are skipped, and past ones are left to
                    // getExpiredTimerEntries.
                    if (e.getExpires() != null && e.getExpires().getTime() >= now && (next == null || e.getExpires().before(next))) {
                        next = e.getExpires();
                    }
                }
            }
        }
        return next;
    }

    /**
     * @return the timers in memory that expire at or before now, earliest first
     */
    public static List<TimerEntry> getExpiredTimerEntries(long now) {
        List<TimerEntry> due = new ArrayList<TimerEntry>();
        for (Instance in : instances.values()) {
            synchronized (in) {
                for (TimerEntry e : in.timers) {
                    // Entries are listed, not removed. A null expiry is skipped, so the sort never
                    // compares null.
                    if (e.getExpires() != null && e.getExpires().getTime() <= now) {
                        due.add(e);
                    }
                }
            }
        }
        Collections.sort(due, (a, b) -> a.getExpires().compareTo(b.getExpires()));
        return due;
    }

    /* ---------------------------------------------------------------- status */

    /**
     * @return the status of the instance, 0 when unknown; with getLock, other lockers of the
     * pid wait until releaseStatus
     */
    public static ProcessStatus getStatus(String pid, boolean getLock) throws ProcessException {
        // Locking creates the instance, so an unknown pid still gets a lock. A plain read creates
        // nothing.
        Instance in = getLock ? create(pid) : get(pid);
        if (getLock) {
            // Locked outside the Instance monitor, so waiting here does not block readers and
            // writers of the instance data.
            in.lock.lock();
        }
        int status = 0;
        if (in != null) {
            synchronized (in) {
                // 0 when the instance or its status is unknown.
                status = in.status == null ? 0 : in.status.intValue();
            }
        }
        ProcessStatus stat = new ProcessStatus(pid, status);
        if (getLock) {
            // The caller must pass stat to releaseStatus to free the lock.
            stat.setLock(in.lock);
        }
        return stat;
    }

    /**
     * Store the status when save is set (whether or not it holds a lock), then release its lock.
     */
    public static void releaseStatus(ProcessStatus stat, boolean save) throws ProcessException {
        if (save) {
            // Saving recreates the instance if it was removed meanwhile.
            Instance in = create(stat.getPid());
            synchronized (in) {
                in.status = Integer.valueOf(stat.getStatus());
            }
        }
        Object lock = stat.getLock();
        // Any StorageLock is released this way, database locks included. Clearing it afterwards
        // makes a second call release nothing.
        if (lock instanceof StorageLock) {
            ((StorageLock) lock).release();
        }
        stat.setLock(null);
    }

    /* ---------------------------------------------------------------- instance data */

    public static void addMidByPid(String pid, ModelIdentifier modelIdentifier) throws ProcessException {
        // A null pid or model is ignored.
        if (pid != null && modelIdentifier != null) {
            Instance in = create(pid);
            synchronized (in) {
                in.mid = modelIdentifier;
            }
        }
    }

    /** @return the model of the instance, or null when unknown */
    public static ModelIdentifier getMidByPid(String pid) throws ProcessException {
        Instance in = get(pid);
        if (in == null) {
            return null;
        }
        synchronized (in) {
            return in.mid;
        }
    }

    public static void setProcessStack(String pid, ProcessData stack) throws ProcessException {
        Instance in = create(pid);
        synchronized (in) {
            in.stack = stack;
        }
    }

    /** @return the process stack of the instance, or null when none is kept */
    public static ProcessData getProcessStack(String pid) throws ProcessException {
        Instance in = get(pid);
        if (in == null) {
            return null;
        }
        synchronized (in) {
            return in.stack;
        }
    }

    /**
     * Create the process context of an instance: its stack, and the running status.
     */
    public static void createProcessContext(String pid, ProcessData stack) throws ProcessException {
        Instance in = create(pid);
        synchronized (in) {
            // A null stack keeps the stack already stored; the status is set in any case.
            if (stack != null) {
                in.stack = stack;
            }
            in.status = Integer.valueOf(1);
        }
    }

    public static void addNewIter(String processId, int iter) throws ProcessException {
        // The check and the put run under one lock, so the recorded iteration only grows: 3 after
        // 5 leaves 5.
        synchronized (lastIteration) {
            Integer last = (Integer) lastIteration.get(processId);
            if (last == null || last.intValue() < iter) {
                lastIteration.put(processId, Integer.valueOf(iter));
            }
        }
    }

    /** @return the last iteration of the process, 1 when none is recorded */
    public static int getLastIter(String processId) throws ProcessException {
        Integer last = (Integer) lastIteration.get(processId);
        return last == null ? 1 : last.intValue();
    }

    /**
     * Repoint the volatile cross references of oldPid to the new iteration of pid.
     */
    public static void updateCorrelation(String pid, String oldPid, int iter) throws ProcessException {
        CrossRef.repointVolatile(oldPid, AuditLogging.combineIds(pid, iter));
    }

    /** @return the new track count; the counter starts from 0 */
    public static int updateTrack(String pid, int delta) throws ProcessException {
        Instance in = create(pid);
        synchronized (in) {
            // Starts from 0, so a first delta of +2 gives 2. Deltas may take the count below 0.
            int count = (in.track == null ? 0 : in.track.intValue()) + delta;
            in.track = Integer.valueOf(count);
            return count;
        }
    }

    /** @return the track count, -1 when there is none */
    public static int getProcessThreadCount(String pid) throws ProcessException {
        Instance in = get(pid);
        if (in == null) {
            return -1;
        }
        synchronized (in) {
            // -1 tells "no count" apart from a count of 0.
            return in.track == null ? -1 : in.track.intValue();
        }
    }

    public static void addSubprocess(String parentPid, String parentStepId, String childPid) throws ProcessException {
        Instance in = create(parentPid);
        synchronized (in) {
            List<String> children = in.subprocesses.get(parentStepId);
            if (children == null) {
                children = new ArrayList<String>();
                in.subprocesses.put(parentStepId, children);
            }
            children.add(childPid);
        }
    }

    /** @return the subprocesses started by the parent's step; never null */
    public static List<String> getSubprocesses(String parentPid, String parentStepId) throws ProcessException {
        Instance in = get(parentPid);
        if (in != null) {
            synchronized (in) {
                List<String> children = in.subprocesses.get(parentStepId);
                if (children != null) {
                    // A copy, so the caller cannot change the stored list.
                    return new ArrayList<String>(children);
                }
            }
        }
        return new ArrayList<String>();
    }

    /* ---------------------------------------------------------------- step state */

    /** A copy that shares nothing with the original, as a stored state would be. */
    private static StepState copy(StepState s) throws ProcessException {
        StepState c = new StepState(s.getInstanceId(), s.getStepId());
        c.setTryCount(s.getTryCount());
        c.setLoopCounter(s.getLoopCounter());
        if (!s.getJoinState().isEmpty()) {
            // A round trip through binary encoding gives a deep copy. An empty join state keeps
            // the new state's own.
            c.setJoinState((HashMap) IDataCodingUtil.wrappedBinDecode(IDataCodingUtil.wrappedBinEncode(s.getJoinState())));
        }
        // The copy starts clean, whatever the original's dirty flag.
        c.setDirty(false);
        return c;
    }

    /** @return the stored step state, or a new one; never null */
    public static StepState getStepState(String pid, String sid) throws ProcessException {
        Instance in = get(pid);
        StepState stored = null;
        if (in != null) {
            synchronized (in) {
                stored = in.stepStates.get(sid);
            }
        }
        // The caller gets a copy, so its changes reach memory only through saveStepState.
        return stored == null ? new StepState(pid, sid) : copy(stored);
    }

    public static void saveStepState(StepState stepState) throws ProcessException {
        // Copied before taking the monitor, so encoding runs outside it.
        StepState c = copy(stepState);
        Instance in = create(stepState.getInstanceId());
        synchronized (in) {
            in.stepStates.put(stepState.getStepId(), c);
        }
    }

    /* ---------------------------------------------------------------- step event queues */

    /** The match rule of the queue SQL: a row without a model id matches any model id. */
    private static boolean sameEvent(EventIdentifier row, EventIdentifier key) {
        // Not symmetric: only the row's null model id is a wildcard, so the arguments must stay in
        // this order.
        return row.getEventType().equals(key.getEventType())
               && row.getSubprocessIndex() == key.getSubprocessIndex()
               && row.getSubprocessStepIter() == key.getSubprocessStepIter()
               && (row.getSubprocessModelId() == null || row.getSubprocessModelId().equals(key.getSubprocessModelId()));
    }

    private static List<QueuedEvent> queue(Instance in, String sid, boolean create) {
        List<QueuedEvent> q = in.queues.get(sid);
        if (q == null && create) {
            q = new ArrayList<QueuedEvent>();
            in.queues.put(sid, q);
        }
        return q;
    }

    /**
     * Queue an event for a step: the first event of an identity goes to the front, later ones of
     * the same identity wait behind it.
     */
    public static void enqueueStepEvent(String pid, String sid, Event evt) throws ProcessException {
        EventIdentifier id = EventIdentifier.createEventIdentifier(evt);
        // Encoded before taking the monitor. Dynamic events are decoded once more here only to
        // keep their metadata.
        byte[] data = IDataCodingUtil.wrappedBinEncode(evt);
        EventMetaData md = null;
        if (evt instanceof DynamicSubprocessTransitionEvent || evt instanceof DynamicCallActivityTransitionEvent) {
            md = ((Event) IDataCodingUtil.wrappedBinDecode(data)).getMetaData();
        }
        Instance in = create(pid);
        synchronized (in) {
            List<QueuedEvent> q = queue(in, sid, true);
            // The new position is one past the highest of the same identity: with 0 and 1 queued
            // it gets 2; with none it goes to the front at 0.
            int maxPos = -1;
            for (QueuedEvent e : q) {
                if (sameEvent(e.id, id) && e.pos > maxPos) {
                    maxPos = e.pos;
                }
            }
            q.add(new QueuedEvent(id, maxPos + 1, data, md));
        }
    }

    /**
     * Drop the front of the step's queue and move the waiting events forward.
     */
    public static void dequeueStepEvents(String pid, String sid) throws ProcessException {
        dequeue(pid, sid, null);
    }

    /**
     * Drop the front of the step's queue for one step iteration and move its waiting events
     * forward.
     */
    public static void dequeueStepEvents(String pid, String sid, int stepIter) throws ProcessException {
        dequeue(pid, sid, Integer.valueOf(stepIter));
    }

    private static void dequeue(String pid, String sid, Integer stepIter) {
        Instance in = get(pid);
        if (in == null) {
            return;
        }
        synchronized (in) {
            List<QueuedEvent> q = queue(in, sid, false);
            if (q == null) {
                return;
            }
            for (Iterator<QueuedEvent> it = q.iterator(); it.hasNext();) {
                QueuedEvent e = it.next();
                // With a step iteration, only that iteration's events move; the others keep their
                // positions.
                if (stepIter == null || e.id.getSubprocessStepIter() == stepIter.intValue()) {
                    // Every identity moves together: its front event is dropped and each waiting
                    // event steps forward one place.
                    if (e.pos == 0) {
                        it.remove();
                    } else {
                        e.pos--;
                    }
                }
            }
        }
    }

    /**
     * Drop the front events with the given identities (all front events when the set is null);
     * the waiting events move forward once no front event remains.
     */
    public static void dequeueStepEvents(String pid, String sid, Set<EventIdentifier> set) throws ProcessException {
        if (set == null) {
            dequeue(pid, sid, null);
            return;
        }
        Instance in = get(pid);
        if (in == null) {
            return;
        }
        synchronized (in) {
            List<QueuedEvent> q = queue(in, sid, false);
            if (q == null) {
                return;
            }
            boolean frontLeft = false;
            for (Iterator<QueuedEvent> it = q.iterator(); it.hasNext();) {
                QueuedEvent e = it.next();
                // Only front events are candidates for removal.
                if (e.pos != 0) {
                    continue;
                }
                boolean remove = false;
                for (EventIdentifier id : set) {
                    if (sameEvent(e.id, id)) {
                        remove = true;
                        break;
                    }
                }
                if (remove) {
                    it.remove();
                } else {
                    frontLeft = true;
                }
            }
            // Waiting events move only when no front event of any identity is left. E.g. with A
            // and B at the front and A waiting at 1, removing A keeps it at 1; removing B then
            // brings it to 0.
            if (!frontLeft) {
                for (QueuedEvent e : q) {
                    e.pos--;
                }
            }
        }
    }

    /**
     * Drop every queued event of the step; the waiting events that hold a track are taken off
     * the instance's track count.
     */
    public static void dequeueAllStepEvents(String pid, String sid) throws ProcessException {
        Instance in = get(pid);
        if (in == null) {
            return;
        }
        int live = 0;
        synchronized (in) {
            List<QueuedEvent> q = in.queues.remove(sid);
            if (q != null) {
                for (QueuedEvent e : q) {
                    // Waiting events count against the track unless their type starts with "!";
                    // front events are not counted. E.g. three waiting, one of type "!x", take 2
                    // off.
                    if (e.pos != 0 && !e.id.getEventType().startsWith("!")) {
                        live++;
                    }
                }
            }
        }
        // Adjusted after the monitor is left; updateTrack takes it again.
        if (live > 0) {
            updateTrack(pid, -live);
        }
    }

    /** @return the front events' identities mapped to their metadata (only dynamic events have it) */
    public static Map getStepEventTypes(String pid, String sid) throws ProcessException {
        return eventTypes(pid, sid, null);
    }

    public static Map getStepEventTypes(String pid, String sid, int stepIter) throws ProcessException {
        return eventTypes(pid, sid, Integer.valueOf(stepIter));
    }

    private static Map eventTypes(String pid, String sid, Integer stepIter) {
        Map<EventIdentifier, EventMetaData> types = new HashMap<EventIdentifier, EventMetaData>();
        for (QueuedEvent e : front(pid, sid, stepIter)) {
            // Identities are map keys, so front events with equal identities give one entry.
            types.put(e.id, e.metaData);
        }
        return types;
    }

    /** The front events of the step's queue, of one step iteration when stepIter is given. */
    private static List<QueuedEvent> front(String pid, String sid, Integer stepIter) {
        List<QueuedEvent> front = new ArrayList<QueuedEvent>();
        Instance in = get(pid);
        if (in != null) {
            // The front events are copied under the monitor, so decoding and matching run outside
            // it.
            synchronized (in) {
                List<QueuedEvent> q = queue(in, sid, false);
                if (q != null) {
                    for (QueuedEvent e : q) {
                        if (e.pos == 0 && (stepIter == null || e.id.getSubprocessStepIter() == stepIter.intValue())) {
                            front.add(e);
                        }
                    }
                }
            }
        }
        return front;
    }

    /**
     * @return the front events of the step, all of them when filter is null, otherwise at most
     * one per identity in the filter
     */
    public static List<Event> getStepEventData(String pid, String sid, Set filter) throws ProcessException {
        List<QueuedEvent> front = front(pid, sid, null);
        if (filter == null) {
            return decode(front);
        }
        List<QueuedEvent> chosen = new ArrayList<QueuedEvent>();
        // The result follows the filter's iteration order. Each element must be an
        // EventIdentifier, and identities with no front event add nothing.
        for (Object id : filter) {
            for (QueuedEvent e : front) {
                if (sameEvent(e.id, (EventIdentifier) id)) {
                    chosen.add(e);
                    break;
                }
            }
        }
        return decode(chosen);
    }

    public static List<Event> getStepEventData(String pid, String sid, int stepIter) throws ProcessException {
        return decode(front(pid, sid, Integer.valueOf(stepIter)));
    }

    private static List<Event> decode(List<QueuedEvent> queued) throws ProcessException {
        List<Event> events = new ArrayList<Event>();
        for (QueuedEvent e : queued) {
            events.add((Event) IDataCodingUtil.wrappedBinDecode(e.data));
        }
        return events;
    }

    /* ---------------------------------------------------------------- lifecycle */

    /**
     * Remove everything kept in memory for the instance.
     */
    public static void cacheCleanup(String pid) throws ProcessException {
        if (pid != null) {
            // Not recorded as dropped, unlike cleanCache.
            instances.remove(pid);
        }
    }

    /**
     * Drop what is kept for an instance that has ended. A volatile instance that ended is
     * remembered as dropped, so that late events for it are ignored.
     */
    public static void cleanCache(String pid, boolean volatileTracking) {
        if (pid == null) {
            return;
        }
        // Removed before the status is read. A volatile instance counts as dropped only if it was
        // in memory and ProcessStatus.isCompleted(true) accepts its status.
        Instance in = instances.remove(pid);
        if (volatileTracking && in != null) {
            int status;
            synchronized (in) {
                status = in.status == null ? 0 : in.status.intValue();
            }
            if (new ProcessStatus(pid, status).isCompleted(true)) {
                addDecachedPid(pid);
            }
        }
    }

    public static void addDecachedPid(String pid) {
        if (pid != null) {
            decached.put(pid, Boolean.TRUE);
        }
    }

    public static boolean pidWasDecached(String pid) {
        return pid != null && decached.containsKey(pid);
    }

    /** @return the model version of a pending version change, or null */
    public static String getVersionChange(String pid) {
        Instance in = get(pid);
        if (in == null) {
            return null;
        }
        synchronized (in) {
            return in.versionChange;
        }
    }

    public static void addVersionChange(String pid, String modelVersion) {
        Instance in = create(pid);
        synchronized (in) {
            in.versionChange = modelVersion;
        }
    }

    /* ---------------------------------------------------------------- suspend and resume all */

    /**
     * @return the volatile instances in memory to suspend (act 10: running ones) or to resume
     * (act 11: suspended ones), of the model or of all models; a new mutable set
     */
    public static Set getPidsForMidByStat(ModelIdentifier mid, int act) {
        Set<String> pids = new HashSet<String>();
        // All models when the all flag is set, no model is given, or the model id is
        // KEY_MID_MODE_ALL.
        boolean all = getSuspendResumeAllFlag(act) || mid == null || PRTConstants.KEY_MID_MODE_ALL.equals(mid.getModelId());
        for (Map.Entry<String, Instance> entry : instances.entrySet()) {
            Instance in = entry.getValue();
            int status;
            ModelIdentifier imid;
            synchronized (in) {
                // Instances never given a status are skipped.
                if (in.status == null) {
                    continue;
                }
                status = in.status.intValue();
                imid = in.mid;
            }
            if (!all && (imid == null || !imid.getModelId().equals(mid.getModelId()))) {
                continue;
            }
            // Other act values match nothing and give an empty set.
            if ((act == PRTConstants.SACT_SUSPENDALL && new ProcessStatus(entry.getKey(), status).isRunning(false)) || (act == PRTConstants.SACT_RESUMEALL && status == 2)) {
                pids.add(entry.getKey());
            }
        }
        return pids;
    }

    /** @return whether the suspend (10) or resume (11) applies to all models */
    public static boolean getSuspendResumeAllFlag(int act) {
        // Any other act gives false.
        return act == PRTConstants.SACT_SUSPENDALL ? suspendAll : act == PRTConstants.SACT_RESUMEALL ? resumeAll : false;
    }

    public static void setSuspendResumeAllFlag(Boolean flag, int act) {
        // Null counts as false. Acts other than suspend-all and resume-all are ignored.
        boolean value = flag != null && flag.booleanValue();
        if (act == PRTConstants.SACT_SUSPENDALL) {
            suspendAll = value;
        } else if (act == PRTConstants.SACT_RESUMEALL) {
            resumeAll = value;
        }
    }

    /**
     * Set the suspend (10) or resume (11) mode from the model of a change command: the model id
     * "All" means all models.
     */
    public static void setModeToAllOrPerModel(ModelIdentifier mid, int act) {
        // A null model means per-model mode.
        setSuspendResumeAllFlag(Boolean.valueOf(mid != null && PRTConstants.KEY_MID_MODE_ALL.equals(mid.getModelId())), act);
    }
}
