package com.wm.app.prt.storage;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A cluster-wide lock on a step, also used as a flag (a step is running, an instance is being
 * suspended), kept in the process engine database.
 */
public class StorageStepLock extends StorageLock {

    private static final String TYPE = "S";

    /**
     * @param pid  the process instance id
     * @param name the name of the lock within the instance, e.g. "suspend"
     */
    public StorageStepLock(String pid, String name) {
        // The key joins pid and name, e.g. "abc" and "suspend" give "abc||suspend"; the static
        // methods expect this joined key.
        this(pid + "||" + name);
    }

    private StorageStepLock(String key) {
        super(TYPE, key);
    }

    /**
     * Acquire this lock, waiting while another holder has it.
     */
    public void acquire() throws SQLException, ProcessException {
        // The connection serves only this acquire and is always given back in the finally, even
        // when acquiring fails.
        Connection conn = StorageJDBC.connectToProcessEngine();
        try {
            acquireLock(conn);
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, null);
        }
    }

    /**
     * Acquire the lock with the given key, waiting while another holder has it.
     */
    public static void acquire(String key) throws ProcessException {
        try {
            new StorageStepLock(key).acquire();
        } catch (SQLException e) {
            // SQL and runtime failures both reach the caller as the same ProcessException carrying
            // the key.
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORE_ERROR_LOCK_ACQUIRE, key);
        } catch (RuntimeException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORE_ERROR_LOCK_ACQUIRE, key);
        }
    }

    /**
     * Release the lock with the given key, whoever holds it.
     */
    public static void release(String key) {
        try {
            // A failed release is logged and never reaches the caller.
            new StorageStepLock(key).release();
        } catch (RuntimeException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        }
    }

    /**
     * @return true when the lock with the given key is held by any server
     */
    public static boolean isLocked(String key) {
        try {
            return isLocked(TYPE, key);
        } catch (SQLException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        } catch (RuntimeException e) {
            MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
        }
        // A database failure reads as not locked, so callers cannot tell it from a free lock.
        return false;
    }

    /**
     * Release every step lock held by this server.
     */
    public static void releaseAll() {
        releaseAll(TYPE);
    }
}
