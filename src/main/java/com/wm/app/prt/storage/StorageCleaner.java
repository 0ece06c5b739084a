/*
 * Deletes the database rows of process instances that ended long enough ago, on a timer. init
 * reads the cleaning interval and the two expirations, then schedules clean on a single daemon
 * thread. Each pass takes the "StorageCleaner" lock on its own connection, collects the expired
 * instance ids with expired, deletes their rows table by table in batches, and then drops them
 * from the in-memory store. The expirations are static fields written by init and read by each
 * pass.
 */
package com.wm.app.prt.storage;

import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Removes the process engine rows of ended instances once they are older than their expiration:
 * completed, cancelled and interrupted instances after watt.prt.processExpire seconds, failed
 * ones after watt.prt.failedProcessExpire seconds. It runs every watt.prt.cleanInterval seconds
 * (0 or less disables it), holding the "StorageCleaner" process lock while it works.
 */
public final class StorageCleaner {

    private static final String LOCK_NAME = "StorageCleaner";

    /**
     * The three status placeholders and the cutoff timestamp are filled by expired.
     */
    private static final String SEL_EXPIRED = "select INSTANCEID from PRTPROCESS where STATUS in (?,?,?) and CURRENTTIME < ?";
    /** The same tables as StorageJDBC.deleteProcess, children first, plus the cross references. */
    private static final String[] DEL_SQL = {
        "delete from PRTSTEPSTATE where INSTANCEID = ?",
        "delete from PRTSTEPSUSPENSION where INSTANCEID = ?",
        "delete from PRTSTEPQUEUE where INSTANCEID = ?",
        "delete from PRTUUIDPIDXREF where INSTANCEID = ?",
        "delete from PRTTIMERENTRY where INSTANCEID = ?",
        "delete from WMPRTSTORE where INSTANCEID = ?",
        "delete from WMPRTXREF where INSTANCEID = ?",
        "delete from PRTPROCESS where INSTANCEID = ?" };

    private static ScheduledExecutorService timer;
    private static long processExpireMs;
    private static long failedExpireMs;

    private StorageCleaner() {}

    /**
     * Read the settings and schedule the cleaner.
     */
    public static synchronized void init(Properties p) {
        // Stopping first means a second init replaces the running schedule instead of adding
        // another one.
        stop();
        long interval = seconds(p, PRTConstants.PROP_CLEAN_INTV, PRTConstants.DFLT_CLEAN_INTV);
        processExpireMs = 1000L * seconds(p, PRTConstants.PROP_PROCESSEXPIRE, PRTConstants.DFLT_PROCESSEXPIRE);
        failedExpireMs = 1000L * seconds(p, PRTConstants.PROP_FAILED_PROCESS_EXPIRE, PRTConstants.DFLT_FAILED_PROCESS_EXPIRE);
        // The expirations are still stored when cleaning is disabled; only the scheduling is
        // skipped.
        if (interval <= 0) {
            JL.logGeneral(3, PRTMessageConstants.ST_NO_CLEAN);
            return;
        }
        JL.logGeneral(3, PRTMessageConstants.ST_CLEAN_EVERY, Long.valueOf(interval));
        if (processExpireMs > 0) {
            JL.logGeneral(3, PRTMessageConstants.ST_PROC_EXPIRE, Long.valueOf(processExpireMs / 1000));
        } else {
            JL.logGeneral(3, 523);
        }
        JL.logGeneral(3, PRTMessageConstants.ST_FAILED_PROC_EXPIRE, Long.valueOf(failedExpireMs / 1000));
        // A daemon thread does not keep the JVM alive at shutdown.
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PRT storage cleaner");
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay the first pass runs one interval after init, and each next pass
        // starts one interval after the previous one ends, so passes never overlap.
        timer.scheduleWithFixedDelay(StorageCleaner::clean, interval, interval, TimeUnit.SECONDS);
    }

    /**
     * Reads a whole number of seconds; a missing or unparsable value falls back to the default, so
     * " 600 " gives 600 and "abc" gives the default.
     */
    private static long seconds(Properties p, String name, String dflt) {
        String value = p == null ? null : p.getProperty(name);
        try {
            return Long.parseLong(value != null ? value.trim() : dflt);
        } catch (NumberFormatException e) {
            return Long.parseLong(dflt);
        }
    }

    /**
     * Stop the cleaner.
     */
    public static synchronized void stop() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }

    /**
     * One pass of the cleaner.
     */
    static void clean() {
        // One start time serves both cutoffs; with a 86400-second expiration, rows whose
        // CURRENTTIME is before start minus 86400000 ms are expired.
        long start = System.currentTimeMillis();
        Connection conn = null;
        StorageProcLock lock = new StorageProcLock(LOCK_NAME, null);
        // Set only after acquire succeeds, so the finally block never releases a lock this pass
        // did not get.
        boolean locked = false;
        try {
            conn = StorageJDBC.connectToProcessEngine();
            if (conn == null) {
                return;
            }
            try {
                lock.acquire(conn);
                locked = true;
            } catch (Exception e) {
                JL.logGeneral(2, PRTMessageConstants.ST_NO_LOCK, e.getMessage());
                return;
            }
            JL.logGeneral(5, PRTMessageConstants.ST_CLEAN_JDBC);
            List<String> pids = new ArrayList<String>();
            if (processExpireMs > 0) {
                // completed, cancelled, interrupted
                pids.addAll(expired(conn, new int[] {5, 4, 9}, start - processExpireMs));
            }
            if (failedExpireMs > 0) {
                // failed-escalated, failed
                pids.addAll(expired(conn, new int[] {3, 8, 8}, start - failedExpireMs));
            }
            // Each table gets one batch with every expired id; PRTPROCESS comes last, after its
            // child tables. No statement runs when nothing expired.
            for (int i = 0; i < DEL_SQL.length && !pids.isEmpty(); i++) {
                PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, DEL_SQL[i], "CLEANER_DEL" + i);
                for (String pid : pids) {
                    stmt.setString(1, pid);
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
            // The cache is cleared only after all deletes have succeeded; a database error skips
            // this step.
            for (String pid : pids) {
                StorageMemory.cacheCleanup(pid);
            }
            JL.logGeneral(5, PRTMessageConstants.ST_CLEAN_DURATION, Long.valueOf(System.currentTimeMillis() - start));
        } catch (Exception e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        } finally {
            // The connection is given back before the lock is released.
            StorageJDBC.disposeProcessEngineConnection(conn, null);
            if (locked) {
                try {
                    lock.release();
                } catch (RuntimeException e) {
                    MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
                }
            }
        }
    }

    private static List<String> expired(Connection conn, int[] statuses, long before) throws SQLException {
        List<String> pids = new ArrayList<String>();
        PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, SEL_EXPIRED, "CLEANER_SEL");
        // Fills the first three placeholders from statuses, so the array needs at least three
        // entries.
        for (int i = 0; i < 3; i++) {
            stmt.setInt(i + 1, statuses[i]);
        }
        stmt.setTimestamp(4, new Timestamp(before));
        ResultSet set = stmt.executeQuery();
        try {
            while (set.next()) {
                // The ids are trimmed before they are used as keys for the deletes and for the
                // cache cleanup.
                pids.add(set.getString(1).trim());
            }
        } finally {
            set.close();
        }
        return pids;
    }
}
