package com.fenlerel.msdict.index;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps track of the open file caches, so that deleting cache files leaves none of them holding
 * the size of a record that is gone.
 */
class DatabaseHelper {
    private static final Map<FileRecordCache, Boolean> openCaches = new WeakHashMap<FileRecordCache, Boolean>();

    static void register(FileRecordCache cache) {
        synchronized (openCaches) {
            openCaches.put(cache, Boolean.TRUE);
        }
    }

    static void beforeDelete() {
        ArrayList<FileRecordCache> caches;
        synchronized (openCaches) {
            caches = new ArrayList<FileRecordCache>(openCaches.keySet());
        }
        for (FileRecordCache cache : caches) {
            synchronized (cache) {
                cache.cachedRecord = -1;
            }
        }
    }
}
