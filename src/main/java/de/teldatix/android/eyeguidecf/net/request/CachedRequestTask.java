/*
 * Wraps the plain HTTP task with an in-memory lookup. Before any network call, the request's hash
 * is looked up in the shared response cache, and a fresh, non-empty cached body is returned
 * directly unless the caller asked to skip the cache. Otherwise the parent task runs the request,
 * and only a String body is stored under the same hash for later tasks.
 */
package de.teldatix.android.eyeguidecf.net.request;

import android.content.Context;

import de.teldatix.android.eyeguidecf.net.request.cache.CachedResponse;
import de.teldatix.android.eyeguidecf.net.request.cache.ResponseCache;

import okhttp3.Request;

public class CachedRequestTask extends RequestTask {

    private boolean skipCache;
    private CachedResponse response;

    public CachedRequestTask(Context context, boolean showProgress, Request request, ResponseCallback listener) {
        super(context, showProgress, request, listener);
        // The timestamp is taken at construction, so freshness is measured from when this task was
        // created, not from when the response arrived.
        response = new CachedResponse(request, System.currentTimeMillis());
        skipCache = false;
    }

    public CachedRequestTask(Context context, boolean showProgress, Request request, ResponseCallback listener, boolean skipCache) {
        this(context, showProgress, request, listener);
        this.skipCache = skipCache;
    }

    @Override
    protected Object doInBackground(String... params) {
        CachedResponse cachedResponse = ResponseCache.getInstance().get(response.hashCode());

        // skipCache only bypasses reading; the new result is still written back below.
        if(cachedResponse != null && cachedResponse.isValid() && !skipCache) {
            return cachedResponse.getBody();
        }

        Object body = super.doInBackground(params);

        // Integer status codes and exceptions are never cached, so a failed request goes to the
        // network again next time.
        if (body instanceof String) {
            response.setBody((String)body);
            ResponseCache.getInstance().put(response);
        }

        return body;
    }
}
