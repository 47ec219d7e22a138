/*
 * Loads the geofencing config into a lazily created singleton. It keeps the regions keyed by spec
 * string, plus the event start and end dates and a timeout in seconds. The registrar reads the
 * regions to register them, and the intent service reads the dates, timeout and regions to filter
 * events.
 */
package de.teldatix.android.eyeguidecf.geofence;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.PlistMap;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GeofenceManager {
    private static GeofenceManager instance;
    private HashMap<String, GeofenceRegion> geofences;
    private Date eventStart;
    private Date eventEnd;
    private int timeout;

    /**
     * The instance is assigned before load runs. If loading throws, the exception is logged, the
     * partly loaded instance is returned from then on, and load is not retried.
     */
    public static synchronized GeofenceManager getInstance() {
        if (instance == null) {
            try {
                instance = new GeofenceManager();
                instance.load(EyeGuideCFApp.getInstance().getGeofencingConfig());
            } catch (Exception e) {
                AppLogger.logThrowableWithMessage("GeofenceManager", e);
            }
        }

        return instance;
    }

    public void addGeofence(String spec, GeofenceRegion geofence) {
        geofences.put(spec, geofence);
    }

    public Date getEventStart() {
        return eventStart;
    }


    public HashMap<String, GeofenceRegion> getGeofences() {
        return geofences;
    }

    public int getTimeout() {
        return timeout;
    }

    @SuppressWarnings("unchecked")
    public void load(final PlistMap config) {
        if (geofences == null) {
            geofences = new HashMap<>();
        } else {
            geofences.clear();
        }

        if (config == null) {
            AppLogger.info("initializing geofencing without config");
            return;
        }

        timeout = config.getInt("timeout");
        eventStart = (Date) config.get("eventStartDate");
        eventEnd = (Date) config.get("eventEndDate");


        if (config != null) {
            Map<String, Object> mapping = (Map<String, Object>) config.get("mapping");
            if (mapping != null) {
                // Each mapping key is a region spec. A value holding an "actions" array gives one
                // region with an action per element; otherwise the value itself is parsed as a
                // single action.
                for (Map.Entry<String, Object> jsonGeoFence : mapping.entrySet()) {
                    Object[] actions = (Object[]) ((Map<String, Object>) jsonGeoFence.getValue()).get("actions");
                    if (actions != null) {
                        addGeofence(jsonGeoFence.getKey(), new GeofenceRegion(jsonGeoFence.getKey(), actions));
                    } else {
                        // the entry itself may be the single action
                        if (jsonGeoFence.getValue() instanceof Map) {
                            addGeofence(jsonGeoFence.getKey(), new GeofenceRegion(jsonGeoFence.getKey(), (Map<String, Object>) jsonGeoFence.getValue()));
                        }
                    }
                }
            }
        }
    }

    public Date getEventEnd() {
        return eventEnd;
    }

    public GeofenceRegion getGeofence(String spec) {
        if (this.geofences.containsKey(spec)) {
            return this.geofences.get(spec);
        } else {
            return null;
        }
    }
}
