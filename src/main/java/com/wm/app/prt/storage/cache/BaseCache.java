package com.wm.app.prt.storage.cache;

import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The cache manager: a registry of named in-memory caches. init() sets it up; the caches create
 * their own named cache in it and are available only while it holds them.
 */
public abstract class BaseCache {

    /**
     * Volatile so threads that read it without the class lock see the manager set by init.
     */
    private static volatile ConcurrentMap<String, ConcurrentMap<Object, Object>> manager;

    protected BaseCache() {}

    /**
     * Set up the cache manager. Caches created before remain.
     */
    public static synchronized void init() {
        // A repeated init keeps the existing manager and all its caches.
        if (manager == null) {
            manager = new ConcurrentHashMap<String, ConcurrentMap<Object, Object>>();
        }
    }

    /**
     * Create (or return the existing) cache of the given name.
     *
     * @return the cache, or null when the cache manager is not initialized (general 524)
     */
    protected static ConcurrentMap<Object, Object> createCache(String name) {
        // Read once into a local so the null check and the use see the same map.
        ConcurrentMap<String, ConcurrentMap<Object, Object>> mgr = manager;
        if (mgr == null) {
            JL.logGeneral(2, PRTMessageConstants.ST_CACHE_MGR_NOT_INITIALIZED);
            JL.logGeneral(2, PRTMessageConstants.ST_CACHE_NOT_INITIALIZED, name);
            return null;
        }
        ConcurrentMap<Object, Object> cache = mgr.get(name);
        // putIfAbsent followed by get: two threads creating the same name at once both end with
        // the one map that won.
        if (cache == null) {
            mgr.putIfAbsent(name, new ConcurrentHashMap<Object, Object>());
            cache = mgr.get(name);
        }
        return cache;
    }

    /**
     * @return the cache of the given name, or null when it does not exist
     */
    protected static ConcurrentMap<Object, Object> getCache(String name) {
        ConcurrentMap<String, ConcurrentMap<Object, Object>> mgr = manager;
        return mgr == null ? null : mgr.get(name);
    }

    /**
     * Remove the cache of the given name from the manager.
     */
    protected static void removeCache(String name) {
        ConcurrentMap<String, ConcurrentMap<Object, Object>> mgr = manager;
        if (mgr != null) {
            // The cache is gone for every user of the name; getCache then returns null and
            // createCache makes a new, empty one.
            mgr.remove(name);
        }
    }
}
