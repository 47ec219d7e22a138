/*
 * Keeps talk ratings as a JSON array under one preference key and posts them one at a time, on a
 * pooled background thread, to the configured review URL. addReview appends under the instance
 * lock and then calls trySend. trySend lets only one send run at a time through the sending flag,
 * which the background task clears in a finally block. sendAll works on a copy of the queue and
 * removes a rating by its generated id only after a 200 reply, so a rating added during a send
 * stays stored.
 */
package de.teldatix.android.eyeguidecf.content;

import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.HttpHelper;
import de.teldatix.android.eyeguidecf.util.PlistMap;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talk ratings waiting to be sent. A rating is stored in the preferences first and only removed
 * once the server has taken it (HTTP 200), so ratings given offline are sent on a later start.
 * They are posted as JSON to the URL config's review_url ($(APP_NAME_BASE) filled in).
 */
public final class ReviewQueue {

    private static final String PREF_KEY = "reviewQueue";

    private static ReviewQueue instance;

    /**
     * Set under the lock by trySend before the task starts and cleared when sendAll ends, even
     * after an exception; while it is true, further trySend calls return at once.
     */
    private boolean sending;

    public static synchronized ReviewQueue getInstance() {
        if (instance == null) {
            instance = new ReviewQueue();
        }
        return instance;
    }

    private ReviewQueue() {
    }

    /**
     * Queues the rating of a talk: the answers in the order of the talk's review questions
     * (0 = not answered) and an optional comment; then tries to send it.
     */
    public void addReview(String talkKey, long[] answers, String comment) {
        try {
            JSONObject review = new JSONObject();
            // Talk key plus current milliseconds, e.g. "talkA_1234", so remove can drop exactly
            // this entry even when the same talk was rated more than once.
            review.put("id", talkKey + "_" + System.currentTimeMillis());
            review.put("talk", talkKey);
            JSONArray answerList = new JSONArray();
            for (long answer : answers) {
                answerList.put(answer);
            }
            review.put("answers", answerList);
            if (comment != null) {
                review.put("comment", comment);
            }
            // Load, append and save run under one lock so a concurrent remove cannot save an older
            // copy over the appended rating.
            synchronized (this) {
                JSONArray queue = load();
                queue.put(review);
                save(queue);
            }
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        // Also reached when building the JSON failed, so ratings queued earlier still get a send
        // attempt.
        trySend();
    }

    /**
     * Sends the queued ratings in the background, unless a send is already running or nothing is
     * queued.
     */
    public void trySend() {
        final String url;
        synchronized (this) {
            // load parses the stored preference each time; a missing or unparsable value counts as
            // an empty queue.
            if (sending || load().length() == 0) {
                return;
            }
            url = getReviewUrl();
            // Without a review_url nothing is sent and sending stays false, so the ratings stay
            // queued for a later call.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            sending = true;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    sendAll(url);
                } finally {
                    synchronized (ReviewQueue.this) {
                        sending = false;
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void sendAll(String url) {
        JSONArray pending;
        // Works on this copy; ratings queued after this point are not sent in this run and wait
        // for a later trySend.
        synchronized (this) {
            pending = load();
        }
        String deviceToken = Settings.Secure.getString(EyeGuideCFApp.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        for (int i = 0; i < pending.length(); i++) {
            try {
                JSONObject review = pending.getJSONObject(i);
                JSONObject body = new JSONObject();
                body.put("talk", review.getString("talk"));
                body.put("answers", review.getJSONArray("answers"));
                // With a null value JSONObject.put drops the key, so a rating without a comment is
                // posted with no comment field.
                body.put("comment", review.optString("comment", null));
                body.put("device_token", deviceToken);
                int status = HttpHelper.postText(url, body.toString(), "application/json", new StringBuffer());
                // Any other status, or an exception below, leaves the rating in the stored queue.
                if (status == HttpURLConnection.HTTP_OK) {
                    remove(review.getString("id"));
                } else {
                    AppLogger.info("sending review failed with status " + status);
                }
            } catch (Exception e) {
                // kept for the next attempt
                AppLogger.logTypedException(ReviewQueue.class, e);
            }
        }
    }

    /**
     * Filters the currently stored queue rather than the send copy, so ratings added during the
     * send survive.
     */
    private synchronized void remove(String id) throws JSONException {
        JSONArray queue = load();
        JSONArray rest = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            if (!id.equals(queue.getJSONObject(i).optString("id"))) {
                rest.put(queue.get(i));
            }
        }
        save(rest);
    }

    private JSONArray load() {
        String stored = EyeGuideCFApp.getInstance().getPrefStringOr(PREF_KEY, null);
        if (stored != null) {
            try {
                return new JSONArray(stored);
            } catch (JSONException e) {
                AppLogger.logException(e);
            }
        }
        return new JSONArray();
    }

    private void save(JSONArray queue) {
        EyeGuideCFApp.getInstance().putStringPref(PREF_KEY, queue.toString());
    }

    private String getReviewUrl() {
        PlistMap urlConfig = EyeGuideCFApp.getInstance().getUrlConfig();
        String url = urlConfig != null ? urlConfig.getString("review_url") : null;
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return url.replace("$(APP_NAME_BASE)", EyeGuideCFApp.getInstance().appNameBase);
    }
}
