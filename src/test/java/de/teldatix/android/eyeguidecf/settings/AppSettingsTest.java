/*
 * Tests how AppSettings.calculate turns beacon sightings into a unit name, a position and a
 * radius. sighting() builds a BeaconSighting in unit M1 at latitude 48.0 and the given longitude,
 * and attaches an AltBeacon Beacon with the given RSSI. Each test sets the sample count on the
 * shared AppSettings instance before it calculates.
 */
package de.teldatix.android.eyeguidecf.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.teldatix.android.eyeguidecf.model.BeaconSighting;

import java.util.Arrays;
import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private static BeaconSighting sighting(String minor, double longitude, int rssi) {
        BeaconSighting s = new BeaconSighting(minor, "M1", 48.0, longitude, "1", minor,
                "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", -59);
        Beacon beacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1")
                .setId3(minor).setRssi(rssi).build();
        // Sets the running average to the same value as the raw RSSI, so both read the given
        // number.
        beacon.setRunningAverageRssi(rssi);
        s.setBeacon(beacon);
        return s;
    }

    @Test
    public void positionLiesNearTheStrongerBeacon() {
        AppSettings settings = AppSettings.getInstance();
        settings.setSampleCount(1);

        assertTrue(settings.calculate(Arrays.asList(sighting("1", 9.0, -60), sighting("2", 9.001, -85))));
        assertEquals("M1", settings.getUnitName());
        // The two beacons differ only in longitude, 9.0 and 9.001, so a longitude below their
        // midpoint 9.0005 lies nearer the first, stronger one at -60.
        assertTrue(settings.getPosition()[1] < 9.0005);
        assertTrue(settings.getRadius() > 0);

        // a sighting without signal gives no distance and so no position
        BeaconSighting silent = new BeaconSighting("3", "M1", 48.0, 9.0, "1", "3", "uuid", -59);
        // This sighting has no Beacon attached, unlike those built by sighting().
        assertFalse(settings.calculate(Collections.singletonList(silent)));
    }

    @Test
    public void radiusIsTheDistanceOfTheBeacon() {
        AppSettings settings = AppSettings.getInstance();
        settings.setSampleCount(1);

        // txPower -59 and rssi -75 with path-loss exponent 2 give 10^0.8 = 6.31 m
        assertTrue(settings.calculate(Collections.singletonList(sighting("1", 9.0, -75))));
        // The exponent is (txPower − rssi) / (10 · 2) = (−59 − (−75)) / 20 = 16 / 20 = 0.8; the
        // 0.01 tolerance covers the rounding of 6.31.
        assertEquals(6.31, settings.getRadius(), 0.01);
    }
}
