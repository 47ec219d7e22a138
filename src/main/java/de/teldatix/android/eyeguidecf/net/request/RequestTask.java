/*
 * Runs one OkHttp request off the main thread and reports the outcome to a ResponseCallback on the
 * main thread. The background step encodes the result in its return type: a String body for status
 * 200, an Integer for any other status, or the caught Exception. onPostExecute dispatches on that
 * type. An optional indeterminate progress dialog is shown before the call and dismissed after
 * completion or cancellation.
 */
package de.teldatix.android.eyeguidecf.net.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class RequestTask extends AsyncTask<String, Void, Object> {

    /**
     * Held weakly so a pending task does not keep the Context alive.
     */
    private WeakReference<Context> contextRef;
    private Request request;
    private ProgressDialog progressDialog;
    private ResponseCallback listener;
    private boolean showProgress;

    public RequestTask(Context context, boolean showProgress, Request request, ResponseCallback listener) {
        this.contextRef = new WeakReference<>(context);
        this.showProgress = showProgress;
        this.request = request;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {

        if (isCancelled()) {
            AppLogger.info("is already cancelled");
            return null;
        }

        // A new client is built for every call, with 15-second connect, read and write timeouts
        // and no automatic retry after a connection failure.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false);

        OkHttpClient client = builder.build();
        Object response = null;

        try {
            AppLogger.info("request: " + request.url().toString());

            Response r = client.newCall(request).execute();
            ResponseBody body = r.body();

            // A missing body yields an empty string, so a 200 with no body still reaches onSuccess
            // with "".
            String bodyStr = "";
            if (body != null) {
                bodyStr = body.string();
            }

            // Only exactly 200 counts as success; for example, a 204 is returned as the Integer
            // 204 and goes to onHttpError.
            if (r.code() == 200) {
                response = bodyStr;
            } else {
                response = r.code();
            }
        } catch (Exception e) {
            // Any failure, including timeouts and errors while reading the body, is returned
            // rather than thrown so that onPostExecute can report it.
            response = e;
        }

        return response;
    }

    @Override
    protected void onCancelled(Object result) {
        // AsyncTask calls this instead of onPostExecute after cancellation, so the dialog has to
        // be closed here as well.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof String){
            listener.onSuccess((String)result);
        }
        else if (result instanceof Integer){
            // The body read in the background is not forwarded; the second argument here is always
            // null.
            listener.onHttpError((Integer)result, null);
        }
        else {
            AppLogger.logTypedException(RequestTask.class, (Exception) result);
            listener.onException((Exception)result);
        }


        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        if (contextRef != null && showProgress) {
            progressDialog = ProgressDialog.show(contextRef.get(), "", contextRef.get().getString(R.string.loading_text), true);
        }

        super.onPreExecute();
    }
}
