/*
 * Schedules local notifications for set wall-clock times and shows them when the alarms fire.
 * There are two sources. Each entry in the push config's "mapping" array that has a future date
 * and matching interests becomes a trigger-notification alarm. Each lecture becomes a
 * trigger-reminder alarm, set at its begin time minus a configured offset. register creates one
 * shared instance that owns a private SharedPreferences file. That file records each talk's
 * request code under "talkReminder_" plus the talk key, and the next free code under
 * "talkNextIndex", so alarms can be rebuilt and cancelled later. As a SyncManager listener, the
 * shared instance rebuilds talk reminders after a sync and per lecture update. A system-made
 * instance handles onReceive and builds the notification from the intent's extras.
 */
package de.teldatix.android.eyeguidecf.content;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.content.PackCallback.FailureCallback;
import de.teldatix.android.eyeguidecf.content.PackCallback.Phase;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.appointments.LectureQuery;
import de.teldatix.android.eyeguidecf.appointments.TalkListLoader;
import de.teldatix.android.eyeguidecf.data.sync.RequestCallback;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.NotificationBuilder;
import de.teldatix.android.eyeguidecf.util.PlistMap;
import de.teldatix.android.eyeguidecf.util.StringEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public final class TimedNotificationManager extends BroadcastReceiver implements RequestCallback {

	private static final String ACTION_TRIGGER_NOTIFICATION = "de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_NOTIFICATION";
	private static final String ACTION_TRIGGER_REMINDER = "de.teldatix.android.eyeguidecf.content.TimedNotificationManager.ACTION_TRIGGER_REMINDER";
	private static final String EXTRA_TIMED_NOTIFICATION_ID = "EXTRA_TIMED_NOTIFICATION_ID";

	/**
	 * This one static Calendar is set and read inside each talk-based ReminderData constructor. It
	 * holds no state between calls.
	 */
	private static final Calendar calendar = Calendar.getInstance();
	private static TimedNotificationManager instance = null;
	private SharedPreferences preferences;
	
	/**
	 * Only the first instance created while none is registered and the app is there becomes the
	 * shared one and gets preferences. Others, such as one the system makes per broadcast, keep
	 * preferences null, so only the onReceive path may run on them.
	 */
	public TimedNotificationManager() {
		if (TimedNotificationManager.instance == null && EyeGuideCFApp.getInstance() != null) {
			TimedNotificationManager.instance = this;
			preferences = EyeGuideCFApp.getInstance().getSharedPreferences("tmn_prefs", Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * Returns true only when no shared instance existed, so register adds the listener and
	 * schedules only on its first call.
	 */
	private static boolean initInstance() {
		if (TimedNotificationManager.instance == null) {
			new TimedNotificationManager();
			return true;
		}
		return false;
	}
	
	public static void register() {
		if (initInstance()) {
			SyncManager.getInstance().addStateListener(instance);
			instance.rescheduleAll();
		}
	}
	
	/**
	 * Existing talk reminders are cancelled before scheduling because cancelling reads the stored
	 * "talkReminder_" keys, and scheduling rewrites them. The talk intents are added to the list
	 * after the mapped ones, so one loop sets every alarm.
	 */
	private void rescheduleAll() {
		ArrayList<Intent> intents = collectMappedIntents(EyeGuideCFApp.getInstance().getPushConfig());
		cancelTalkReminders();
		if (SyncManager.getInstance().isTalkRemindersEnabled()) {
			scheduleTalkReminders(intents);
		}
		if (!intents.isEmpty()) {
			AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			for (Intent intent : intents)
				setAlarm(alarmManager, intent);
		}
	}
	
	/**
	 * Cancels both mapped and talk alarms, then clears the shared instance so that a later
	 * register builds a new one and reschedules.
	 */
	public static void unregister() {
		if (TimedNotificationManager.instance != null) {
			SyncManager.getInstance().removeStateListener(instance);
			instance.cancelAllAlarms();
			instance = null;
		}
	}
	
	private void cancelAllAlarms() {
		ArrayList<Intent> intents = collectMappedIntents(EyeGuideCFApp.getInstance().getPushConfig());
		// collectTalkReminders also removes the stored key of each talk it finds. Talks it cannot
		// look up keep their entries.
		collectTalkReminders(intents);
		if (!intents.isEmpty()) {
			AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			for (Intent intent : intents)
				cancelAlarm(alarmManager, intent);
		}
	}
	
	private void cancelTalkReminders() {
		ArrayList<Intent> intents = new ArrayList<Intent>();
		collectTalkReminders(intents);
		if (!intents.isEmpty()) {
			AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			for (Intent intent : intents)
				cancelAlarm(alarmManager, intent);
		}
	}

	@Override
	public void onSortChanged() {
		// intentionally left blank
	}

	@Override
	public void onFinish() {
		// Only talk reminders are rebuilt after a sync. Alarms for mapped notifications stay as
		// they are.
		cancelTalkReminders();
		if (SyncManager.getInstance().isTalkRemindersEnabled()) {
			ArrayList<Intent> intents = new ArrayList<Intent>();
			scheduleTalkReminders(intents);
			AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			for (Intent intent : intents)
				setAlarm(alarmManager, intent);
		}
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		String action = intent != null ? intent.getAction() : null;
		// Reminders are shown even when push notifications are disabled. Mapped notifications are
		// shown only when they are enabled.
		if (AppConfig.isPushNotificationsEnabled() || ACTION_TRIGGER_REMINDER.equals(action)) {
			if (ACTION_TRIGGER_NOTIFICATION.equals(action) || ACTION_TRIGGER_REMINDER.equals(action)) {
				// The notification is shown only after content store initialisation finishes. If
				// it fails, nothing is shown.
				EyeGuideCFApp.getInstance().getContentStore().addInitListener(new FailureCallback() {
					@Override
					public void onStateChanged(PackInfo info, Phase phase, int completedSize, int totalSize) {
						// intentionally left blank
					}

					@Override
					public void onFinished() {
						showNotification(intent);
					}

					@Override
					public void onFailed(Throwable error) {
						// intentionally left blank
					}

					@Override
					public boolean isCanceled() {
						return false;
					}
				});
			}
		}
	}

	private void showNotification(Intent intent) {
		ReminderData reminder = new ReminderData(intent);

		// Only mapped notifications that carry an id get the id extra, which pairs with the
		// analytics call below.
		StringEntry[] reminderExtra = null;
		if (!TextUtils.isEmpty(reminder.getId()) && !reminder.isReminder())
			reminderExtra = new StringEntry[] { new StringEntry(EXTRA_TIMED_NOTIFICATION_ID, reminder.getId()) };

		// The last argument tells talk reminders apart from local push notifications.
		Notification notification = NotificationBuilder.createNotification(null, reminder.getText(), reminder.getUri(), reminderExtra,
				reminder.isReminder() ? "reminder" : "push_local");

		NotificationManager notifyMgr = (NotificationManager) EyeGuideCFApp.getInstance().getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.notify(new Object().hashCode(), notification);
		
		if (!reminder.isReminder() && !TextUtils.isEmpty(reminder.getId())) {
			AnalyticsTracker.getInstance().trackPushLocalView(reminder.getId());
		}
	}
	
	private void setAlarm(AlarmManager alarmManager, Intent intent) {
		// The request code comes from the "index" extra, which defaults to 0. FLAG_CANCEL_CURRENT
		// replaces a matching PendingIntent, so a rescheduled alarm carries the fresh extras.
		PendingIntent pending = PendingIntent.getBroadcast(EyeGuideCFApp.getInstance().getApplicationContext(),
				intent.getIntExtra("index", 0),
				intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT	);
        // A missing or zero date sets no alarm. RTC_WAKEUP treats the date as wall-clock
        // milliseconds and wakes the device.
        Long date = intent.getLongExtra("date", 0L);
        if (date > 0)
        	CommonUtils.setExactAlarm(
        			alarmManager, 
        			AlarmManager.RTC_WAKEUP, 
        			date, 
        			pending);
	}

	private void cancelTalkReminder(Lecture talk) {
		final String key = "talkReminder_"+talk.getKey();
		// A missing key gives -1. Stored talk codes start at 1000, so they pass the check.
		int index = preferences.getInt(key, -1);
		if (index > 0) {
			ReminderData reminder = new ReminderData(talk, index);
			AlarmManager alarmManager = (AlarmManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			cancelAlarm(alarmManager, reminder.toIntent());
			preferences.edit().remove(key).apply();
		}
	}
	
	private ArrayList<Intent> scheduleTalkReminders(ArrayList<Intent> intents) {
		// Talk request codes restart at 1000 on each full reschedule. For example, the first
		// future talk gets 1000 and the next gets 1001. Past talks consume no code. Mapped entries
		// use their array positions, so the two ranges stay apart while the mapping has fewer than
		// 1000 entries.
		preferences.edit().putInt("talkNextIndex", 1000).apply();
		for (Item item : new TalkListLoader().findAll(LoadMode.LIST)) {
			ReminderData reminder = createTalkReminder((Lecture) item);
			if (reminder != null)
				intents.add(reminder.toIntent());
		}
		return intents;
	}
	
	/**
	 * FLAG_NO_CREATE returns null when no matching PendingIntent exists. A match needs the same
	 * request code, action and component, so extras such as text do not have to agree.
	 */
	void cancelAlarm(AlarmManager alarmManager, Intent intent) {
		PendingIntent pending = PendingIntent.getBroadcast(EyeGuideCFApp.getInstance().getApplicationContext(),
				intent.getIntExtra("index", 0),
				intent,
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
		if (pending != null)
			alarmManager.cancel(pending);
	}

	private ArrayList<Intent> collectMappedIntents(PlistMap config) {
		ArrayList<Intent> reminderIntents = new ArrayList<Intent>();
		if (config != null && !config.isEmpty()) {
			// Non-map entries are skipped, but they still advance i, so each request code is the
			// entry's position in the array.
			Object[] mapping = config.getArray("mapping");
			if (mapping != null && mapping.length > 0) {
				for (int i = 0; i < mapping.length; i++) {
					Object mappped = mapping[i];
					if (mappped instanceof Map<?,?>) {
						@SuppressWarnings("unchecked")
						ReminderData reminder = new ReminderData((Map<String,Object>) mappped, i);
						if (reminder.getDate().getTime() > System.currentTimeMillis() && reminder.hasInterests()) {
							reminderIntents.add(reminder.toIntent());
						}
					}
				}
			}
		}
		return reminderIntents;
	}
	
	private ReminderData createTalkReminder(Lecture talk) {
		// The default of 0 applies only if "talkNextIndex" was never written.
		int index = preferences.getInt("talkNextIndex", 0);
		ReminderData reminder = new ReminderData(talk, index);
		// A reminder time equal to the current time still counts as future.
		if (reminder.getDate().getTime() < System.currentTimeMillis()) {
			// in the past, skip
			return null;
		}
		// The talk's code is stored and the counter is bumped in one edit, so cancelTalkReminder
		// and collectTalkReminders can rebuild the same PendingIntent later.
		preferences.edit().putInt("talkReminder_"+talk.getKey(), index).putInt("talkNextIndex", index + 1).apply();
		return reminder;
	}
	
	private ArrayList<Intent> collectTalkReminders(ArrayList<Intent> intents) {
		Map<String, ?> map = preferences.getAll();
		LectureQuery query = new LectureQuery();
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : map.keySet()) {
			if (key.startsWith("talkReminder_")) {
				// 13 is the length of "talkReminder_", so the rest of the key is the talk's key.
				String uid = key.substring(13);
				Lecture talk = (Lecture) query.findOne(LoadMode.LIST, uid);
				if (talk != null) {
					// The value was written with putInt, so it comes back as an Integer.
					Integer index = (Integer) map.get(key);
					ReminderData reminder = new ReminderData(talk, index);
					intents.add(reminder.toIntent());
					editor.remove(key);
				}
			}
		}
		editor.apply();
		return intents;
	}

	private final class ReminderData {
		
		private final String action;
		private final String text;
		private final Uri uri;
		private final Date date;
		private final Integer index;
		private final String id;
		private final String[] interests;

		public ReminderData(Map<String,Object> dto, Integer index) {
			// Mapped entries carry their date as a Date and their interests as a String array. No
			// conversion is done.
			this.action = ACTION_TRIGGER_NOTIFICATION;
			this.text = (String) dto.get("text");
			String artifact = (String) dto.get("url");
			this.uri = artifact != null ? Uri.parse(artifact) : null;
			this.date = (Date) dto.get("date");
			this.id = (String) dto.get("id");
			this.interests = (String[]) dto.get("interests");
			this.index = index;
		}

		public ReminderData(Intent intent) {
			this.action = intent.getAction();
			this.text = intent.getStringExtra("text");
			String artifact = intent.getStringExtra("url");
			this.uri = artifact != null ? Uri.parse(artifact) : null;
			// A missing date extra becomes the epoch.
			this.date = new Date(intent.getLongExtra("date", 0L));
			this.index = intent.getIntExtra("index", 0);
			this.id = intent.getStringExtra("id");
			this.interests = null;
		}

		public ReminderData(Lecture talk, Integer index) {
			this.action = ACTION_TRIGGER_REMINDER;
			this.text = talk.getTitleText();
			this.uri = AppUriBuilder.reminderUri(talk.getKey());
			
			// For example, a talk beginning at 10:00 with MINUTES_BEFORE and an amount of 15 gives
			// 09:45. If getReminderOffset returns -1, the reminder falls exactly at the begin
			// time.
			calendar.setTime(talk.getBeginDate());
			int reminderType = getReminderOffset();
			if (reminderType > 0)
				calendar.add(reminderType, -SyncManager.getInstance().getTalkReminderAmount());
			
			this.date = calendar.getTime();
			this.index = index;
			this.id = talk.getKey();
			this.interests = null;
		}

		/**
		 * Maps the reminder type to the Calendar field that the talk's begin date is shifted in.
		 * It returns -1 for any other type.
		 */
		private int getReminderOffset() {
			switch (SyncManager.getInstance().getTalkReminderType()) {
			case MINUTES_BEFORE: return Calendar.MINUTE;
			case HOURS_BEFORE:   return Calendar.HOUR_OF_DAY;
			case DAYS_BEFORE:    return Calendar.DAY_OF_YEAR;
			}
			return -1;
		}

		public Date getDate() {
			return this.date;
		}

		/**
		 * Interests are not written into the intent, so a ReminderData rebuilt from it has null
		 * interests.
		 */
		public Intent toIntent() {
			Intent intent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), TimedNotificationManager.class);
			intent.setAction(action);
			intent.putExtra("text", this.text);
			if (this.uri != null)
				intent.putExtra("url", this.uri.toString());
			intent.putExtra("date", this.date.getTime());
			intent.putExtra("index", this.index);
			if (this.id != null) 
				intent.putExtra("id", this.id);
			return intent;
		}

		public String getText() {
			return this.text;
		}

		public Uri getUri() {
			return this.uri;
		}

		public boolean hasInterests() {
			return AppConfig.matchesInterests(this.interests);
		}

		public boolean isReminder() {
			return ACTION_TRIGGER_REMINDER.equals(this.action);
		}

		public String getId() {
			return this.id;
		}
	}

	@Override
	public void onResponse(String key, Class clazz, Integer flags) {
		// Only lecture updates matter here, and only while talk reminders are enabled. A key that
		// no longer resolves to a talk is ignored.
		if (clazz == Lecture.class && SyncManager.getInstance().isTalkRemindersEnabled()) {
			Lecture talk = (Lecture) new LectureQuery().findOne(LoadMode.LIST, key);
			if (talk != null) {
				if ((flags & 8) != 0) {
					// flag bit 8 set: schedule the talk's reminder
					ReminderData reminder = createTalkReminder(talk);
					if (reminder != null) {
						setAlarm((AlarmManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE), reminder.toIntent());
					}
				} else {
					// otherwise cancel the talk's reminder
					cancelTalkReminder(talk);
				}
			}
		}
	}
}
