package com.wm.app.prt.storage.cache;

import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps step audit records that could not be written to the process audit database and stores
 * them again, in their original order, every minute and at destroy.
 */
public final class FailedProcessAuditCache extends BaseCache {

    private static final String CACHE_NAME = "FailedProcessAuditCache";
    private static final long RETRY_SECONDS = 60;

    /**
     * Keys grow with each add, so sorting them in flush gives back the order in which records were
     * added.
     */
    private static final AtomicLong sequence = new AtomicLong();
    private static ScheduledExecutorService retrier;

    private FailedProcessAuditCache() {}

    public static synchronized void init() {
        createCache(CACHE_NAME);
        // One retry thread per init and destroy cycle; it is a daemon so it does not keep the JVM
        // running.
        if (retrier == null) {
            retrier = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "PRT failed audit retry");
                t.setDaemon(true);
                return t;
            });
            // Fixed delay: each attempt starts 60 seconds after the previous one ends, so attempts
            // never overlap.
            retrier.scheduleWithFixedDelay(FailedProcessAuditCache::flush, RETRY_SECONDS, RETRY_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * Keep a record for a later retry.
     */
    static void add(ProcessStepAudit rec) {
        ConcurrentMap<Object, Object> cache = getCache(CACHE_NAME);
        // Before init or after destroy the record is dropped, leaving only this log entry.
        if (cache == null) {
            JL.logGeneral(2, PRTMessageConstants.AL_FAILED_AUDIT_CACHE_ADD_ERR, "cache not initialized");
            return;
        }
        cache.put(Long.valueOf(sequence.incrementAndGet()), rec);
        JL.logGeneral(5, PRTMessageConstants.AL_FAILED_AUDIT_CACHE_ADD, rec.toString());
    }

    /**
     * Store the kept records in the process audit database; those stored are removed.
     */
    static synchronized void flush() {
        ConcurrentMap<Object, Object> cache = getCache(CACHE_NAME);
        if (cache == null || cache.isEmpty()) {
            return;
        }
        // Sorted snapshot by sequence; records added while it is written are not in it and wait
        // for the next round.
        TreeMap<Object, Object> pending = new TreeMap<Object, Object>(cache);
        List<ProcessStepAudit> recs = new ArrayList<ProcessStepAudit>();
        for (Object rec : pending.values()) {
            recs.add((ProcessStepAudit) rec);
        }
        try {
            // With no audit pool nothing is written and every record stays; an exception also
            // keeps them all, logged below.
            if (!ProcessAuditCache.write(recs)) {
                return;
            }
            // Only the snapshot's keys are removed, so records added meanwhile survive.
            for (Object key : pending.keySet()) {
                cache.remove(key);
            }
            JL.logGeneral(5, PRTMessageConstants.AL_FAILED_AUDIT_CACHE_STORED, Integer.valueOf(recs.size()));
            if (cache.isEmpty()) {
                JL.logGeneral(5, PRTMessageConstants.AL_FAILED_AUDIT_CACHE_EMPTY);
            }
        } catch (Exception e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.AL_FAILED_AUDIT_CACHE_STORE_ERR, e);
        }
    }

    /**
     * Stop the retries after one last attempt, and drop the cache.
     */
    public static synchronized void destroy() {
        if (retrier != null) {
            // destroy and flush share the class monitor, so no flush is running here; this only
            // stops future attempts.
            retrier.shutdownNow();
            retrier = null;
        }
        // Last attempt; whatever is still unwritten is lost when the cache is removed next.
        flush();
        removeCache(CACHE_NAME);
    }

    /**
     * @return true when the cache is available
     */
    public static boolean checkCacheStatus() {
        return getCache(CACHE_NAME) != null;
    }
}
