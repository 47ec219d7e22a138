package de.teldatix.android.eyeguidecf.content;

import static de.teldatix.android.eyeguidecf.appointments.SampleTalks.minutesFromNow;
import static de.teldatix.android.eyeguidecf.appointments.SampleTalks.move;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.ManagedDialogShadow;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.appointments.SampleTalks;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.detail.TalkDetailsFragment;
import de.teldatix.android.eyeguidecf.favourite.db.ReminderType;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reminders of favourite talks (TimedNotificationManager): the second tap on a talk's star (favourite with reminder)
 * offers the reminder hint once and sets an alarm before the talk, as far before as the reminder settings say; the
 * alarm shows a notification that opens the talk. Alarms lie in the future, so the tests move sample talks to times after now.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class TalkRemindersTest {

    /** As in a new process: no manager and no favourite states left by an earlier test in this JVM. */
    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(TimedNotificationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SyncManager.class, "instance", null);
    }

    @Test
    public void favouriteTalkRemindsAndTheNotificationOpensIt() throws Exception {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?date=2027-03-17");
        Date begin = minutesFromNow(3 * 60);
        move("TK05", begin, minutesFromNow(4 * 60));
        SyncManager.getInstance().setTalkReminder(ReminderType.MINUTES_BEFORE, 30);
        main.openUri(Uri.parse("paintexpo://talks?id=TK05"));
        AppRunner.settle();

        // first tap: favourite; second tap: favourite with reminder
        main.findViewById(R.id.talk_details_title).performClick();
        AppRunner.settle();
        main.findViewById(R.id.talk_details_title).performClick();
        AppRunner.settle();

        // with reminders on, the talk offers the reminder hint once
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals(main.getString(R.string.reminder_hint_text), shadowOf(hint).getMessage().toString());
        hint.dismiss();

        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf("TK05");
        assertEquals(begin.getTime() - 30 * 60 * 1000L, alarm.getTriggerAtMs());

        // the alarm goes off
        alarm.operation.send();
        AppRunner.settle();
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Water-based lacquers in practice", shadowOf(shown.get(0)).getContentText().toString());

        // a tap starts the app with the talk's reminder URI, which it opens like any other (see AppRunner.start)
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        main.openUri(tap.getData());
        AppRunner.settle();
        assertTrue(SampleTalks.shown(main) instanceof TalkDetailsFragment);
        assertTrue(AppRunner.visibleTexts(main.getWindow().getDecorView()).contains("Water-based lacquers in practice"));
    }

    @Test
    public void reminderTimeFollowsTheSettings() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?date=2027-03-17");
        Date begin = minutesFromNow(5 * 60);
        move("TK07", begin, minutesFromNow(6 * 60));
        SyncManager.getInstance().setTalkReminder(ReminderType.MINUTES_BEFORE, 15);
        main.openUri(Uri.parse("paintexpo://talks?id=TK07"));
        AppRunner.settle();
        main.findViewById(R.id.talk_details_title).performClick();
        AppRunner.settle();
        main.findViewById(R.id.talk_details_title).performClick();
        AppRunner.settle();
        assertEquals(begin.getTime() - 15 * 60 * 1000L, (long) reminderOf("TK07"));

        SyncManager.getInstance().setTalkReminder(ReminderType.HOURS_BEFORE, 2);
        assertEquals(begin.getTime() - 2 * 60 * 60 * 1000L, (long) reminderOf("TK07"));

        SyncManager.getInstance().setTalkReminder(ReminderType.AT_START, 1);
        assertEquals(begin.getTime(), (long) reminderOf("TK07"));

        // a day before lies in the past: no reminder
        SyncManager.getInstance().setTalkReminder(ReminderType.DAYS_BEFORE, 1);
        assertNull(reminderOf("TK07"));
    }

    /** The time of the alarm set for the reminder of a talk, null if none is set. */
    private static Long reminderOf(String talk) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(talk);
        return alarm != null ? alarm.getTriggerAtMs() : null;
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmOf(String talk) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            if (talk.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"))) {
                return alarm;
            }
        }
        return null;
    }

    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
