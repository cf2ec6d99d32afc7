/*
 * Lazily creates one shared map holder; destroy empties it and drops the instance, so the next
 * getInstance starts afresh, as happens after DeviceManager shuts down.
 */
package com.altarel.IMP.device;

import java.util.HashMap;

public class SharedCache {
    private static SharedCache instance;
    private HashMap<String, Object> cache = null;

    SharedCache() {
        cache = new HashMap<String, Object>();
    }

    public static synchronized SharedCache getInstance() {
        if (instance == null) {
            instance = new SharedCache();
        }
        return instance;
    }

    /**
     * Calls getInstance first, so destroying when no instance exists creates one only to clear and
     * drop it.
     */
    public static synchronized void destroy() {
        try {
            SharedCache.getInstance().clear();
            SharedCache.instance = null;
        } catch (Exception e) {
        }
    }

    public synchronized void clear() {
        cache.clear();
    }
}
