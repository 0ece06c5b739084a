/*
 * Instance records are keyed by pid and step and business-logic records by stepKey; transition
 * records also use stepKey, with the transition name in place of the step id. Each start map has a
 * matching end map that is filled independently, so a pair is complete only once both sides are
 * in. CPU bursts and database timings are kept as separate records in queues. Readers get the live
 * collections, and the bulk add methods merge imported data into them.
 */
package com.wm.app.prt.performance;

import com.wm.app.prt.model.ModelIdentifier;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Live store of the performance records. The engine records into it from many threads, but only
 * while collection is on; the performance services read, export, import and clear it.
 * Step, business logic and transition records are keyed "pid:sid:stepIter", so that an end
 * record finds the start record of the same step iteration.
 */
public final class PerformanceCollector {

    /**
     * The field is volatile so that a change made by a service thread is seen at once by recording
     * threads; none of the recorders here test it themselves.
     */
    private static volatile boolean enabled = false;

    private static final Map<String, ModelPerformanceData> instanceStartTimes = new ConcurrentHashMap<String, ModelPerformanceData>();
    private static final Map<String, ModelPerformanceData> instanceEndTimes = new ConcurrentHashMap<String, ModelPerformanceData>();
    /**
     * Queues keep every burst as its own record, whereas the maps keep only the latest record per
     * key.
     */
    private static final Queue<ModelPerformanceData> instanceCPUTimes = new ConcurrentLinkedQueue<ModelPerformanceData>();
    private static final Map<String, StepPerformanceData> stepStartTimes = new ConcurrentHashMap<String, StepPerformanceData>();
    private static final Map<String, StepPerformanceData> stepEndTimes = new ConcurrentHashMap<String, StepPerformanceData>();
    private static final Map<String, StepPerformanceData> bizLogicStartTimes = new ConcurrentHashMap<String, StepPerformanceData>();
    private static final Map<String, StepPerformanceData> bizLogicEndTimes = new ConcurrentHashMap<String, StepPerformanceData>();
    private static final Map<String, StepPerformanceData> transitionStartTimes = new ConcurrentHashMap<String, StepPerformanceData>();
    private static final Map<String, StepPerformanceData> transitionEndTimes = new ConcurrentHashMap<String, StepPerformanceData>();
    private static final Queue<PerformanceData> databaseConnectionTimes = new ConcurrentLinkedQueue<PerformanceData>();
    private static final Queue<DBPerformanceData> databaseExecutionTimes = new ConcurrentLinkedQueue<DBPerformanceData>();

    private PerformanceCollector() {
    }

    public static boolean isPerfCollectionEnabled() {
        return enabled;
    }

    public static void setPerfCollectionEnabled(boolean enable) {
        enabled = enable;
    }

    /** Empties every store; the on/off flag is left as it is. */
    public static void clearTimes() {
        // Each store is cleared in turn rather than all at once, so a record added meanwhile can
        // survive in one store while its partner is gone.
        instanceStartTimes.clear();
        instanceEndTimes.clear();
        instanceCPUTimes.clear();
        stepStartTimes.clear();
        stepEndTimes.clear();
        bizLogicStartTimes.clear();
        bizLogicEndTimes.clear();
        transitionStartTimes.clear();
        transitionEndTimes.clear();
        databaseConnectionTimes.clear();
        databaseExecutionTimes.clear();
    }

    private static String stepKey(String pid, String sid, Integer stepIter) {
        // For example, pid p1, step S2 and iteration 3 give "p1:S2:3"; a null iteration becomes
        // "p1:S2:null".
        return pid + ":" + sid + ":" + stepIter;
    }

    // ---- recorders (engine side)

    public static void addInstanceStartTime(String pid, ModelIdentifier mid, Date start) {
        // ConcurrentHashMap rejects null keys, so a record without a pid is skipped instead of
        // throwing; a second start for the same pid replaces the first.
        if (pid != null) {
            instanceStartTimes.put(pid, new ModelPerformanceData(pid, mid, start, null));
        }
    }

    public static void addInstanceEndTime(String pid, ModelIdentifier mid, Date end) {
        if (pid != null) {
            instanceEndTimes.put(pid, new ModelPerformanceData(pid, mid, null, end));
        }
    }

    /**
     * One burst of processing for an instance. A burst without a start (collection was switched
     * on while it ran) cannot be timed and is dropped.
     */
    public static void addInstanceCPUTime(String pid, ModelIdentifier mid, Date start, Date end) {
        if (start != null && end != null) {
            instanceCPUTimes.add(new ModelPerformanceData(pid, mid, start, end));
        }
    }

    public static void addStepStartTime(String pid, String sid, Integer stepIter, ModelIdentifier mid, Date time) {
        // A later start for the same pid, step and iteration replaces the earlier record.
        stepStartTimes.put(stepKey(pid, sid, stepIter), new StepPerformanceData(pid, sid, stepIter, mid, time, null));
    }

    public static void addStepEndTime(String pid, String sid, Integer stepIter, ModelIdentifier mid, Date time) {
        stepEndTimes.put(stepKey(pid, sid, stepIter), new StepPerformanceData(pid, sid, stepIter, mid, null, time));
    }

    public static void addBizLogicStartTime(String pid, String sid, Integer stepIter, ModelIdentifier mid, Date time) {
        bizLogicStartTimes.put(stepKey(pid, sid, stepIter), new StepPerformanceData(pid, sid, stepIter, mid, time, null));
    }

    public static void addBizLogicEndTime(String pid, String sid, Integer stepIter, ModelIdentifier mid, Date time) {
        bizLogicEndTimes.put(stepKey(pid, sid, stepIter), new StepPerformanceData(pid, sid, stepIter, mid, null, time));
    }

    /** Time a transition "source-target" was sent. */
    public static void addTransitionStartTime(String pid, String transition, Integer stepIter, ModelIdentifier mid, Date time) {
        // The transition name takes the place of the step id in the key, so the start and end of
        // the same transition and iteration meet under one key.
        transitionStartTimes.put(stepKey(pid, transition, stepIter), new StepPerformanceData(pid, transition, stepIter, mid, time, null));
    }

    /** Time a transition "source-target" was taken up by its target; null means now. */
    public static void addTransitionEndTime(String pid, String transition, Integer stepIter, ModelIdentifier mid, Date time) {
        if (time == null) {
            // When no end is given, it is stamped with the time of this call.
            time = new Date();
        }
        transitionEndTimes.put(stepKey(pid, transition, stepIter), new StepPerformanceData(pid, transition, stepIter, mid, null, time));
    }

    public static void addDatabaseConnectionTime(Date start, Date end) {
        // Database timings are not tied to an instance, so nothing here keys or filters them.
        databaseConnectionTimes.add(new PerformanceData(start, end));
    }

    public static void addDatabaseExecutionTime(String table, int operation, Date start, Date end) {
        databaseExecutionTimes.add(new DBPerformanceData(table, operation, start, end));
    }

    // ---- live stores (read by the performance services)

    public static Map getInstanceStartTimes() {
        // The live map is returned, not a copy: its iterators are weakly consistent, callers see
        // records added meanwhile, and any change they make alters the store.
        return instanceStartTimes;
    }

    public static Map getInstanceEndTimes() {
        return instanceEndTimes;
    }

    public static Queue getInstanceCPUTimes() {
        return instanceCPUTimes;
    }

    public static Map getStepStartTimes() {
        return stepStartTimes;
    }

    public static Map getStepEndTimes() {
        return stepEndTimes;
    }

    public static Map getBizLogicStartTimes() {
        return bizLogicStartTimes;
    }

    public static Map getBizLogicEndTimes() {
        return bizLogicEndTimes;
    }

    public static Map getTransitionStartTimes() {
        return transitionStartTimes;
    }

    public static Map getTransitionEndTimes() {
        return transitionEndTimes;
    }

    public static Collection getDatabaseConnectionTimes() {
        // Both database stores are returned as live queues under the Collection type.
        return databaseConnectionTimes;
    }

    public static Collection getDatabaseExecutionTimes() {
        return databaseExecutionTimes;
    }

    // ---- bulk merge of imported collections

    public static void addInstanceCPUTimes(List records) {
        // Imported records are appended, so merging the same export twice counts its bursts twice;
        // element types are not checked here and only fail when readers cast them.
        instanceCPUTimes.addAll(records);
    }

    public static void addDatabaseConnectionTimes(List records) {
        databaseConnectionTimes.addAll(records);
    }

    public static void addDatabaseExecutionTimes(List records) {
        databaseExecutionTimes.addAll(records);
    }

    public static void addInstanceStartTimes(Map records) {
        // Imported records replace local ones that have the same key; a null key or value makes
        // putAll throw NullPointerException.
        instanceStartTimes.putAll(records);
    }

    public static void addInstanceEndTimes(Map records) {
        instanceEndTimes.putAll(records);
    }

    public static void addStepStartTimes(Map records) {
        stepStartTimes.putAll(records);
    }

    public static void addStepEndTimes(Map records) {
        stepEndTimes.putAll(records);
    }

    public static void addBizLogicStartTimes(Map records) {
        bizLogicStartTimes.putAll(records);
    }

    public static void addBizLogicEndTimes(Map records) {
        bizLogicEndTimes.putAll(records);
    }

    public static void addTransitionStartTimes(Map records) {
        transitionStartTimes.putAll(records);
    }

    public static void addTransitionEndTimes(Map records) {
        transitionEndTimes.putAll(records);
    }
}
