/*
 * Registers every configured region with Google Play services geofencing. connect stores the
 * context and, when Play services are available and a geofencing config exists, replaces any
 * earlier client with a new one. Once that client connects, onConnected checks fine location
 * permission, builds the request from GeofenceManager's regions and passes it with a PendingIntent
 * that starts GeofenceIntentService. connect must run first, because onConnected and
 * getPendingIntent rely on the context it stores.
 */
package de.teldatix.android.eyeguidecf.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers the configured geofences with Google Play services once the client is connected.
 */
public class GeofenceRegistrar implements GoogleApiClient.ConnectionCallbacks {
    private Context context;
    /**
     * The client is static, so a later connect from any instance disconnects the previous client
     * before building a new one.
     */
    private static GoogleApiClient client;
    PendingIntent pendingIntent;

    private GeofencingRequest buildRequest() {
        List<Geofence> geofences = new ArrayList<>();

        HashMap<String, GeofenceRegion> regions = GeofenceManager.getInstance().getGeofences();
        for (Map.Entry<String, GeofenceRegion> r : regions.entrySet()) {
            GeofenceRegion region = r.getValue();
            Geofence.Builder geo = new Geofence.Builder();
            // The spec serves as request id so the intent service can map triggering geofences
            // back to regions through GeofenceManager.getGeofence.
            geo.setRequestId(region.getSpec());
            geo.setCircularRegion(region.getLatitude(), region.getLongitude(),
                    region.getRadius());
            geo.setExpirationDuration(Geofence.NEVER_EXPIRE);
            // The timeout is in seconds and the loitering delay in milliseconds, so a timeout of
            // 300 gives 300000 ms.
            geo.setLoiteringDelay(GeofenceManager.getInstance().getTimeout() * 1000);
            // Alerts may be delivered up to 60000 ms, one minute, after the transition.
            geo.setNotificationResponsiveness(60000);
            geo.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
            geofences.add(geo.build());
        }


        // With no regions the method returns null, and onConnected registers nothing.
        if (!geofences.isEmpty()) {
            GeofencingRequest.Builder request = new GeofencingRequest.Builder();
            request.setInitialTrigger(0);
            request.addGeofences(geofences);
            return request.build();
        }
        return null;
    }

    public void connect(Context context) {
        this.context = context;
        int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (isAvailable == ConnectionResult.SUCCESS && EyeGuideCFApp.getInstance().getGeofencingConfig() != null
                && !EyeGuideCFApp.getInstance().getGeofencingConfig().isEmpty()) {
            if (client != null) {
                client.disconnect();
            }
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addConnectionCallbacks(this);
            builder.addApi(LocationServices.API);
            client = builder.build();
            client.connect();
        }
    }

    private PendingIntent getPendingIntent() {
        // The intent is cached per instance, so repeated registrations reuse the same
        // PendingIntent.
        if (pendingIntent != null) return pendingIntent;

        Intent intent = new Intent(context, GeofenceIntentService.class);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for the service across registrations.
        // Play services adds the event to the intent, so it must stay mutable (API 31+).
        pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent;

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without fine location permission nothing is registered, and no retry happens here.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            GeofencingRequest request = buildRequest();
            if (request != null) {
                LocationServices.GeofencingApi.addGeofences(client, request, getPendingIntent());
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        /* ignore */
    }
}
