package de.teldatix.android.eyeguidecf.util;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;

/**
 * Reports a search result that was opened: an "app_search" event with the query as action and
 * the result's title as label.
 */
public final class SearchTracker {
    private static SearchTracker instance;

    private SearchTracker() {
    }

    public static synchronized SearchTracker getInstance() {
        if (instance == null) {
            instance = new SearchTracker();
        }
        return instance;
    }

    public void trackResult(Item item, String query) {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        if (tracker != null && item != null) {
            tracker.trackAppSearch(query, item.getTitle());
        }
    }
}
