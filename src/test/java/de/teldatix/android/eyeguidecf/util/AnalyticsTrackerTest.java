/*
 * Checks that opening an exhibitor produces tracking events in both Matomo and Google Analytics
 * when the settings' analytics switch is on, and none when it is off. visitExhibitor() sets the
 * switch, opens exhibitor F01 and waits for the background tasks. The two trackers are then read
 * through reflection from AnalyticsTracker's private fields, and each hit is flattened into one
 * "category action site" string.
 */
package de.teldatix.android.eyeguidecf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.CompoundButton;

import com.heidelberg.paintexpo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.matomo.sdk.TrackMe;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * What the visitor does reaches the analytics services (Matomo and Google Analytics, stand-ins that
 * keep their hits) of the sample fair's urlconfig only while the analytics switch is on.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /** Sets the settings' analytics switch, then opens an exhibitor. */
    private static void visitExhibitor(boolean analytics) {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://settings?title=Settings");
        CompoundButton ga = (CompoundButton) main.findViewById(R.id.page_settings_common_ga_switch);
        // Clicks only when the switch differs from the wanted state, so the switch ends up in that
        // state whatever it started as.
        if (ga.isChecked() != analytics) {
            ga.performClick();
        }
        main.openUri(Uri.parse("paintexpo://companies?id=F01"));
        // until the exhibitor's page has loaded
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Always runs at least one round because of i == 0, then keeps going while the AsyncTask
        // pool has active or queued work, for at most 20 rounds.
        for (int i = 0; i < 20 && (i == 0 || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
            AppRunner.settle();
        }
    }

    /**
     * Reads the named private field from the AnalyticsTracker singleton; the value is null when
     * that tracker was never set up.
     */
    private static Object tracker(String name) throws Exception {
        Field field = AnalyticsTracker.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(AnalyticsTracker.getInstance());
    }

    private static List<String> matomoEvents() throws Exception {
        List<String> events = new ArrayList<>();
        org.matomo.sdk.Tracker matomo = (org.matomo.sdk.Tracker) tracker("matomoTracker");
        // A missing tracker gives an empty list, so the switch-off test passes whether the tracker
        // is absent or has no hits.
        for (TrackMe hit : matomo != null ? matomo.getHits() : new ArrayList<TrackMe>()) {
            // e_c, e_a and idsite are Matomo's event category, event action and site id
            // parameters.
            events.add(hit.get("e_c") + " " + hit.get("e_a") + " " + hit.get("idsite"));
        }
        return events;
    }

    private static List<String> googleEvents() throws Exception {
        List<String> events = new ArrayList<>();
        com.google.android.gms.analytics.Tracker google = (com.google.android.gms.analytics.Tracker) tracker("googleTracker");
        for (Map<String, String> hit : google != null ? google.getHits() : new ArrayList<Map<String, String>>()) {
            // &ec, &ea and &tid are the Google Analytics parameters for event category, event
            // action and tracking id.
            events.add(hit.get("&ec") + " " + hit.get("&ea") + " " + hit.get("&tid"));
        }
        return events;
    }

    @Test
    public void anExhibitorViewReachesBothServices() throws Exception {
        visitExhibitor(true);

        // The message lists all events collected, so a failure shows what was sent instead.
        assertTrue(matomoEvents().toString(), matomoEvents().contains("company_view F01 1"));
        assertTrue(googleEvents().toString(), googleEvents().contains("company_view F01 UA-000000-1"));
    }

    @Test
    public void withTheSwitchOffNothingIsSent() throws Exception {
        visitExhibitor(false);

        // Both lists must be empty: no hit at all, not just none for this exhibitor.
        assertEquals(List.of(), matomoEvents());
        assertEquals(List.of(), googleEvents());
    }
}
