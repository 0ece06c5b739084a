package com.wm.app.prt.storage;

import com.wm.app.prt.ProcessException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The lock on a process instance's status (and the "StorageCleaner" lock), kept in the process
 * engine database.
 */
public class StorageProcLock extends StorageLock {

    /**
     * Type code handed to StorageLock; StorageStepLock uses "S" for its locks.
     */
    private static final String TYPE = "P";

    /**
     * @param pid   the process instance id (or lock name)
     * @param qualifier an optional qualifier of the lock, or null
     */
    public StorageProcLock(String pid, String qualifier) {
        // Without a qualifier the key is the pid alone, otherwise "pid||qualifier"; for example
        // pid "abc" with qualifier "x" gives "abc||x".
        super(TYPE, qualifier == null ? pid : pid + "||" + qualifier);
    }

    /**
     * Acquire the lock using the given process engine connection.
     */
    public void acquire(Connection conn) throws SQLException, ProcessException {
        acquireLock(conn);
    }

    /**
     * @return true when the named process lock is held by any server
     */
    public static boolean isLocked(String name) throws SQLException, ProcessException {
        return isLocked(TYPE, name);
    }

    /**
     * Release every process lock held by this server.
     */
    public static void releaseAll() {
        releaseAll(TYPE);
    }
}
