/*
 * Receives the outcome of a request: a 200 body, a caught exception, or another status code.
 */
package de.teldatix.android.eyeguidecf.net.request;

public interface ResponseCallback {
    public void onSuccess(String response);
    public void onException(Exception e);
    public void onHttpError(int responseCode, String response);
}
