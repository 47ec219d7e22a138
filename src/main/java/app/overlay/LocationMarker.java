package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;

/**
 * A geo-located hotspot on the map: an icon with a label, or a numbered circle. A marker with a
 * map id is shown only on that map; one without is shown on any map that contains its location.
 */
public class LocationMarker {

    private final String id;
    private final String mapId;
    private final Location location;
    private final int index;
    private Bitmap icon;
    private String label;
    private boolean selected = true;

    public LocationMarker(String id, String mapId, Location location, int index) {
        this.id = id;
        this.mapId = mapId;
        this.location = location;
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public String getMapId() {
        return mapId;
    }

    public Location getLocation() {
        return location;
    }

    public int getIndex() {
        return index;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Only selected markers are drawn.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Map pixel of the marker on the given map, or null when it belongs to another map or lies
     * off this one.
     */
    public Point getScreenPoint(String currentMapId, GeoRect projection, int width, int height, float rotation) {
        if (projection == null || (mapId != null && !mapId.equals(currentMapId))) {
            return null;
        }
        return projection.toBitmapPoint(location, width, height, rotation);
    }
}
