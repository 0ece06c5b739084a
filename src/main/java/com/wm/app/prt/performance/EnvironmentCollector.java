/*
 * Builds DBEnvironment and ModelEnvironment snapshots for the local server from the engine's JDBC
 * configuration and from a model's quality-of-service settings. Both builders tag the snapshot
 * with serverKey, and neither lets an exception escape: a failed pool lookup yields null, and a
 * failed settings read yields an environment with empty settings.
 */
package com.wm.app.prt.performance;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;

/**
 * Reads this server's side of the performance environment.
 */
public final class EnvironmentCollector {

    private EnvironmentCollector() {
    }

    private static String serverKey() {
        String serverId = StorageJDBC.getServerId();
        // Without a server id the key falls back to "local".
        return serverId != null ? serverId : "local";
    }

    /** The pool behind the engine's functional alias, or null when none is configured. */
    public static DBEnvironment getJDBCPool() {
        try {
            IJDBCFunctionConfig function = JDBCConnectionManager.getConnPoolAdmin().getFunctionConfig(StorageJDBC.PROCESS_ENGINE_POOL);
            IJDBCConnPoolConfig pool = StorageJDBC.getPoolConfig(StorageJDBC.PROCESS_ENGINE_POOL);
            // Both the functional alias and its pool must be configured; if either is missing
            // there is no pool to report.
            if (function == null || pool == null) {
                return null;
            }
            IJDBCDriverConfig driver = StorageJDBC.getDriverConfig(pool);
            return new DBEnvironment(function.getConnPoolAlias(), pool.getURL(), pool.getUserid(), pool.getDriverAlias(),
                    driver == null ? null : driver.getDriverClass(), serverKey());
        } catch (Exception e) {
            return null;
        }
    }

    /** This server's settings for the model; the settings are left empty if they cannot be read. */
    public static ModelEnvironment getModelEnvironment(ModelIdentifier modelIdentifier) {
        try {
            QualityOfService qos = Storage.getModelQoS(modelIdentifier);
            // Each setting is stored as its string form, so true becomes "true"; a null QoS throws
            // and lands in the catch below.
            return new ModelEnvironment(modelIdentifier, serverKey(), String.valueOf(qos.isVolatileTracking()),
                    String.valueOf(qos.isVolatileTransitions()), String.valueOf(qos.isOptimizeLocally()),
                    String.valueOf(qos.getLoggingLevel()), String.valueOf(qos.isLogTransitions()));
        } catch (Exception e) {
            return new ModelEnvironment(modelIdentifier, serverKey(), null, null, null, null, null);
        }
    }
}
