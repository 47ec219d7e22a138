package app.overlay;

import android.graphics.Point;
import android.location.Location;

/**
 * The geographic area that a map image covers: the latitudes of its top (north) and bottom
 * (south) edge and the longitudes of its left (west) and right (east) edge, measured along the
 * image's own axes. A rotated map is turned about the centre of that area; the rotation is the
 * bearing, in degrees clockwise from north, in which the image's "up" points.
 * <p>
 * Projection is equirectangular around the centre latitude, which is exact enough for the extent
 * of a fair ground.
 */
public class GeoRect {

    /** Mean earth radius in metres. */
    public static final double EARTH_RADIUS = 6371008.8;

    private final double north;
    private final double east;
    private final double south;
    private final double west;

    public GeoRect(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    public double getNorth() {
        return north;
    }

    public double getEast() {
        return east;
    }

    public double getSouth() {
        return south;
    }

    public double getWest() {
        return west;
    }

    public double getCenterLatitude() {
        return (north + south) / 2;
    }

    public double getCenterLongitude() {
        return (east + west) / 2;
    }

    /**
     * True when all four edges are set, so the area can be used for projection.
     */
    public boolean isValid() {
        return north != south && east != west;
    }

    private double lonScale() {
        return Math.cos(Math.toRadians(getCenterLatitude()));
    }

    /**
     * Position on the map as fractions of its width and height (0..1 inside the map).
     */
    public void toFraction(double latitude, double longitude, double rotation, double[] out) {
        double k = lonScale();
        double theta = Math.toRadians(rotation);
        double eastOffset = (longitude - getCenterLongitude()) * k;
        double northOffset = latitude - getCenterLatitude();
        double right = eastOffset * Math.cos(theta) - northOffset * Math.sin(theta);
        double up = eastOffset * Math.sin(theta) + northOffset * Math.cos(theta);
        out[0] = right / ((east - west) * k) + 0.5;
        out[1] = 0.5 - up / (north - south);
    }

    /**
     * Latitude and longitude of a position given as fractions of the map's width and height.
     */
    public void fromFraction(double fx, double fy, double rotation, double[] out) {
        double k = lonScale();
        double theta = Math.toRadians(rotation);
        double right = (fx - 0.5) * (east - west) * k;
        double up = (0.5 - fy) * (north - south);
        double eastOffset = right * Math.cos(theta) + up * Math.sin(theta);
        double northOffset = -right * Math.sin(theta) + up * Math.cos(theta);
        out[0] = getCenterLatitude() + northOffset;
        out[1] = getCenterLongitude() + eastOffset / k;
    }

    /**
     * Map pixel of a latitude/longitude on a map of the given size; the result may lie outside
     * the map.
     */
    public void toPixel(double latitude, double longitude, double width, double height, double rotation, float[] out) {
        double[] f = new double[2];
        toFraction(latitude, longitude, rotation, f);
        out[0] = (float) (f[0] * width);
        out[1] = (float) (f[1] * height);
    }

    /**
     * Latitude and longitude of a map pixel on a map of the given size.
     */
    public void toLatLng(double x, double y, double width, double height, double rotation, double[] out) {
        fromFraction(x / width, y / height, rotation, out);
    }

    public boolean contains(double latitude, double longitude, float rotation) {
        double[] f = new double[2];
        toFraction(latitude, longitude, rotation, f);
        return f[0] >= 0 && f[0] <= 1 && f[1] >= 0 && f[1] <= 1;
    }

    public boolean containsLocation(Location location, Float rotation) {
        return location != null && contains(location.getLatitude(), location.getLongitude(),
                rotation == null ? 0f : rotation);
    }

    /**
     * Map pixel of the location, also outside the map; null without a location.
     */
    public Point projectToPixel(Location location, int width, int height, float rotation) {
        if (location == null) {
            return null;
        }
        float[] p = new float[2];
        toPixel(location.getLatitude(), location.getLongitude(), width, height, rotation, p);
        return new Point(Math.round(p[0]), Math.round(p[1]));
    }

    /**
     * Map pixel of the location, or null when there is no location or it lies off the map.
     */
    public Point toBitmapPoint(Location location, int width, int height, Float rotation) {
        if (!containsLocation(location, rotation)) {
            return null;
        }
        return projectToPixel(location, width, height, rotation == null ? 0f : rotation);
    }

    /**
     * Ground width of the map from its west to its east edge, in metres.
     */
    public float getWidthMeters() {
        return (float) Math.abs(Math.toRadians(east - west) * lonScale() * EARTH_RADIUS);
    }
}
