/*
 * Tests how GeoRect and GeoMath map a hall's geographic bounds onto a 2000 x 1000 px bitmap. The
 * north-west corner lands on pixel (0, 0), and y grows towards the south. The rotation tests build
 * a Bounds from the same four edges plus an angle, convert a pixel to latitude and longitude and
 * back, and check that a rotated map turns about its centre.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.GeoMath;
import de.teldatix.android.eyeguidecf.database.geo.Bounds;

/**
 * Geo-referencing of a sample hall map (about 217 m x 111 m, drawn 2000 x 1000 px): latitude and
 * longitude to map pixels and back.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoRectTest {

    /**
     * The hall spans 0.001 degrees of latitude (about 111 m) and 0.003 degrees of longitude (about
     * 217 m at this latitude).
     */
    private static final double N = 49.4010, E = 8.6930, S = 49.4000, W = 8.6900;
    private final GeoRect hall = new GeoRect(N, E, S, W);

    private static Location at(double lat, double lon) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void cornersAndCentreLandOnTheMapPixels() {
        assertEquals(new Point(0, 0), hall.toBitmapPoint(at(N, W), 2000, 1000, 0f));
        assertEquals(new Point(2000, 1000), hall.toBitmapPoint(at(S, E), 2000, 1000, 0f));
        assertEquals(new Point(1000, 500), hall.toBitmapPoint(at((N + S) / 2, (E + W) / 2), 2000, 1000, 0f));
        // A point a quarter of the way up from the south edge and a quarter of the way in from the
        // west edge: x = 2000 / 4 = 500, and y = 1000 × (1 − 1/4) = 750, because y is counted from
        // the north edge.
        assertEquals(new Point(500, 750), hall.toBitmapPoint(at(S + (N - S) / 4, W + (E - W) / 4), 2000, 1000, 0f));
        // A point 0.001 degrees north of the map lies outside it, so no pixel is returned.
        assertNull(hall.toBitmapPoint(at(N + 0.001, W), 2000, 1000, 0f));
    }

    @Test
    public void pixelsGoBackToTheSameLatLngAtAnyRotation() {
        // Bounds takes the four edges and the rotation in degrees as one array, and the round trip
        // has to come back to (300, 700) for each angle, including a negative one.
        for (double rotation : new double[]{0, 30, 90, -135}) {
            Bounds bounds = new Bounds(new double[]{N, E, S, W, rotation});
            double[] latLng = new double[2];
            GeoMath.toGeoCoords(300f, 700f, latLng, 2000f, 1000f, bounds);
            float[] xy = new float[2];
            GeoMath.toMapCoords(latLng[0], latLng[1], xy, 2000f, 1000f, bounds, false);
            assertEquals(300f, xy[0], 0.01f);
            assertEquals(700f, xy[1], 0.01f);
        }
    }

    @Test
    public void aRotatedMapTurnsAboutItsCentre() {
        // rotated by 90 degrees the map's top points east: a pixel 400 px above the centre lies
        // east of the centre, 0.4 of the map's height away
        double[] up = new double[2];
        hall.toLatLng(1000, 100, 2000, 1000, 90, up);
        assertEquals((N + S) / 2, up[0], 1e-9);
        double[] distance = new double[2];
        GeoMath.distanceBetween(new double[]{(N + S) / 2, (E + W) / 2}, up, distance);
        // 400 px of the 1000 px height is 0.4 of about 111.2 m, which is about 44.5 m; the second
        // value, 90, is the direction due east.
        assertEquals(111.2 * 0.4, distance[0], 0.05);
        assertEquals(90, distance[1], 0.1);
        assertTrue(hall.contains(up[0], up[1], 90f));
    }

    @Test
    public void theMapWidthIsMeasuredInMetres() {
        // 0.003 degrees × about 111.3 km per degree × cos 49.4° (about 0.651) gives about 217 m.
        assertEquals(217.2, hall.getWidthMeters(), 0.5);
    }
}
