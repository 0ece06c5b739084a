package com.wm.app.prt.storage.cache;

import java.util.concurrent.ConcurrentMap;

/**
 * Step latches for the test harness. A latch opened for a pid and step makes the step wait when
 * it is reached (holdAtLatch, called by the engine before running the step); the harness sees it
 * held with isStepLatched and lets it go with closeStepLatch.
 */
public final class StepLatchCache extends BaseCache {

    private static final String CACHE_NAME = "StepLatchCache";

    /** Longest a step waits at a latch before it goes on by itself, in milliseconds. */
    private static final long MAX_HOLD_MS = 10L * 60L * 1000L;

    private StepLatchCache() {}

    /** State of one latch; guarded by its own monitor. */
    private static final class Latch {
        /**
         * held is true only while a step waits inside holdAtLatch.
         */
        boolean held;
        boolean closed;
    }

    public static void init() {
        createCache(CACHE_NAME);
    }

    private static String key(String pid, String sid) {
        return pid + "||" + sid;
    }

    /**
     * Arm a latch so that the step halts when it is reached.
     */
    public static void openStepLatch(String pid, String sid) {
        // createCache rather than getCache, so opening works even when init was not called, once
        // the manager exists.
        ConcurrentMap<Object, Object> cache = createCache(CACHE_NAME);
        if (cache != null) {
            // Opening again replaces the latch; a step already waiting on the old one goes on only
            // at its timeout.
            cache.put(key(pid, sid), new Latch());
        }
    }

    /**
     * @return true once the step is held at its open latch
     */
    public static boolean isStepLatched(String pid, String sid) {
        ConcurrentMap<Object, Object> cache = getCache(CACHE_NAME);
        Latch latch = cache == null ? null : (Latch) cache.get(key(pid, sid));
        if (latch == null) {
            return false;
        }
        synchronized (latch) {
            return latch.held;
        }
    }

    /**
     * Release the latch; a step held at it goes on.
     */
    public static void closeStepLatch(String pid, String sid) {
        ConcurrentMap<Object, Object> cache = getCache(CACHE_NAME);
        // Removed before notifying, so a step that reaches holdAtLatch after the close finds no
        // latch and does not wait.
        Latch latch = cache == null ? null : (Latch) cache.remove(key(pid, sid));
        if (latch != null) {
            synchronized (latch) {
                latch.closed = true;
                latch.notifyAll();
            }
        }
    }

    /**
     * Engine side: if a latch is open for this step, wait there until it is closed (or until a
     * maximum wait has passed). Returns at once when no latch is open.
     */
    public static void holdAtLatch(String pid, String sid) {
        ConcurrentMap<Object, Object> cache = getCache(CACHE_NAME);
        Latch latch = cache == null ? null : (Latch) cache.get(key(pid, sid));
        if (latch == null) {
            return;
        }
        // Deadline fixed once; wait may return early, so the loop checks closed again and
        // recomputes what is left.
        long end = System.currentTimeMillis() + MAX_HOLD_MS;
        synchronized (latch) {
            latch.held = true;
            try {
                long left;
                while (!latch.closed && (left = end - System.currentTimeMillis()) > 0) {
                    latch.wait(left);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is set again for the caller, and the step goes on.
                Thread.currentThread().interrupt();
            } finally {
                // Cleared in every case, including interruption and timeout.
                latch.held = false;
            }
        }
        // Removed only if it is still this latch, so one reopened meanwhile stays; after a timeout
        // the next run does not wait.
        cache.remove(key(pid, sid), latch);
    }

    /**
     * @return true when the latch cache is available
     */
    public static boolean checkCacheStatus() {
        return getCache(CACHE_NAME) != null;
    }
}
