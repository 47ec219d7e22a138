/*
 * Checks how RssFeedManager counts new feed items. The test writes an RSS file into the temp dir,
 * lists its file URI as the only rss_feed_urls entry in urlconfig.plist, and reloads the configs.
 * With two unseen items the count is 2. Resetting it for the feed's URL brings it to 0. After a
 * third item is written and the cache for that URL is cleared, only that item counts, giving 1.
 */
package de.teldatix.android.eyeguidecf.content;

import static org.junit.Assert.assertEquals;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssFeedManagerTest {

    @Test
    public void newItemsCountUntilTheFeedIsShown() throws Exception {
        File feed = new File(StorageManager.INSTANCE.getTempDir(), "news.xml");
        writeFeed(feed, "a", "b");
        File dir = StorageManager.INSTANCE.getDatabaseDir(false);
        dir.mkdirs();
        writePlist(new File(dir, "config.plist"), "<dict/>");
        writePlist(new File(dir, "urlconfig.plist"), "<dict><key>kapp_name_base</key><string>samplefair</string>"
                + "<key>rss_feed_urls</key><array><string>" + feed.toURI() + "</string></array></dict>");
        EyeGuideCFApp.getInstance().loadConfigs();

        RssFeedManager feeds = RssFeedManager.getInstance();
        assertEquals(1, feeds.getFeedCount());
        assertEquals(2, feeds.getRequestCount(0));

        URL url = feeds.getFeedUrl(0);
        // The reset takes the feed's URL, while the counts are read by index, here the only feed,
        // 0.
        feeds.resetRequestCount(url);
        assertEquals(0, feeds.getRequestCount(0));

        writeFeed(feed, "a", "b", "c");
        feeds.clearCache(url);
        assertEquals(1, feeds.getRequestCount(0));
    }

    private static void writeFeed(File file, String... guids) throws Exception {
        StringBuilder items = new StringBuilder();
        for (String guid : guids) {
            // Each guid also forms the item's title and link, so the items differ only by it.
            items.append("<item><title>News ").append(guid).append("</title><guid>").append(guid)
                    .append("</guid><link>http://localhost/").append(guid).append("</link></item>");
        }
        write(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>News</title>"
                + items + "</channel></rss>");
    }

    private static void writePlist(File file, String dict) throws Exception {
        write(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">" + dict + "</plist>");
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
