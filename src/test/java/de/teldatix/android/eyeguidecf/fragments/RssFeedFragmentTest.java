/*
 * Checks the RSS reader against feeds that a local FileServer serves on port 18088, started before
 * and stopped after each test. Feeds are built from item strings, so a test can change what the
 * server returns between loads. The first test opens a feed by its URL, lists it, opens items and
 * checks the unread markers. The second opens a feed from the news page, reloads it with a
 * pull-down gesture after the server's copy has changed, and checks both the read markers kept in
 * preferences and the new-item count the page receives.
 */
package de.teldatix.android.eyeguidecf.fragments;

import static de.teldatix.android.eyeguidecf.fragments.WebPages.current;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.finishLoading;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.follow;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.lastLoaded;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.heidelberg.paintexpo.R;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import standin.server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class RssFeedFragmentTest {

    private static final String N1 = item("n1", "Exhibitor list complete", "All exhibitors are in the guide.");
    /**
     * N2 has no description, and an item like that makes the reader open its link rather than a
     * text page.
     */
    private static final String N2 = item("n2", "Ticket shop open", null);
    private static final String N3 = item("n3", "Shuttle buses", "Free buses from the station.");

    /**
     * The port must match the one in the feed URLs the tests open.
     */
    private final FileServer server = new FileServer(18088);

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theFeedIsListedAndItsItemsOpen() {
        server.put("/rss/fair.xml", feed(N1, N2));
        // The feed URL is passed percent-encoded in the feed parameter and decodes to
        // /rss/fair.xml on the local server.
        EgcfFragmentActivity main = AppRunner.start("paintexpo://rssreader?feed=http%3A%2F%2Flocalhost%3A18088%2Frss%2Ffair.xml&title=News");
        ListView list = list(current(main));
        // Header rows are subtracted, so only the feed's two items are counted.
        assertEquals(2, list.getCount() - list.getHeaderViewsCount());
        assertEquals("Exhibitor list complete", ((TextView) row(list, 0).findViewById(R.id.rss_title)).getText().toString());

        // performItemClick takes an adapter position, which counts header rows, while row takes an
        // item index; position 1 here goes with item 0.
        list.performItemClick(row(list, 0), 1, 0);
        AppRunner.settle();
        // The item page is loaded as data with a base URL, so its HTML is read from the shadow's
        // record of that call.
        String html = shadowOf(webView(current(main))).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h2>Exhibitor list complete</h2>") && html.contains("All exhibitors are in the guide."));
        assertTrue(html, html.contains("<A HREF=\"http://localhost:18082/n1\">"));

        main.navigateBack();
        AppRunner.settle();
        list = list(current(main));
        // Only the opened item loses its unread marker; the second item keeps it.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.rss_unread).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.rss_unread).getVisibility());

        // an item with nothing but its link opens the link
        list.performItemClick(row(list, 1), 2, 0);
        AppRunner.settle();
        assertEquals("http://localhost:18082/n2", lastLoaded(current(main)));
    }

    @Test
    public void unreadMarkersFollowTheFeedAndTheNewsPageCountsNewItems() {
        server.put("/rss/news.xml", feed(N1, N2));
        EgcfFragmentActivity main = AppRunner.start("paintexpo://webview/news.html?title=News");
        finishLoading(current(main));
        // Once the news page has loaded, it gets the count through a javascript: URL; the 2
        // matches the two unread items.
        assertEquals("javascript: setRSSCount(0,2);", lastLoaded(current(main)));

        follow(current(main), "paintexpo://rssreader?index=0&title=Fair%20news");
        ListView list = list(current(main));
        list.performItemClick(row(list, 0), 1, 0);
        AppRunner.settle();
        main.navigateBack();
        AppRunner.settle();

        // the feed changes: n1 is gone, n3 is new; pulled down, the list shows it
        server.put("/rss/news.xml", feed(N3, N2));
        list = list(current(main));
        long t = SystemClock.uptimeMillis();
        // A touch at y 10, moved to y 600 and released, makes a 590 px pull from the top of the
        // list, which makes the reader load the feed again.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 600, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 600, 0));
        AppRunner.settle();
        assertEquals("Shuttle buses", ((TextView) row(list, 0).findViewById(R.id.rss_title)).getText().toString());
        // After the reload the new item is first and marked unread. Read markers live in a string
        // set named "rss_" plus the feed URL, and it is now an empty set, not null, because the
        // only item read has left the feed.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.rss_unread).getVisibility());
        // the read marker of n1 went with it
        assertEquals(Collections.emptySet(), EyeGuideCFApp.getInstance().getPrefs()
                .getStringSet("rss_http://localhost:18088/rss/news.xml", null));

        // everything in the feed has been shown now
        main.navigateBack();
        AppRunner.settle();
        finishLoading(current(main));
        assertEquals("javascript: setRSSCount(0,0);", lastLoaded(current(main)));
    }

    private static ListView list(Fragment reader) {
        // Fails at once when the current fragment is not the reader, rather than with a cast error
        // or a null view later.
        assertTrue(reader instanceof RssFeedFragment);
        return (ListView) reader.getView().findViewById(R.id.rss_viewer_list);
    }

    /** The row of item i as the list shows it. */
    private static View row(ListView list, int i) {
        // Builds the row fresh from the adapter, so it shows the current data even for rows not
        // laid out on screen.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    private static String item(String guid, String title, String description) {
        // When the description is null, the element is left out entirely rather than written
        // empty.
        return "<item><title>" + title + "</title><link>http://localhost:18082/" + guid + "</link><guid>" + guid + "</guid>"
                + "<pubDate>Mon, 14 Dec 2026 09:00:00 +0000</pubDate>"
                + (description != null ? "<description>" + description + "</description>" : "") + "</item>";
    }

    private static byte[] feed(String... items) {
        // Wraps the items in an RSS 2.0 channel and encodes the text as UTF-8, the encoding its
        // XML declaration names.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>News</title>"
                + String.join("", items) + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
    }
}
