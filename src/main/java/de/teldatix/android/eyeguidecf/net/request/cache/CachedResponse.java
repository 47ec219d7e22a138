/*
 * Pairs a request with its creation time and, once set, its response body, and supplies the key
 * used by the response cache. The key combines the request's text with its body text; it is
 * computed on first use and then memoized.
 */
package de.teldatix.android.eyeguidecf.net.request.cache;

import okhttp3.Request;

import okio.Buffer;

public class CachedResponse {
    private Request request;
    private long timestamp;
    private String body;

    private int cachedHash;

    public CachedResponse(Request request, long timestamp) {
        this.request = request;
        this.timestamp = timestamp;
        this.cachedHash = 0;
    }

    public String getBody() {
        return body;
    }

    /**
     * A null or empty body is never valid, even while the entry is still fresh.
     */
    public boolean isValid() {
        return (body != null && body.length() > 0 && isFresh());
    }

    public boolean isFresh() {
        // With the five-minute limit of 300000 ms, an entry created at t=0 is fresh up to 299999
        // ms and stale from 300000 ms on.
        return (System.currentTimeMillis() - timestamp < ResponseCache.getMaxAgeMillis());
    }

    @Override
    public int hashCode() {
        // Zero marks "not yet computed", so a hash that really is 0 is recomputed on each call.
        if(cachedHash != 0) {
            return cachedHash;
        }

        int requestHash = request.toString().hashCode();

        // Writes request.body() into a buffer and folds the buffer's text into the hash with the
        // usual factor 31.
        if (request.body() != null) {
            try {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                requestHash = 31 * requestHash + buffer.toString().hashCode();
            } catch (Exception e) {
                // Do nothing. Hashcode calculation is only best-effort.
            }
        }

        cachedHash = requestHash;

        return requestHash;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
