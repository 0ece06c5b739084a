/*
 * Turns the queue of per-burst CPU records into one total per process instance and writes those
 * totals to CSV. Grouping counts the bursts and sums each record's computed time, and the export
 * reads the same private counters to fill its rows.
 */
package com.wm.app.prt.performance;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.ModelIdentifier;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Processing time of one process instance: the sum of its recorded bursts.
 */
public class InstanceCPUResult {

    private final String pid;
    private final ModelIdentifier modelIdentifier;
    private int bursts;
    private long total;

    private InstanceCPUResult(String pid, ModelIdentifier modelIdentifier) {
        this.pid = pid;
        this.modelIdentifier = modelIdentifier;
    }

    /** Groups the CPU records by pid, in the order the instances first appear. */
    public static Map computeInstanceCPUResultsByInstance(Queue instanceCPUTimes) {
        Map<String, InstanceCPUResult> results = new LinkedHashMap<String, InstanceCPUResult>();
        Iterator iter = instanceCPUTimes.iterator();
        while (iter.hasNext()) {
            ModelPerformanceData perf = (ModelPerformanceData) iter.next();
            // The model identifier comes from the first record seen for a pid, and records with a
            // null pid share one group. For example, bursts p1 10 ms, p2 5 ms and p1 20 ms give p1
            // first with 2 bursts and 30 ms, then p2 with 1 burst and 5 ms.
            InstanceCPUResult result = results.get(perf.getPid());
            if (result == null) {
                result = new InstanceCPUResult(perf.getPid(), perf.getModelIdentifier());
                results.put(perf.getPid(), result);
            }
            result.bursts++;
            result.total += perf.computeTime();
        }
        return results;
    }

    public static void exportToCSV(String fileName, String baseDir, Collection results) throws ProcessException, IOException {
        StringBuilder rows = new StringBuilder();
        Iterator iter = results.iterator();
        while (iter.hasNext()) {
            InstanceCPUResult r = (InstanceCPUResult) iter.next();
            // A result without a model identifier still gets a row, with null passed for both
            // model columns.
            rows.append(PerformanceData.csv(r.pid,
                    r.modelIdentifier == null ? null : r.modelIdentifier.getModelId(),
                    r.modelIdentifier == null ? null : r.modelIdentifier.getModelVersion(),
                    r.bursts, r.total)).append('\n');
        }
        PerformanceData.writeCSV(fileName, baseDir, "Process Instance ID,Model ID,Model Version,Processing Count,Processing Time (ms)", rows.toString());
    }
}
