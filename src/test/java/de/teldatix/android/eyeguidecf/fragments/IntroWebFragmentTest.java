/*
 * Checks the first-run intro page. The URLs its page would follow are handed to the fragment with
 * WebPages.follow. Checkbox links add and remove interests, and the close link stores the
 * analytics choice and ends the intro requirement. The chosen interests then decide which
 * notification alarms are scheduled, and reopening the intro makes the fragment tick the kept
 * interests in the page again through a javascript: URL.
 */
package de.teldatix.android.eyeguidecf.fragments;

import static de.teldatix.android.eyeguidecf.fragments.WebPages.current;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.finishLoading;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.follow;
import static de.teldatix.android.eyeguidecf.fragments.WebPages.lastLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class IntroWebFragmentTest {

    @Test
    public void aNewInstallShowsTheIntroThenTheStartPage() {
        EgcfFragmentActivity main = AppRunner.start(null);
        Fragment intro = current(main);
        assertTrue(intro instanceof IntroWebFragment);
        assertTrue(lastLoaded(intro).endsWith("/en/intro.html"));

        // follow answers whether the fragment handled the link, and the checkbox URL must be one
        // it handles.
        assertTrue(follow(intro, "paintexpo://intro/checkbox?id=T12&checked=true"));
        follow(intro, "paintexpo://intro/close?action=accept");

        assertEquals(Collections.singleton("T12"), AppConfig.getInterests());
        // With false as the default, this assertion only passes if accepting really stored true.
        assertTrue(EyeGuideCFApp.getInstance().getBoolPrefOr("googleAnalyticsEnabled", false));
        assertFalse(AppConfig.isIntroRequired());
        Fragment start = current(main);
        // The page shown after the intro is the activity's start URI, compared through the
        // fragment's uri argument.
        assertEquals(main.getStartUri().toString(), start.getArguments().getString("uri"));
        assertTrue(lastLoaded(start), lastLoaded(start).contains("/en/index.html"));
    }

    @Test
    public void theInterestsChosenDecideWhichNotificationsAreSet() {
        EgcfFragmentActivity main = AppRunner.start(null);
        Fragment intro = current(main);
        follow(intro, "paintexpo://intro/checkbox?id=T12&checked=true");
        follow(intro, "paintexpo://intro/checkbox?id=T1&checked=true");
        // Unticking T12 after ticking it removes it again, so of the three clicks only T1 stays in
        // the interests.
        follow(intro, "paintexpo://intro/checkbox?id=T12&checked=false");
        follow(intro, "paintexpo://intro/close?action=reject&hint=No%20statistics");

        assertEquals(Collections.singleton("T1"), AppConfig.getInterests());
        // Here the default is true, so only a false stored by the reject action makes this pass.
        assertFalse(EyeGuideCFApp.getInstance().getBoolPrefOr("googleAnalyticsEnabled", true));
        // push1 of the sample push.plist is for everyone, push2 only for those interested in T12
        long push1 = Instant.parse("2027-03-15T17:00:00Z").toEpochMilli();
        long push2 = Instant.parse("2027-03-16T09:00:00Z").toEpochMilli();
        assertTrue(alarmTimes().contains(push1));
        assertFalse(alarmTimes().contains(push2));

        main.openUri(Uri.parse("paintexpo://webview/intro.html"));
        AppRunner.settle();
        intro = current(main);
        finishLoading(intro);
        // finishLoading reports the page as loaded, and the fragment answers by loading a script
        // that ticks the kept interest T1.
        assertEquals("javascript: setCheckboxEnabled('T1');", lastLoaded(intro));
        follow(intro, "paintexpo://intro/checkbox?id=T12&checked=true");
        follow(intro, "paintexpo://intro/close?action=accept");
        assertTrue(alarmTimes().contains(push2));
    }

    private static List<Long> alarmTimes() {
        // Collects the trigger times of every alarm that Robolectric's AlarmManager shadow holds
        // as scheduled, so a notification can be found by its time.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            times.add(alarm.getTriggerAtMs());
        }
        return times;
    }
}
