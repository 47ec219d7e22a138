package de.teldatix.android.eyeguidecf.data.sync;

/**
 * Result of a favourites sync or a request to the sync server.
 */
public interface ErrorCallback {
    void onDone();

    /** code is the HTTP status of the failed request. */
    void onError(Exception e, int code);
}
