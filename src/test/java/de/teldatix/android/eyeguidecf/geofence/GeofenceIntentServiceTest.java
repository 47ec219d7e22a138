/*
 * Builds the intent that Play services delivers to GeofenceIntentService on a geofence transition,
 * and checks the notification the service posts. geofenceEvent writes one Geofence into a Parcel
 * and passes its marshalled bytes in a list extra, together with the transition type. The test
 * starts the service with an enter event for a fence around the fair grounds and expects one
 * notification whose tap opens the companies list with action id G1.
 */
package de.teldatix.android.eyeguidecf.geofence;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.teldatix.android.eyeguidecf.AppRunner;

/**
 * Play services (a stand-in: the intent it sends to the registered service, in the form
 * GeofencingEvent.fromIntent reads) reports that the device entered the fair grounds of
 * geofencing.plist; the visitor gets its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceIntentServiceTest {

    private static Intent geofenceEvent(Context context, String requestId, int transition) {
        // The request id is the latitude, longitude and radius of the circular region joined by
        // spaces, the same values the fence is built with.
        Geofence fence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(49.4175, 8.675, 500)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        // The bytes are taken before recycle, which returns the parcel to its pool, so marshalling
        // must come first.
        fences.add(parcel.marshall());
        parcel.recycle();
        return new Intent(context, GeofenceIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    @Test
    public void enteringTheFairGroundsNotifies() {
        AppRunner.start(null);
        Application app = RuntimeEnvironment.getApplication();

        Robolectric.buildService(GeofenceIntentService.class,
                geofenceEvent(app, "49.4175 8.675 500", Geofence.GEOFENCE_TRANSITION_ENTER)).create().startCommand(0, 1);
        AppRunner.settle();

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // A single enter event must post exactly one notification.
        assertEquals(1, shown.size());
        assertEquals("Welcome to the fair grounds", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads back the intent held by the notification's PendingIntent, which is
        // what a tap would start.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("paintexpo://companies", tap.getDataString());
        assertEquals("G1", tap.getStringExtra("geofenceActionId"));
    }
}
