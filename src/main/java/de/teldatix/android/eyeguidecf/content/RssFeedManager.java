package de.teldatix.android.eyeguidecf.content;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.tasks.ReminderIdsLoadTask;
import de.teldatix.android.eyeguidecf.util.PlistMap;
import de.teldatix.android.eyeguidecf.util.RssParser;
import de.teldatix.android.eyeguidecf.util.RssParser.RssItem;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The RSS feeds listed in the URL config (rss_feed_urls): loads them through RssParser, keeps
 * the loaded items in memory, and counts per feed the items that are new since the feed was last
 * shown (its request count), for the badges of the start page.
 */
public final class RssFeedManager {

    public interface CountListener {
        /** one count per configured feed, in the order of the feeds */
        void onCounts(List<Long> counts);
    }

    private static RssFeedManager instance;

    private final Map<String, List<RssItem>> cache = new HashMap<>();

    private final List<CountListener> listeners = new ArrayList<>();

    public static synchronized RssFeedManager getInstance() {
        if (instance == null) {
            instance = new RssFeedManager();
        }
        return instance;
    }

    private RssFeedManager() {
    }

    public int getFeedCount() {
        return getFeedUrls().length;
    }

    public URL getFeedUrl(int index) throws MalformedURLException {
        return parseUrl(getFeedUrls()[index]);
    }

    /**
     * A value without a scheme names a file of the web pack.
     */
    public URL parseUrl(String value) throws MalformedURLException {
        if (!value.contains(":")) {
            return new File(StorageManager.INSTANCE.getWebContentDir(true), value).toURI().toURL();
        }
        return new URL(value);
    }

    /**
     * The preference key of the set of read item GUIDs of the feed; also the feed's analytics name.
     */
    public String feedKey(URL url) {
        return "rss_" + url.toString();
    }

    public synchronized List<RssItem> getCachedItems(URL url) {
        return cache.get(url.toString());
    }

    public synchronized void clearCache(URL url) {
        cache.remove(url.toString());
    }

    /**
     * Loads and parses the feed; with store the items are kept for getCachedItems.
     */
    public List<RssItem> fetchItems(URL url, boolean store)
            throws IOException, XmlPullParserException, InterruptedException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        List<RssItem> items = new RssParser().parse(connection.getInputStream());
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (store) {
            synchronized (this) {
                cache.put(url.toString(), items);
            }
        }
        return items;
    }

    /**
     * The number of items of feed index that were not there when the feed was last shown.
     */
    public long getRequestCount(int index) throws Exception {
        URL url = getFeedUrl(index);
        List<RssItem> items = getCachedItems(url);
        if (items == null) {
            items = fetchItems(url, true);
        }
        Set<String> shown = EyeGuideCFApp.getInstance().getPrefs()
                .getStringSet(shownKey(url), new HashSet<String>());
        long count = 0;
        for (RssItem item : items) {
            if (!shown.contains(item.getGuid())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The feed is shown: its current items no longer count as new.
     */
    public void resetRequestCount(URL url) {
        List<RssItem> items = getCachedItems(url);
        if (items == null) {
            return;
        }
        Set<String> shown = new HashSet<>();
        for (RssItem item : items) {
            shown.add(item.getGuid());
        }
        SharedPreferences prefs = EyeGuideCFApp.getInstance().getPrefs();
        prefs.edit().putStringSet(shownKey(url), shown).apply();
    }

    /**
     * The listener gets the counts of the next refresh, once.
     */
    public synchronized void addListener(CountListener listener) {
        listeners.add(listener);
    }

    /**
     * Counts the new items of every feed in the background and hands the counts to the listeners.
     */
    public void refresh() {
        ReminderIdsLoadTask task = new ReminderIdsLoadTask();
        task.setListener(new ReminderIdsLoadTask.ResultListener() {
            @Override
            public void onIdsLoaded(List<Long> counts) {
                List<CountListener> notified;
                synchronized (RssFeedManager.this) {
                    notified = new ArrayList<>(listeners);
                    listeners.clear();
                }
                for (CountListener listener : notified) {
                    listener.onCounts(counts);
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String shownKey(URL url) {
        return feedKey(url) + "_shown";
    }

    private String[] getFeedUrls() {
        PlistMap urlConfig = EyeGuideCFApp.getInstance().getUrlConfig();
        String[] urls = urlConfig != null ? urlConfig.getTypedArray("rss_feed_urls", new String[0]) : null;
        if (urls == null) {
            return new String[0];
        }
        String[] resolved = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            resolved[i] = urls[i].replace("$(APP_NAME_BASE)", EyeGuideCFApp.getInstance().appNameBase);
        }
        return resolved;
    }
}
