package app.util;

import android.graphics.PointF;

import app.overlay.GeoRect;
import de.teldatix.android.eyeguidecf.data.query.MapElement;
import de.teldatix.android.eyeguidecf.database.geo.Bounds;

/**
 * Clamping and the geo-referencing of maps: map pixels to latitude/longitude and back (see
 * {@link GeoRect} for the model), projection between two maps, distances and turn angles.
 */
public final class GeoMath {

    private GeoMath() {
    }

    public static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * floor(log2(value)), e.g. 4 for 16 and for 31.9; 0 for values that are not positive.
     */
    public static int floorLog2(float value) {
        if (!(value > 0)) {
            return 0;
        }
        return Math.getExponent(value);
    }

    private static GeoRect rectOf(Bounds bounds) {
        return new GeoRect(bounds.getNorth(), bounds.getEast(), bounds.getSouth(), bounds.getWest());
    }

    /**
     * Latitude and longitude (out[0], out[1]) of the pixel x/y on a map of the given size whose
     * edges and rotation the bounds hold.
     */
    public static void toGeoCoords(float x, float y, double[] outLatLng, float mapWidth, float mapHeight, Bounds bounds) {
        rectOf(bounds).toLatLng(x, y, mapWidth, mapHeight, bounds.getRotation(), outLatLng);
    }

    /**
     * Same as {@link #toGeoCoords}.
     */
    public static void mapToLatLng(float x, float y, double[] outLatLng, float mapWidth, float mapHeight, Bounds bounds) {
        toGeoCoords(x, y, outLatLng, mapWidth, mapHeight, bounds);
    }

    /**
     * Pixel (out[0], out[1]) of a latitude/longitude on a map of the given size. With clampToMap
     * the result is held on the map's area, otherwise it may lie outside.
     */
    public static void toMapCoords(double latitude, double longitude, float[] outXY, float mapWidth, float mapHeight,
                                   Bounds bounds, boolean clampToMap) {
        rectOf(bounds).toPixel(latitude, longitude, mapWidth, mapHeight, bounds.getRotation(), outXY);
        if (clampToMap) {
            outXY[0] = clamp(outXY[0], 0, mapWidth);
            outXY[1] = clamp(outXY[1], 0, mapHeight);
        }
    }

    /**
     * The pixel x/y of one map at the same place on another map.
     */
    public static PointF projectPoint(float x, float y, MapElement fromMap, MapElement toMap) {
        double[] latLng = new double[2];
        toGeoCoords(x, y, latLng, fromMap.getWidth(), fromMap.getHeight(), fromMap.getPolygon());
        float[] xy = new float[2];
        toMapCoords(latLng[0], latLng[1], xy, toMap.getWidth(), toMap.getHeight(), toMap.getPolygon(), false);
        return new PointF(xy[0], xy[1]);
    }

    /**
     * Great-circle distance in metres between two {latitude, longitude} points into out[0], and,
     * when out has room, the initial bearing from a to b in degrees (0 = north, clockwise) into
     * out[1].
     */
    public static void distanceBetween(double[] a, double[] b, double[] out) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        out[0] = 2 * GeoRect.EARTH_RADIUS * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
        if (out.length > 1) {
            double yb = Math.sin(dLon) * Math.cos(lat2);
            double xb = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
            out[1] = (Math.toDegrees(Math.atan2(yb, xb)) + 360) % 360;
        }
    }

    /**
     * Signed angle in radians (-PI..PI) from the direction (dx1, dy1) to the direction (dx2, dy2);
     * 0 means straight on.
     */
    public static double angleBetween(float dx1, float dy1, float dx2, float dy2) {
        double cross = (double) dx1 * dy2 - (double) dy1 * dx2;
        double dot = (double) dx1 * dx2 + (double) dy1 * dy2;
        return Math.atan2(cross, dot);
    }
}
