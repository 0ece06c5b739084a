package com.wm.app.prt.performance;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Date;

/**
 * Aggregate of many timed records of one kind: the instances of one model, or the iterations of
 * one step key across instances. Records that lack a start or an end (still running, or only
 * half collected) are counted as incomplete and do not enter the times.
 */
public class PerformanceResult {

    private long count;
    private long incomplete;
    private long total;
    /**
     * -1 means no value yet; format then prints 0 for minimum and maximum.
     */
    private long min = -1;
    private long max = -1;
    private long firstStart = -1;
    private long lastEnd = -1;

    private PerformanceResult() {
    }

    public static PerformanceResult create(long time, long startTime, long endTime) {
        PerformanceResult result = new PerformanceResult();
        result.update(time, startTime, endTime);
        return result;
    }

    /**
     * Adds one record. startTime and endTime are epoch ms, or -1 when absent.
     */
    public void update(long time, long startTime, long endTime) {
        // First start and last end are also taken from incomplete records, so the span covers
        // items that are still running.
        if (startTime != -1 && (firstStart == -1 || startTime < firstStart)) {
            firstStart = startTime;
        }
        if (endTime != -1 && endTime > lastEnd) {
            lastEnd = endTime;
        }
        // Incomplete records stop here and never reach count, total, minimum or maximum.
        if (startTime == -1 || endTime == -1) {
            incomplete++;
            return;
        }
        count++;
        total += time;
        if (min == -1 || time < min) {
            min = time;
        }
        // max starts at -1, so the first complete time of 0 or more replaces it.
        if (time > max) {
            max = time;
        }
    }

    public long getTotal() {
        return total;
    }

    /**
     * @param instance true for the wall-clock results of a model's instances, false for one step
     */
    public IData format(boolean instance) {
        // Example labels: "Average Instance Wall Time (ms)" when instance is true, "Average Time
        // (ms)" when it is false.
        String what = instance ? "Instance " : "";
        String timeLabel = instance ? "Wall Time (ms)" : "Time (ms)";
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        c.insertAfter(what + "Count", String.valueOf(count));
        c.insertAfter("Incomplete " + what + "Count", String.valueOf(incomplete));
        c.insertAfter("Total " + what + timeLabel, String.valueOf(total));
        // Integer division: a total of 1000 over a count of 3 gives an average of 333. A count of
        // 0 gives 0.
        c.insertAfter("Average " + what + timeLabel, String.valueOf(count == 0 ? 0 : total / count));
        c.insertAfter("Minimum " + what + timeLabel, String.valueOf(min == -1 ? 0 : min));
        c.insertAfter("Maximum " + what + timeLabel, String.valueOf(max == -1 ? 0 : max));
        // These dates are written only when at least one record supplied them.
        if (firstStart != -1) {
            c.insertAfter("First " + what + "Start", new Date(firstStart));
        }
        if (lastEnd != -1) {
            c.insertAfter("Last " + what + "End", new Date(lastEnd));
        }
        c.destroy();
        return data;
    }
}
