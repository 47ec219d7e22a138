/*
 * Keeps a process-wide cache of per-event reservation state in step with a remote registration
 * service. register and unregister POST the event id and the device's Android ID as JSON. When
 * they succeed, updateStatus parses the returned status into the cache and then calls the caller's
 * callback. fetchStatus sends a status GET whose reply goes straight to the caller, and the cache
 * is not touched. refreshAllStatusNow rebuilds the whole cache from a JSON array, but only once
 * per five minutes unless the call is forced or the cache is empty. All endpoints share one base
 * URL from the app's URL config, and getStatus reads the cache that these methods fill.
 */
package de.teldatix.android.eyeguidecf.data.sync;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.net.request.RequestTask;
import de.teldatix.android.eyeguidecf.net.request.ResponseCallback;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationService {

    
    /**
     * Server status strings are upper-cased and matched by name, so "green" maps to GREEN. Any
     * other value makes valueOf throw IllegalArgumentException.
     */
    public enum ReservationStatus {
        GREEN, YELLOW, RED;
    }

    /**
     * Guards writes to statusCache. It is reentrant, so refreshAllStatusNow's onException can lock
     * it again while onSuccess on the same thread already holds it.
     */
    private static ReentrantLock lock = new ReentrantLock();
    /**
     * Maps event id to cached state. It stays null until the first successful update or refresh
     * creates it.
     */
    private static Map<String, DownloadInfo> statusCache;
    /**
     * SystemClock uptime of the last complete refresh. It is 0 before any refresh, so the first
     * throttle check compares against the full uptime.
     */
    private static long lastUpdateTime = 0;
    /**
     * Five minutes, which is 300000 ms.
     */
    private final static long minUpdateIntervalMs = TimeUnit.MINUTES.toMillis(5);

    /**
     * Returns the configured base URL with its app-name placeholder filled in and the endpoint
     * name appended directly, with no separator. Returns null when the base is missing or empty,
     * and every public caller then returns early.
     */
    private static String buildUrl(final String what) {
        String baseUrl = EyeGuideCFApp.getInstance().getUrlConfig().optString("event_registration_url", "");
        if (TextUtils.isEmpty(baseUrl)) {
            AppLogger.info("Reservation Provider base url empty");
            return null;
        }
        baseUrl = baseUrl.replace("$(APP_NAME_BASE)", EyeGuideCFApp.getInstance().appNameBase);

        baseUrl = baseUrl + what;

        return baseUrl;
    }

    /**
     * The secure Android ID is sent as device_token in every request body or query built here.
     */
    private static String getDeviceId(final Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        AppLogger.info("deviceId " + deviceId);

        return deviceId;
    }

    /**
     * Registers this device for an event. The callback must be non-null because every outcome
     * calls it directly. It gets the raw response only after the cache has been updated.
     */
    public static void register(final Context context, final boolean showProgress, final ResponseCallback callback, final String eventId, final String firstName, final String lastName) {
        final String url = buildUrl("register");
        if (TextUtils.isEmpty(url)) {
            return;
        }

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("event_id", eventId);
            jsonBody.put("device_token", getDeviceId(context));
            if (!TextUtils.isEmpty(firstName)) {
                jsonBody.put("first_name", firstName);
            }
            if (!TextUtils.isEmpty(lastName)) {
                jsonBody.put("last_name", lastName);
            }
        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public  void onSuccess(final String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // A reply can succeed at the HTTP level and still carry an error object. That
                    // object is passed on as onHttpError, with code 0 when it has no numeric code.
                    if (responseJson.has("error")) {
                        JSONObject errorObject = responseJson.getJSONObject("error");
                        onHttpError(errorObject.optInt("code"), errorObject.optString("message"));
                    } else {
                        updateStatus(eventId, response, callback, true);
                    }
                } catch (Exception e) {
                    onException(e);
                }
            }

            @Override
            public void onHttpError(final int resultCode, final String message) {
                AppLogger.info(resultCode  + " " + message);
                callback.onHttpError(resultCode, message);
            }

            @Override
            public void onException(final Exception e) {
                AppLogger.logTypedException(ReservationService.class, e);
                callback.onException(e);
            }
        };


        Uri.Builder builder = Uri.parse(url).buildUpon();
        // Among the requests built here, only registration sends the device language, as the lang
        // query parameter.
        builder.appendQueryParameter("lang", StorageManager.INSTANCE.getDeviceLanguage());
        String uri = builder.build().toString();

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());
        Request.Builder req = new Request.Builder();
        req.url(uri);
        req.post(body);
        Request request = req.build();

        // execute() runs the AsyncTask on the default serial executor, while the status requests
        // use the thread pool.
        new RequestTask(context, showProgress, request, responseCallback).execute();
    }

    /**
     * Records one event's status from a register or unregister reply, with isRegistered as the new
     * registration flag. It expects a top-level "status" string. A missing one throws
     * JSONException and an unknown one throws IllegalArgumentException, both before the cache is
     * touched, and the caller's wrapper reports either error.
     */
    private static void updateStatus(String eventId, String response, ResponseCallback callback, boolean isRegistered) throws JSONException {
        JSONObject responseJson = new JSONObject(response);
        final String statusString = responseJson.getString("status").toUpperCase();

        // Parsed before the lock is taken, so an unknown status cannot leave the lock held.
        final ReservationStatus status = ReservationStatus.valueOf(statusString);
        lock.lock();
        if (statusCache == null) {
            statusCache = new HashMap<>();
        }
        // An existing entry is updated in place, so code holding that DownloadInfo sees the new
        // state. Otherwise a new entry is inserted.
        DownloadInfo info = statusCache.get(eventId);
        if (info == null) {
            info = new DownloadInfo(eventId, status, isRegistered);
            statusCache.put(eventId, info);
        } else {
            info.setIsActive(isRegistered);
            info.setState(status);
        }

        lock.unlock();
        // Uses uptime rather than wall time, the same clock used for lastUpdateTime.
        info.setTimestamp(SystemClock.uptimeMillis());
        callback.onSuccess(response);
    }

    /**
     * Starts a throttled, non-forced refresh with no callback (see refreshAllStatusNow).
     */
    public static AsyncTask<String, Void, Object> refreshStatus(final Context context) {
        return refreshAllStatus(context, null);
    }


    /**
     * Unregisters this device from an event. The flow matches register, but the cache entry is
     * marked not registered and the URL has no query parameters.
     */
    public static void unregister(final Context context, final boolean showProgress, final ResponseCallback callback, final String eventId) {
        final String url = buildUrl("unregister");
        if (TextUtils.isEmpty(url)) {
            return;
        }

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("event_id", eventId);
            jsonBody.put("device_token", getDeviceId(context));
        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.has("error")) {
                        JSONObject errorObject = responseJson.getJSONObject("error");
                        onHttpError(errorObject.optInt("code"), errorObject.optString("message"));
                    } else {
                        updateStatus(eventId, response, callback, false);
                    }
                } catch (Exception e) {
                    onException(e);
                }
            }

            @Override
            public void onHttpError(final int resultCode, final String message) {
                AppLogger.info(resultCode  + " " + message);
                callback.onHttpError(resultCode, message);
            }

            @Override
            public void onException(final Exception e) {
                AppLogger.logTypedException(ReservationService.class, e);
                callback.onException(e);
            }
        };

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());
        Request.Builder req = new Request.Builder();
        req.url(url);
        req.post(body);
        Request request = req.build();

        new RequestTask(context, showProgress, request, responseCallback).execute();
    }


    /**
     * Queries status directly and hands the raw reply to the caller's callback without touching
     * the cache. An empty eventId leaves out the event filter, and withDeviceToken adds the device
     * token. Returns null when no base URL is configured, otherwise the running task.
     */
    public static AsyncTask<String, Void, Object> fetchStatus(final Context context, final boolean showProgress,final ResponseCallback callback, final String eventId, boolean withDeviceToken) {
        String url = buildUrl("status");
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (!TextUtils.isEmpty(eventId)) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("event_id", eventId);
            url = builder.build().toString();
        }


        if (withDeviceToken) {
            final Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("device_token", getDeviceId(context));
            url = builder.build().toString();
        }

        Request.Builder req = new Request.Builder();
        req.url(url);
        req.get();
        Request request = req.build();

        // Runs on the thread pool, so several status requests can be in flight at once.
        return new RequestTask(context, showProgress, request, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static AsyncTask<String, Void, Object> refreshAllStatus(final Context context, final ResponseCallback callback) {
        return refreshAllStatusNow(context, callback, false, false);
    }

    /**
     * Reloads the whole cache for this device. When now is true the request always runs. Otherwise
     * it runs only if the cache is missing or empty, or five minutes of uptime have passed. A
     * skipped call returns null and never calls the callback.
     */
    public static AsyncTask<String, Void, Object> refreshAllStatusNow(
            final Context context,
            final ResponseCallback callback,
            boolean now,
            boolean showProgress
    ) {
        final String url = buildUrl("status");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        AppLogger.info("update Reservation status start");

        long time = SystemClock.uptimeMillis() - lastUpdateTime;
        // Example: last refresh at uptime 100000 ms and now at 250000 ms gives time 150000, which
        // is below 300000. With a filled cache and now false, no request is made.
        if (now || statusCache == null || statusCache.isEmpty() || time >= minUpdateIntervalMs) {
            final Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("device_token", getDeviceId(context));
            final String uri = builder.build().toString();

            ResponseCallback responseCallback = new ResponseCallback() {
                @Override
                public void onSuccess(final String response) {
                    try {
                        lock.lock();

                        // The reply must be a JSON array of objects with event_id and status. The
                        // registered field is optional and counts as false when missing.
                        JSONArray statusJsonArray = new JSONArray(response);

                        if (statusCache == null) {
                            statusCache = new HashMap<String, DownloadInfo>(statusJsonArray.length());
                        } else {
                            // Events missing from the reply drop out, because the cache is rebuilt
                            // from scratch rather than merged.
                            statusCache.clear();
                        }

                        long curr = SystemClock.uptimeMillis();


                        for (int i = 0; i < statusJsonArray.length(); i++) {
                            final JSONObject jsonObject = statusJsonArray.getJSONObject(i);
                            final String eventId = jsonObject.getString("event_id");
                            final String statusString = jsonObject.getString("status").toUpperCase();
                            final boolean isActive = jsonObject.optBoolean("registered");

                            final ReservationStatus status = ReservationStatus.valueOf(statusString);

                            final DownloadInfo info = new DownloadInfo(eventId, status, isActive);
                            info.setTimestamp(curr);
                            statusCache.put(eventId, info);
                        }
                        // Set only after every element has parsed, so a failed reply does not
                        // restart the throttle window.
                        lastUpdateTime = curr;

                        if (callback != null) {
                            callback.onSuccess(response);
                        }

                    } catch (Exception e) {
                        // A bad element mid-loop leaves a partial cache, which onException then
                        // clears. onException takes the lock again while this thread already holds
                        // it, and the finally below releases the outer hold.
                        onException(e);
                    } finally {
                        lock.unlock();
                    }
                }

                @Override
                public void onHttpError(int status, String msg) {
                    // Clearing the cache on failure means the next call skips the throttle, since
                    // an empty cache always forces a request.
                    lock.lock();
                    if (statusCache != null) {
                        statusCache.clear();
                    }
                    lock.unlock();

                    if (callback != null) {
                        callback.onHttpError(status, msg);
                    }
                }

                @Override
                public void onException(Exception e) {
                    AppLogger.logTypedException(ReservationService.class, e);

                    lock.lock();
                    if (statusCache != null) {
                        statusCache.clear();
                    }
                    lock.unlock();

                    if (callback != null) {
                        callback.onException(e);
                    }
                }
            };
            Request.Builder req = new Request.Builder();
            req.url(uri);
            req.get();
            Request request = req.build();
            AppLogger.info("update Reservation status end");
            return new RequestTask(context, showProgress, request, responseCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        AppLogger.info("time since last update not enough diff " + time);
        return null;
    }

    /**
     * Returns null when no update has built the cache yet or the event has no entry.
     */
    public static DownloadInfo getStatus(final String eventId) {
        DownloadInfo ret = null;
        if (statusCache != null) {
            ret = statusCache.get(eventId);
        }
        return ret;
    }

}
