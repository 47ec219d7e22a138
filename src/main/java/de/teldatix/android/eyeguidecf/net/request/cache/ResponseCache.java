/*
 * Process-wide, lazily created store of at most ten responses keyed by request hash; staleness is
 * judged by CachedResponse, not by this store.
 */
package de.teldatix.android.eyeguidecf.net.request.cache;

import android.util.SparseArray;

public class ResponseCache {

    private static ResponseCache instance;
    private static int maxEntries = 10;
    private static int maxAgeMillis = 5 * 60 * 1000;
    private SparseArray<CachedResponse> entries;

    private ResponseCache() {
        entries = new SparseArray<>();
    }

    public static ResponseCache getInstance() {
        if (instance == null) {
            instance = new ResponseCache();
        }

        return instance;
    }

    public void put(CachedResponse response) {
        // A second response with the same hash replaces the earlier one.
        entries.append(response.hashCode(), response);

        // SparseArray keeps its keys sorted, so removeAt(0) evicts the entry with the smallest
        // hash, which is not necessarily the oldest.
        if (entries.size() > maxEntries) {
            entries.removeAt(0);
        }
    }

    public CachedResponse get(int requestHash) {
        return entries.get(requestHash);
    }

    public static int getMaxAgeMillis() {
        return maxAgeMillis;
    }
}
