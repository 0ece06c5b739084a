package com.wm.app.prt.performance;

import com.wm.app.prt.model.ModelIdentifier;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The environment gathered over one collection, possibly from the files of several servers:
 * JDBC pools by pool name, and model environments by model and server.
 */
public class PerformanceEnvironment {

    /**
     * LinkedHashMap keeps insertion order for reports. A later pool with the same name replaces
     * the earlier one.
     */
    private final Map<String, DBEnvironment> jdbcPools = new LinkedHashMap<String, DBEnvironment>();
    private final Map<ModelIdentifier, Map<String, ModelEnvironment>> modelEnvs = new LinkedHashMap<ModelIdentifier, Map<String, ModelEnvironment>>();

    public PerformanceEnvironment() {
    }

    public synchronized void addJDBCPool(DBEnvironment pool) {
        if (pool != null) {
            jdbcPools.put(pool.getPoolName(), pool);
        }
    }

    public synchronized Map getJDBCPools() {
        // Returns the internal map itself, not a copy.
        return jdbcPools;
    }

    public synchronized void addModelEnv(ModelEnvironment env) {
        if (env == null) {
            return;
        }
        Map<String, ModelEnvironment> servers = modelEnvs.get(env.getModelIdentifier());
        if (servers == null) {
            servers = new LinkedHashMap<String, ModelEnvironment>();
            modelEnvs.put(env.getModelIdentifier(), servers);
        }
        // Only one environment is kept per model and server; a second one from the same server
        // replaces the first.
        servers.put(env.getServerId(), env);
    }

    /** The environments of the model by server; empty for an unknown model. */
    public synchronized Map getModelEnvs(ModelIdentifier modelIdentifier) {
        Map<String, ModelEnvironment> servers = modelEnvs.get(modelIdentifier);
        // The empty map for an unknown model is not stored, so adding to it does not register the
        // model.
        return servers == null ? new LinkedHashMap<String, ModelEnvironment>() : servers;
    }
}
