package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * A named lock shared by the servers of a cluster. It is held while a row with its id exists in
 * PRTLOCK in the process engine database: acquiring inserts the row (retrying while another
 * holder has it), releasing deletes it. A lock is not tied to a thread or connection: any thread
 * may release it. Within this server, waiters are woken as soon as the lock is released, and a
 * thread that already holds the lock gets it again at once. Without a process engine database
 * the lock is kept in this server only.
 */
public abstract class StorageLock {

    private static final String LOCK_INS = "insert into PRTLOCK (LOCKID,LOCKTYPE,SERVERID,OWNER,CREATETIME) values (?,?,?,?,?)";
    private static final String LOCK_DEL = "delete from PRTLOCK where LOCKID = ? and LOCKTYPE = ?";
    private static final String LOCK_SEL = "select count(*) from PRTLOCK where LOCKID = ? and LOCKTYPE = ?";
    private static final String LOCK_DEL_SERVER = "delete from PRTLOCK where LOCKTYPE = ? and SERVERID = ?";

    /**
     * These values are used until init runs; init replaces both.
     */
    private static int maxRetries = Integer.parseInt(PRTConstants.DFLT_MAXDBRETRIES);
    private static long sleepMillis = 1000L * Integer.parseInt(PRTConstants.DFLT_SLEEP_INTERVAL);

    /** Locks held from this server: type + id to the thread that acquired it. Guarded by itself. */
    private static final Map<String, Thread> HELD = new HashMap<String, Thread>();

    /** The lock id, unique within the lock type. */
    protected final String lockId;
    /** One-letter lock type ("P" process locks, "S" step locks). */
    private final String lockType;

    protected StorageLock(String lockType, String lockId) {
        this.lockType = lockType;
        this.lockId = lockId;
    }

    /**
     * Read the retry count (watt.prt.maxdbretries) and the pause between retries in seconds
     * (watt.prt.sleepInterval).
     */
    public static void init(Properties p) {
        maxRetries = intProperty(p, PRTConstants.PROP_MAXDBRETRIES, PRTConstants.DFLT_MAXDBRETRIES);
        sleepMillis = 1000L * intProperty(p, PRTConstants.PROP_SLEEP_INTERVAL, PRTConstants.DFLT_SLEEP_INTERVAL);
    }

    /**
     * A null Properties, a missing key or an unparsable number all give the default.
     */
    private static int intProperty(Properties p, String name, String dflt) {
        String value = p == null ? null : p.getProperty(name);
        try {
            return Integer.parseInt(value != null ? value.trim() : dflt);
        } catch (NumberFormatException e) {
            return Integer.parseInt(dflt);
        }
    }

    /** How long an acquire may wait in total, in milliseconds. */
    static long maxWaitMillis() {
        // Both factors are at least 1, so zero or negative settings still give a finite wait. 5
        // retries of 2000 ms allow 10,000 ms; 0 retries of 0 ms allow 1 ms.
        return Math.max(1, maxRetries) * Math.max(1L, sleepMillis);
    }

    private String key() {
        // The type is prefixed to the id, so "P" and "42" give "P42". releaseAll matches on this
        // prefix.
        return lockType + lockId;
    }

    /**
     * Acquire the lock, waiting for another holder to release it.
     *
     * @param conn the process engine connection to use, or null for none
     * @exception ProcessException when the lock could not be acquired in time
     * @exception SQLException on a database error other than "the lock is held"
     */
    protected void acquireLock(Connection conn) throws SQLException, ProcessException {
        String key = key();
        Thread me = Thread.currentThread();
        // One deadline covers both waiting for local holders and retrying the insert. The loop
        // ends on the deadline, not on the attempt count.
        long deadline = System.currentTimeMillis() + maxWaitMillis();
        int attempt = 0;
        while (true) {
            // Reserve the lock in this server first; wait while another thread here holds it.
            synchronized (HELD) {
                Thread holder;
                // A loop, not an if: after any wake-up, another thread may already have taken the
                // key.
                while ((holder = HELD.get(key)) != null && holder != me) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_LOCK_ACQUIRE, lockId);
                    }
                    try {
                        HELD.wait(left);
                    } catch (InterruptedException e) {
                        throw new ProcessException(e, PRTExceptionConstants.EXC_STORE_ERROR_LOCK_ACQUIRE, lockId);
                    }
                }
                // Reentry returns at once without a second row. One release frees the lock however
                // often it was acquired.
                if (holder == me) {
                    return;
                }
                // The reservation comes before the insert, so only one thread here competes for
                // the row.
                HELD.put(key, me);
            }
            // Without a database, the reservation alone is the lock.
            if (conn == null) {
                return;
            }
            attempt++;
            try {
                PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, LOCK_INS, "PRTLOCK_INS");
                stmt.setString(1, lockId);
                stmt.setString(2, lockType);
                stmt.setString(3, StorageJDBC.getServerId());
                stmt.setString(4, me.getName());
                stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                stmt.executeUpdate();
                return;
            } catch (SQLIntegrityConstraintViolationException e) {
                // Held by another server: give the reservation back and try again later.
                unreserve(key);
                JL.logGeneral(5, PRTMessageConstants.ST_LOCK_INSERT_FAIL, e.getMessage(), Integer.valueOf(attempt), Integer.valueOf(maxRetries));
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORE_ERROR_LOCK_ACQUIRE, lockId);
                }
                try {
                    // The pause is at least 1 ms and never runs past the deadline.
                    Thread.sleep(Math.min(left, Math.max(1L, sleepMillis)));
                } catch (InterruptedException ie) {
                    throw new ProcessException(ie, PRTExceptionConstants.EXC_STORE_ERROR_LOCK_ACQUIRE, lockId);
                }
            } catch (SQLException e) {
                // Any other failure drops the reservation, so local waiters are woken instead of
                // waiting out their deadline.
                unreserve(key);
                throw e;
            } catch (RuntimeException e) {
                unreserve(key);
                throw e;
            }
        }
    }

    private static void unreserve(String key) {
        synchronized (HELD) {
            HELD.remove(key);
            // Wakes every local waiter; each one rechecks the key itself.
            HELD.notifyAll();
        }
    }

    /**
     * Release the lock, whoever acquired it.
     *
     * @exception ISRuntimeException when the process engine database cannot be reached
     */
    public void release() throws ISRuntimeException {
        try {
            Connection conn = StorageJDBC.connectToProcessEngine();
            if (conn != null) {
                try {
                    PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, LOCK_DEL, "PRTLOCK_DEL");
                    stmt.setString(1, lockId);
                    stmt.setString(2, lockType);
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    // The database error is rethrown unchecked after the connection is disposed.
                    throw new ISRuntimeException(e);
                } finally {
                    StorageJDBC.disposeProcessEngineConnection(conn, null);
                }
            }
        } finally {
            // The reservation is removed and waiters are woken even when the delete fails,
            // whichever thread calls this.
            unreserve(key());
        }
    }

    /**
     * @return true when a lock of this type and id is held by any server
     */
    protected static boolean isLocked(String lockType, String lockId) throws SQLException {
        Connection conn = StorageJDBC.connectToProcessEngine();
        if (conn == null) {
            // Without a database, only this server's reservations are seen.
            synchronized (HELD) {
                return HELD.containsKey(lockType + lockId);
            }
        }
        ResultSet set = null;
        try {
            PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, LOCK_SEL, "PRTLOCK_SEL");
            stmt.setString(1, lockId);
            stmt.setString(2, lockType);
            set = stmt.executeQuery();
            // With a database, only the PRTLOCK row counts, not a local reservation whose insert
            // has not run yet.
            return set.next() && set.getInt(1) > 0;
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, set);
        }
    }

    /**
     * Release every lock of this type held by this server, such as those left by a previous run.
     */
    protected static void releaseAll(String lockType) {
        // Local entries of the type go first and their waiters are woken, even if the database
        // delete below fails.
        synchronized (HELD) {
            for (Iterator<String> it = HELD.keySet().iterator(); it.hasNext();) {
                if (it.next().startsWith(lockType)) {
                    it.remove();
                }
            }
            HELD.notifyAll();
        }
        Connection conn = null;
        try {
            conn = StorageJDBC.connectToProcessEngine();
            if (conn != null) {
                // Only rows recorded under this server's id are deleted, so other servers' locks
                // stay.
                PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, LOCK_DEL_SERVER, "PRTLOCK_DEL_SERVER");
                stmt.setString(1, lockType);
                stmt.setString(2, StorageJDBC.getServerId());
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            // Errors are logged, not thrown.
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, null);
        }
    }

    public String toString() {
        return lockId;
    }
}
