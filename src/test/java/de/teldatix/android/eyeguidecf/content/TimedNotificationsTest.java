package de.teldatix.android.eyeguidecf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.time.Instant;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.util.RssParser;

/**
 * Local notifications of the fair's push.plist (TimedNotificationManager): at the start the app sets an alarm for each
 * entry that lies ahead and fits the chosen interests; the alarm shows the notification, which also goes into the
 * inbox (InboxStore). The system's boot and locale broadcasts reach SimpleBroadCastReceiver as the manifest registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class TimedNotificationsTest {

    /** As in a new process: no manager left registered by an earlier test in this JVM. */
    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(TimedNotificationManager.class, "instance", null);
    }

    @Test
    public void aComingPushEntryIsNotifiedAndKeptInTheInbox() throws Exception {
        AppRunner.start(null);
        // push1 of the sample push.plist is for everyone, the evening before the fair opens
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf("push1");
        assertEquals(Instant.parse("2027-03-15T17:00:00Z").toEpochMilli(), alarm.getTriggerAtMs());

        alarm.operation.send();
        AppRunner.settle();
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("The fair opens tomorrow at 9:00. See you there!", shadowOf(shown.get(0)).getContentText().toString());
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("paintexpo://talks", tap.getDataString());

        List<RssParser.RssItem> inbox = InboxStore.getEntriesBefore(System.currentTimeMillis());
        assertEquals(1, inbox.size());
        assertEquals("The fair opens tomorrow at 9:00. See you there!", inbox.get(0).getTitle());
        assertEquals("push_local:push1", inbox.get(0).getGuid());
    }

    @Test
    public void pastEntriesAndOtherInterestsGetNoAlarmAndSwitchedOffPushShowsNothing() throws Exception {
        AppRunner.start(null);
        // push3 lies in the past; push2 is for those interested in T12, which nobody chose yet
        assertNull(alarmOf("push3"));
        assertNull(alarmOf("push2"));

        AppConfig.setPushNotificationsEnabled(false);
        alarmOf("push1").operation.send();
        AppRunner.settle();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(InboxStore.getEntriesBefore(System.currentTimeMillis()).isEmpty());
    }

    @Test
    public void afterAnUpdateShutDownTheAlarmsAreSetAgainOnResume() {
        AppRunner.start(null);
        // an update pauses the services, then its shutdown of the main activity pauses them again
        EyeGuideCFApp.getInstance().pauseServices();
        EyeGuideCFApp.getInstance().pauseServices();
        assertNull(alarmOf("push1"));

        EyeGuideCFApp.getInstance().resumeServices();
        assertNotNull(alarmOf("push1"));
    }

    @Test
    public void afterABootTheFairIsLoadedInTheBackground() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(EyeGuideCFApp.getInstance().isConfigLoaded());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRunner.settle();
        assertTrue(EyeGuideCFApp.getInstance().isConfigLoaded());
        // a change of language ends the process, so that the next start reads the fair in the new language
        List<ResolveInfo> locale = app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_LOCALE_CHANGED), 0);
        assertEquals(SimpleBroadCastReceiver.class.getName(), locale.get(0).activityInfo.name);
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmOf(String id) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (id.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"))) {
                return alarm;
            }
        }
        return null;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
