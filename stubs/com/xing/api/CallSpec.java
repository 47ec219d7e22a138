// Stand-in for the XING API client (com.xing.api), a sign-in service that is not rebuilt: it never signs in.
package com.xing.api;

/** A request that is never sent: enqueue reports that signing in is not available. */
public class CallSpec<T, E> {
    public void enqueue(Callback<T, E> callback) {
        callback.onFailure(new UnsupportedOperationException("XING sign-in is not available"));
    }
}
