/*
 * Turns geofence transition intents from Google Play services into notifications. onHandleIntent
 * drops the event unless GeofenceManager holds a configuration and the current time lies inside
 * the event window. It then maps each triggering geofence back to its region by request id and
 * filters that region's actions. Two preferences per action key carry state between events: a
 * boolean marking the action as shown, and a long holding its last trigger time, which
 * isOnCooldown reads.
 */
package de.teldatix.android.eyeguidecf.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.content.PackCallback;
import de.teldatix.android.eyeguidecf.content.PackInfo;
import de.teldatix.android.eyeguidecf.content.SimpleBroadCastReceiver;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.NotificationBuilder;
import de.teldatix.android.eyeguidecf.util.StringEntry;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GeofenceIntentService extends IntentService {

    public GeofenceIntentService() {
        super("Geofencing Service");
    }

    /**
     * The notification is built only after the content store reports that init has finished. On
     * failure the listener just removes itself and nothing is shown.
     */
    private void showNotification(final NotificationManager notificationManager, final GeofenceRegion region, final GeofenceAction action) {
        EyeGuideCFApp.getInstance().getContentStore().addInitListener(new PackCallback.FailureCallback() {
            @Override
            public void onFailed(Throwable error) {
                EyeGuideCFApp.getInstance().getContentStore().removeListener((PackCallback) this);
            }

            @Override
            public void onFinished() {
                // Without a configured id, the action key is used as the id in the notification
                // extras and in analytics.
                String id = action.getId();
                if (TextUtils.isEmpty(id)) {
                    id = action.buildKey(region.getSpec());
                }
                Notification n = NotificationBuilder.createNotification(null, action.getText(), action.getUrl(),
                        new StringEntry[]{new StringEntry("geofenceActionId", id)}, "geofencing",
                        action.getTriggerDelay());

                // A non-zero delay hands the notification to SimpleBroadCastReceiver for later
                // delivery. Otherwise it is posted now with the key's hash code as its id, so a
                // repeat of the same action replaces its earlier notification.
                if (action.getTriggerDelay() != 0) {
                    SimpleBroadCastReceiver.scheduleNotification(n, action.getTriggerDelay());
                } else {
                    notificationManager.notify(action.buildKey(region.getSpec()).hashCode(), n);
                }
                if (AnalyticsTracker.getInstance() != null) {
                    AnalyticsTracker.getInstance().trackGeofencingView(id);
                }
                // Marks the action as shown so a once action is skipped later, but only after this
                // asynchronous callback has run.
                EyeGuideCFApp.getInstance().putBoolPref(action.buildKey(region.getSpec()), true);
            }

            @Override
            public void onStateChanged(PackInfo pack, PackCallback.Phase phase, int offset, int totalSteps) {
                /* ignore */
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }

    private boolean isEnabled(String key) {
        return EyeGuideCFApp.getInstance().getBoolPrefOr(key, false).equals(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Events that arrive before the manager has a start date, an end date and at least one
        // region are logged and ignored.
        if (GeofenceManager.getInstance().getEventStart() == null ||
                GeofenceManager.getInstance().getEventEnd() == null ||
                GeofenceManager.getInstance().getGeofences() == null ||
                GeofenceManager.getInstance().getGeofences().isEmpty()) {
            try {
                AppLogger.info("Geofence callback although geofence is not configured!");
                AppLogger.error("intent:" + intent.toString());
            } catch (Exception e) {
                // ignore, just output the debug message above
            }
            return;
        }


        if (intent == null) {
            try {
                AppLogger.error("Geofence callback: intent is null!");
            } catch (Exception e) {
                // ignore, just output the debug message above
            }
            return;
        }

        // Both bounds are exclusive, so an event exactly at the start or end instant is dropped;
        // action windows below follow the same rule.
        Date now = Calendar.getInstance().getTime();
        if (!now.after(GeofenceManager.getInstance().getEventStart()) ||
                !now.before(GeofenceManager.getInstance().getEventEnd())) {
            return;
        }

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);

        int transitionType = event.getGeofenceTransition();

        List<Geofence> geofences = event.getTriggeringGeofences();
        for (Geofence g : geofences) {
            // Request ids are region specs, as set by GeofenceRegistrar, so this lookup maps the
            // geofence back to its config entry.
            GeofenceRegion region = GeofenceManager.getInstance().getGeofence(g.getRequestId());
            if (region == null) {
                HashMap<String, GeofenceRegion> geofences1 = GeofenceManager.getInstance().getGeofences();
                if (geofences1 != null) {
                    Iterator<String> iterator = geofences1.keySet().iterator();
                    while (iterator.hasNext()) {
                        AppLogger.info("key: " + iterator.next());
                    }
                }
                AppLogger.error("unknown request id for geofence event: " + g.getRequestId());
                continue;
            }

            for (GeofenceAction action : region.getActions()) {
                if (!action.triggersOn(transitionType)) {
                    continue;
                }

                if (action.getStart() != null && !now.after(action.getStart())) {
                    continue;
                }
                if (action.getEnd() != null && !now.before(action.getEnd())) {
                    continue;
                }
                // A once action that has already been shown is skipped, while other actions may
                // repeat.
                if (isEnabled(action.buildKey(region.getSpec())) && action.isOnce()) {
                    continue;
                }

                if (!action.matchesInterests()) {
                    continue;
                }

                // A notification is shown only when the timeout has elapsed since the last trigger
                // and push notifications are enabled.
                if (isOnCooldown(action.buildKey(region.getSpec())) && AppConfig.isPushNotificationsEnabled()) {
                    showNotification(notificationManager, region, action);
                }
                // remember when this action was last triggered
                EyeGuideCFApp.getInstance().setLongPref(action.buildKey(region.getSpec()) + "_time", System.currentTimeMillis());
            }
        }
    }

    /**
     * Returns true when more than timeout seconds have passed since the stored time. With a
     * timeout of 300 and a last trigger 200 seconds ago, 200000 is not above 300000, so the result
     * is false. An action never triggered reads 0 and returns true.
     */
    private boolean isOnCooldown(String key) {
        long next = EyeGuideCFApp.getInstance().getLongPref(key + "_time", 0L);
        if (System.currentTimeMillis() - next > GeofenceManager.getInstance().getTimeout() * 1000) {
            return true;
        } else {
            return false;
        }
    }
}
