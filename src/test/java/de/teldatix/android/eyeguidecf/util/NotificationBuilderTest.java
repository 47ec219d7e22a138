/*
 * Builds one beacon notification and checks both what it does: the Intent it fires when tapped,
 * and the entry it adds to the inbox, which InboxStore returns only for times after the
 * notification's delay.
 */
package de.teldatix.android.eyeguidecf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.content.InboxStore;

/**
 * A beacon notification opens its app URI with its extras when tapped, and its message lands in
 * the inbox once its delay has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationBuilderTest {

    @Test
    public void tapOpensUriWithExtrasAndMessageIsKeptInInbox() {
        Uri link = Uri.parse("paintexpo://hall?stand_id=S1");
        // The arguments after the URI are the extras, the type "beacon" and the delay 60.
        Notification notification = NotificationBuilder.buildWithDelay(null, "Welcome to Hall 1", link,
                new StringEntry[]{new StringEntry("beaconActionId", "B1")}, "beacon", 60);

        // The Robolectric shadow of the content PendingIntent gives back the Intent it wraps.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(link, tap.getData());
        assertEquals("B1", tap.getStringExtra("beaconActionId"));
        // The tap goes to StartActivity with the URI as its data, rather than to the screen the
        // URI names.
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());

        long now = System.currentTimeMillis();
        // Nothing is in the inbox yet at the current time.
        assertTrue(InboxStore.getEntriesBefore(now).isEmpty());
        // Within 120000 ms from now the message is there, exactly once.
        List<RssParser.RssItem> later = InboxStore.getEntriesBefore(now + 120000);
        assertEquals(1, later.size());
        assertEquals("Welcome to Hall 1", later.get(0).getTitle());
        // The guid joins the type "beacon" and the beaconActionId extra with a colon.
        assertEquals("beacon:B1", later.get(0).getGuid());
    }
}
