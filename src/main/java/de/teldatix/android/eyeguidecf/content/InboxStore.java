/*
 * Keeps a message inbox as a JSON array of string maps in the app preference "inbox". addMessage
 * reads the whole array, appends one entry with an id built from category and a resource id, and
 * writes the array back. getEntriesBefore reads it again and turns each entry into an
 * RssParser.RssItem, keeping only those dated up to a given time. The stored date is the message's
 * expiry time, computed when it was added.
 */
package de.teldatix.android.eyeguidecf.content;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.RssParser;
import de.teldatix.android.eyeguidecf.util.StringEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All methods are static and share state only through the preference string.
 */
public class InboxStore {
    private static String KEY_TITLE = "title";
    private static String KEY_TEXT = "txt";
    private static String KEY_CONTENT = "content";
    private static String KEY_URL = "url";
    private static String KEY_ID = "id";
    private static String KEY_DATE = "date";

    /**
     * Entries are only appended here; an entry with the same typed id as an earlier one is added
     * again rather than replacing it.
     */
    public static void addMessage(String title, String text, Uri url, StringEntry[] extras, String category,
            int secondsToExpire) {
        // Messages of category "chat" are never stored.
        if ("chat".equals(category)) {
            return;
        }
        String content = null;
        String resourceId = null;

        if (extras != null) {
            for (StringEntry item : extras) {
                // If several id keys are present, the one that comes last in the extras wins.
                switch (item.getKey()) {
                case "geofenceActionId":
                case "beaconActionId":
                case "PUSH_RECEIVER_EXTRA__ACTION_ID":
                case "EXTRA_TIMED_NOTIFICATION_ID":
                    resourceId = item.getValue();
                    break;
                case "PUSH_RECEIVER_EXTRA__CONTENT":
                    content = item.getValue();
                    break;
                }
            }
        }
        // Without an id from the extras a random UUID keeps typed ids distinct.
        if (resourceId == null) {
            resourceId = UUID.randomUUID().toString();
        }
        // A null category is only logged; storage goes on, and string concatenation makes the id
        // start with "null:".
        if (category == null) {
            try {
                Exception ex = new Exception("type is null");
                ex.fillInStackTrace();
                AppLogger.logException(ex);
            } catch (Exception e) {
            }
        }

        String typedId = category + ":" + resourceId;
        // Null means no saved inbox or unreadable JSON; the fresh list then replaces whatever was
        // stored.
        List<Map<String, String>> items = loadEntries();
        if (items == null) {
            items = new ArrayList<Map<String, String>>();
        }

        // Example: secondsToExpire 3600 stores now plus one hour, formatted to minutes.
        Date expiry = new Date();
        expiry.setTime(expiry.getTime() + TimeUnit.SECONDS.toMillis(secondsToExpire));

        items.add(buildEntry(
                title,
                text,
                content,
                url != null ? url.toString() : null,
                typedId,
                CommonUtils.formatDateTimeMinutes(expiry)));

        saveEntries(items);
    }

    /**
     * Optional fields are left out when null, while text, id and date are always put into the map.
     */
    private static Map<String, String> buildEntry(String title, String text, String content, String url, String id,
            String date) {
        Map<String, String> entry = new HashMap<String, String>();
        if (title != null) {
            entry.put(KEY_TITLE, title);
        }
        if (content != null) {
            entry.put(KEY_CONTENT, content);
        }
        entry.put(KEY_TEXT, text);
        if (url != null) {
            entry.put(KEY_URL, url);
        }
        entry.put(KEY_ID, id);
        entry.put(KEY_DATE, date);
        return entry;
    }

    /**
     * Rebuilds every entry through buildEntry; a missing txt, id or date throws and makes the
     * whole load return null.
     */
    private static List<Map<String, String>> loadEntries() {
        String rawJson = EyeGuideCFApp.getInstance().getPrefString("inbox");
        if (rawJson != null) {
            try {
                List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
                JSONArray jsonArray = (JSONArray) new JSONTokener(rawJson).nextValue();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonEntry = jsonArray.getJSONObject(i);
                    // optString gives "" for absent keys, so after one round trip a missing title
                    // or url is stored as an empty string instead of being absent.
                    entries.add(buildEntry(
                            jsonEntry.optString(KEY_TITLE),
                            jsonEntry.getString(KEY_TEXT),
                            jsonEntry.optString(KEY_CONTENT),
                            jsonEntry.optString(KEY_URL),
                            jsonEntry.getString(KEY_ID),
                            jsonEntry.getString(KEY_DATE)));
                }
                return entries;
            } catch (JSONException e) {
                AppLogger.logException(e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Serializes the full list and overwrites the preference in one write.
     */
    private static void saveEntries(List<Map<String, String>> entries) {
        JSONArray jsonArray = new JSONArray();
        for (Map<String, String> entry : entries) {
            jsonArray.put(new JSONObject(entry));
        }
        EyeGuideCFApp.getInstance().putPrefString("inbox", jsonArray.toString());
    }

    /**
     * Returns inbox items whose stored date is at or before the given time in milliseconds, in
     * stored order.
     */
    public static List<RssParser.RssItem> getEntriesBefore(long before) {
        List<RssParser.RssItem> items = new ArrayList<RssParser.RssItem>();
        List<Map<String, String>> entries = loadEntries();
        if (entries != null) {
            for (Map<String, String> entry : entries) {
                try {
                    String rawText = entry.get(KEY_CONTENT);
                    String title = entry.get(KEY_TITLE);
                    String text = entry.get(KEY_TEXT);
                    // Entries without a title use their text as the title and show no separate
                    // text.
                    if (TextUtils.isEmpty(title)) {
                        title = text;
                        text = null;
                    }

                    // The date is parsed and reformatted to RFC 822 for the item; the guid is the
                    // typed id.
                    RssParser.RssItem item = new RssParser.RssItem(
                            title,
                            text,
                            entry.get(KEY_URL),
                            rawText,
                            CommonUtils.formatRfc822(CommonUtils.parseDateTime(entry.get(KEY_DATE))),
                            entry.get(KEY_ID),
                            null);

                    // Items whose date did not survive the conversion are logged and skipped.
                    if (item.getPubDate() == null) {
                        AppLogger.error("inbox item without date: " + title + " guid: " + item.getGuid());
                    } else {
                        if (item.getPubDate().getTime() <= before) {
                            items.add(item);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        }
        return items;
    }
}
