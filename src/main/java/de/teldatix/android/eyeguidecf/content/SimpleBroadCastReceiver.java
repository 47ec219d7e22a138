/*
 * Handles system broadcasts (boot, shutdown, quick power-off, locale, timezone and Bluetooth state
 * changes) and three actions of its own that start or stop the BLE service or post a notification.
 * scheduleNotification puts a Notification into an intent aimed at this receiver with the
 * show-notification action and sets an exact wake-up alarm for it. When that alarm fires,
 * onReceive takes the notification back out of the intent and posts it. Each scheduled
 * notification gets a new request code from a counter kept in the app's int preferences.
 */
package de.teldatix.android.eyeguidecf.content;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.content.PackCallback.FailureCallback;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.util.concurrent.TimeUnit;

public final class SimpleBroadCastReceiver extends BroadcastReceiver {

	public static String startBeaconAction = "START_BEACON_SERVICE";
	public static String stopBeaconAction = "STOP_BEACON_SERVICE";
	public static String showNotificationAction = "SHOW_NOTIFICATION_SERVICE";
	
	private static String notificationExtraKey = "notification";
	
	public static void scheduleNotification(Notification notification, int delay) {
		// The request code is the last stored code plus one, so it starts at 1 when the preference
		// is absent. A distinct code keeps each PendingIntent from matching an earlier one that
		// has the same component and action.
		int id = EyeGuideCFApp.getInstance().getIntPref("notification_last_used_code",0) + 1;
		Intent notificationIntent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), SimpleBroadCastReceiver.class);
		notificationIntent.putExtra(notificationExtraKey, notification);
		notificationIntent.setAction(showNotificationAction);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(EyeGuideCFApp.getInstance().getApplicationContext(), id, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		EyeGuideCFApp.getInstance().setIntPref("notification_last_used_code", id);
        AlarmManager am = (AlarmManager) EyeGuideCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        // The delay is in seconds: a delay of 30 fires at elapsedRealtime + 30000 ms.
        // ELAPSED_REALTIME_WAKEUP ignores wall-clock changes and wakes the device.
        CommonUtils.setExactAlarm(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+delay*1000, pendingIntent);
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// A null intent gives a null action, and every branch compares a constant to it, so
		// nothing runs.
		String action = intent != null ? intent.getAction() : null;

		if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
			AppLogger.info("-- EGCF Boot init --");

			// The retry passes the same intent back into onReceive, so it repeats every minute
			// until the directory is available. The Handler is bound to the current thread's
			// looper.
			if (EyeGuideCFApp.getInstance().getExternalFilesDir(null) == null) {
				// external storage not available yet - retry in a minute
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						onReceive(context, intent);
					}
				}, TimeUnit.MINUTES.toMillis(1));
			} else {
				// Content store initialisation is started with a null callback, so no caller waits
				// on its result.
				EyeGuideCFApp.getInstance().getContentStore().addInitListener((FailureCallback) null);
			}
		} else if ("android.intent.action.ACTION_SHUTDOWN".equals(action)) {
			AppLogger.logFollowUp("-- ACTION_SHUTDOWN received --");
		} else if ("android.intent.action.QUICKBOOT_POWEROFF".equals(action)) {
			AppLogger.logFollowUp("-- QUICKBOOT_POWEROFF received --");
		} else if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
			AppLogger.info("-- locale changed, exiting --");
			System.exit(0);
		} else if ("android.intent.action.TIMEZONE_CHANGED".equals(action)) {
			AppLogger.info("-- timezone changed, exiting --");
			System.exit(0);
		} else if (startBeaconAction.equals(action)) {
			EyeGuideCFApp.getInstance().startBleService();
		} else if (stopBeaconAction.equals(action)) {
			EyeGuideCFApp.getInstance().stopBleService();
		} else if (showNotificationAction.equals(action)) {
			
			NotificationManager mgr = (NotificationManager) EyeGuideCFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			// This reads the parcelable that scheduleNotification stored under the same key.
			Notification notification = (Notification) intent.getParcelableExtra(notificationExtraKey);
			// The id is a fresh object's hash, so each post normally gets its own id instead of
			// replacing an earlier notification.
			mgr.notify(new Object().hashCode(), notification);
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// A missing extra yields -1, which never equals STATE_ON.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			if (state == BluetoothAdapter.STATE_ON 
					&& EyeGuideCFApp.getInstance().isBleSupported()
					&& EyeGuideCFApp.getInstance().getBoolPrefOr("bleServiceEnabled", true)) 
			{
				EyeGuideCFApp.getInstance().startBleService();
			}
		}
	}
}
