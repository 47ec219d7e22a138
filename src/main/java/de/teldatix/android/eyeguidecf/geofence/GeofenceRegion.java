/*
 * Parses a region spec of the form "latitude longitude radius" and owns that region's actions. The
 * spec string itself stays in use as map key, geofence request id and action key prefix.
 */
package de.teldatix.android.eyeguidecf.geofence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeofenceRegion {
    private double latitude;
    private double longitude;
    private int radius;
    private String spec;

    private List<GeofenceAction> actions = new ArrayList<>();

    /**
     * The spec is split on single spaces, so "52.5 13.4 100" yields latitude 52.5, longitude 13.4
     * and radius 100. A doubled space produces an empty token, and parsing it throws
     * NumberFormatException.
     */
    public GeofenceRegion(String spec, Object[] actions) {
        this.spec = spec;
        String[] specs = spec.split(" ");
        latitude = Double.parseDouble(specs[0].trim());
        longitude = Double.parseDouble(specs[1].trim());
        radius = Integer.parseInt(specs[2].trim());
        addActions(actions);
    }

    private void addActions(Object[] jsonActions) {
        for (Object o : jsonActions) {
            actions.add(new GeofenceAction((Map<String, Object>) o));
        }
    }

    public String getSpec() {
        return spec;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public List<GeofenceAction> getActions() {
        return actions;
    }

    /**
     * Uses the same parsing as the array constructor, for a config entry that is itself one
     * action.
     */
    public GeofenceRegion(String spec, Map<String, Object> action) {
        this.spec = spec;
        String[] specs = spec.split(" ");
        latitude = Double.parseDouble(specs[0].trim());
        longitude = Double.parseDouble(specs[1].trim());
        radius = Integer.parseInt(specs[2].trim());
        actions.add(new GeofenceAction(action));
    }
}
