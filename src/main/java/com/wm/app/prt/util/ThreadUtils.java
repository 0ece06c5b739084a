package com.wm.app.prt.util;

import com.wm.app.prt.PRTConstants;
import com.wm.util.Config;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Load of the server thread pool by the engine's own work: the invocations it hands to pool
 * threads (asynchronous invokes, interruptible steps) are counted while they run. When the count
 * reaches the threshold share (watt.server.control.serverThreadThreshold, percent) of the pool
 * (watt.server.threadPool), new work is published instead of run locally.
 */
public final class ThreadUtils {

    private static final AtomicInteger running = new AtomicInteger();

    private ThreadUtils() {
    }

    public static boolean threadPoolAtThreshold() {
        int pool = number(Config.getProperty("75", "watt.server.threadPool"), 75);
        int percent = number(Config.getProperty("90", PRTConstants.PROP_THRESHOLD), 90);
        // The share is rounded down and never below 1. With 75 threads at 90% the threshold is
        // 6750 / 100 = 67. A threshold of 0 would make every check true.
        return running.get() >= Math.max(1, pool * percent / 100);
    }

    /** Counts one piece of engine work started on a pool thread. */
    public static void started() {
        running.incrementAndGet();
    }

    /** Counts the end of a piece of work counted by started(). */
    public static void finished() {
        // Each call must pair with one started() call, or the count drifts and the threshold is
        // met too early or never.
        running.decrementAndGet();
    }

    private static int number(String value, int dflt) {
        try {
            // A value such as "90%" reads as 90. A missing (null) or unreadable value falls back
            // to the default.
            return Integer.parseInt(value.trim().replace("%", ""));
        } catch (RuntimeException e) {
            return dflt;
        }
    }
}
