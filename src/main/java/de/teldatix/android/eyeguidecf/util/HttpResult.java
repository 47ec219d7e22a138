package de.teldatix.android.eyeguidecf.util;

import java.net.URL;

/**
 * Outcome of one HttpHelper request: the status code (-1 when the request was aborted before a
 * status came back), the URL that was asked for and the URL that finally answered.
 */
public final class HttpResult {
    private final int status;
    private final URL requestedUrl;
    private final URL finalUrl;

    public HttpResult(int status, URL requestedUrl, URL finalUrl) {
        this.status = status;
        this.requestedUrl = requestedUrl;
        this.finalUrl = finalUrl;
    }

    public int getStatus() {
        return status;
    }

    public int getStatusCode() {
        return status;
    }

    public int getResponseCode() {
        return status;
    }

    /**
     * True when the answer is not the requested resource: a status outside 2xx, or an aborted
     * request.
     */
    public boolean isError() {
        return status < 200 || status > 299 || isAborted();
    }

    /**
     * True when the request was turned away from the requested URL: a redirect status, or a
     * redirect that was followed (e.g. to a Wi-Fi hotspot login page), even if it ended in a 200.
     */
    public boolean isAborted() {
        if (status >= 300 && status <= 399) {
            return true;
        }
        return requestedUrl != null && finalUrl != null
                && !requestedUrl.toExternalForm().equals(finalUrl.toExternalForm());
    }
}
