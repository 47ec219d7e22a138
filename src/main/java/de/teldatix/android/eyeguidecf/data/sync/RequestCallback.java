package de.teldatix.android.eyeguidecf.data.sync;

/**
 * Listener for favourite state changes kept by SyncManager (addStateListener).
 */
public interface RequestCallback {
    /** The state of one entity has changed; flags is its new state. */
    void onResponse(String key, Class<?> clazz, Integer flags);

    /** Talk reminder settings have changed. */
    void onFinish();

    /** The favourite sort order has changed. */
    void onSortChanged();
}
