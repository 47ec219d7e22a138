package app.overlay.model;

import android.location.Location;

/**
 * A point on a map: its id, type, the id of the map it lies on and, once known, its latitude and
 * longitude.
 */
public class PointOfInterest {

    protected String id;
    protected double latitude;
    protected double longitude;
    protected int type;
    protected String mapId;

    public PointOfInterest() {
        this("", 0., 0., -1, "");
    }

    public PointOfInterest(String id, double latitude, double longitude, int type, String mapId) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
        this.mapId = mapId;
    }

    public String getIdentifier() {
        return id;
    }

    public String getKey() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getMapId() {
        return mapId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Location getLocation() {
        Location location = new Location("poi");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
