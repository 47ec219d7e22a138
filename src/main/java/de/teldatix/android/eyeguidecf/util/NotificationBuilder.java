/*
 * Builds Android notifications whose tap launches StartActivity with an optional VIEW URI and
 * string extras, but does not post them. Every overload goes through the six-argument
 * createNotification. It records the message in InboxStore, wraps the launch intent in a
 * PendingIntent, ensures the channel exists on Android 8+, and returns the Notification for the
 * caller to post. The only shared state is a static counter that gives each PendingIntent its own
 * request code.
 */
package de.teldatix.android.eyeguidecf.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.content.InboxStore;

/**
 * Notifications of timed reminders, local pushes, geofences and beacons. A tap opens the given
 * app URI in the app, with the extras; each message is also recorded in the inbox (which itself
 * leaves out chat messages), dated at the moment it is shown.
 */
public final class NotificationBuilder {
    /**
     * Every notification uses this channel; it is created on first use on Android 8+.
     */
    private static final String CHANNEL_ID = "egcf_messages";

    private static int requestCode = 0;

    private NotificationBuilder() {
    }

    public static Notification createNotification(String title, String text, Uri url, StringEntry[] extras,
            String category) {
        return createNotification(title, text, url, extras, category, 0);
    }

    public static Notification build(String title, String text, Uri url, StringEntry[] extras, String category) {
        return createNotification(title, text, url, extras, category, 0);
    }

    /**
     * delaySeconds reaches only InboxStore.addMessage; nothing here schedules the notification
     * itself.
     */
    public static Notification buildWithDelay(String title, String text, Uri url, StringEntry[] extras,
            String category, int delaySeconds) {
        return createNotification(title, text, url, extras, category, delaySeconds);
    }

    /**
     * delaySeconds is how long after now the notification is shown (0 = at once).
     */
    public static Notification createNotification(String title, String text, Uri url, StringEntry[] extras,
            String category, int delaySeconds) {
        Context context = EyeGuideCFApp.getInstance().getApplicationContext();
        // The inbox entry is written first, so it exists even if a later step throws.
        InboxStore.addMessage(title, text, url, extras, category, delaySeconds);

        // StartActivity is the launcher: it brings the app up and forwards VIEW URIs to the
        // main activity.
        Intent intent = new Intent(context, StartActivity.class);
        if (url != null) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(url);
        }
        if (extras != null) {
            for (StringEntry extra : extras) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_UPDATE_CURRENT swaps in new extras when a matching PendingIntent already
            // exists, and Android 12+ requires the mutability flag to be given.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // PendingIntent matching ignores extras. Two notifications for the same URI sharing one
        // request code would therefore share one PendingIntent, and the later extras would replace
        // the earlier ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, nextRequestCode(), intent, flags);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing, with its name read from resources at that
            // moment.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        // A null or empty title falls back to the app name. Auto-cancel removes the notification
        // once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);
        return builder.build();
    }

    /**
     * Synchronized so concurrent callers get distinct codes; the first call returns 1.
     */
    private static synchronized int nextRequestCode() {
        return ++requestCode;
    }
}
