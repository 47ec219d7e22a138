/*
 * Runs the beacon feature end to end without a radio. The settings switch starts BeaconMonitor.
 * sight builds an iBeacon frame, parses it with the parsers the library's manager holds, and calls
 * that manager's monitor and range notifiers by hand. The app's response to the sighting is then
 * read from the posted notifications and from MapManager's position. Before each test the
 * library's manager is reset and Bluetooth and location are prepared; after each test the monitor
 * is shut down.
 */
package de.teldatix.android.eyeguidecf.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;

import com.heidelberg.paintexpo.R;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;

/**
 * The user turns beacons on in the settings; the Bluetooth scan (a stand-in: the frames a test
 * gives, parsed by the library's parsers and handed to its range and monitor callbacks) sees the
 * sample fair's beacons, and beacon.plist turns them into notifications and a position on the hall map.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconMonitorTest {
    /**
     * The uuid in the byte order it takes in the frame, at offsets 9 to 24.
     */
    private static final byte[] UUID = {(byte) 0xf7, (byte) 0x82, 0x6d, (byte) 0xa6, 0x4f, (byte) 0xa2, 0x4e, (byte) 0x98,
            (byte) 0x80, 0x24, (byte) 0xbc, 0x5b, 0x71, (byte) 0xe0, (byte) 0x89, 0x3e};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bluetoothDevice() throws Exception {
        // the library's manager is one per process; this test's process starts without it
        Field manager = BeaconManager.class.getDeclaredField("sInstance");
        // Clearing the static instance makes getInstanceForApplication build a new manager, so
        // parsers, regions and notifiers from an earlier test do not carry over.
        manager.setAccessible(true);
        manager.set(null, null);
        // Bluetooth LE reported present, the adapter enabled and both location permissions granted
        // before any activity starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stop() {
        // Stops the monitor the switch started, so it does not keep running into the next test.
        BeaconMonitor.shutdown();
    }

    /**
     * Opens the settings page by link, flips the beacon switch and fails at once if the monitor
     * did not start.
     */
    private static EgcfFragmentActivity startWithBeacons() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://settings?title=Settings");
        ((CompoundButton) main.findViewById(R.id.page_settings_common_beacon_switch)).performClick();
        AppRunner.settle();
        assertTrue(BeaconMonitor.isInstanceStarted());
        return main;
    }

    /** One scan that sees the iBeacon (major, minor) with the signal strength. */
    private void sight(int major, int minor, int rssi) {
        // Only the low bytes of major and minor are written and the high bytes stay 0, so values 0
        // to 255 come through as given; larger values lose their high bits through the byte cast.
        byte[] frame = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy(UUID, 0, frame, 9, 16);
        frame[26] = (byte) major;
        frame[28] = (byte) minor;
        frame[29] = (byte) 0xc5; // Tx power -59
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        List<Beacon> seen = new ArrayList<>();
        // The first parser that accepts the frame wins, so one scan yields at most one beacon even
        // if several parsers match.
        for (BeaconParser parser : manager.getBeaconParsers()) {
            Beacon beacon = parser.fromScanData(frame, rssi, null, System.currentTimeMillis());
            if (beacon != null) {
                seen.add(beacon);
                break;
            }
        }
        // Every monitor notifier hears an entry for every monitored region before the ranging
        // notifiers get the sighted list for each ranged region.
        for (Region region : manager.getMonitoredRegions()) {
            for (MonitorNotifier notifier : manager.getMonitoringNotifiers()) {
                notifier.didEnterRegion(region);
            }
        }
        for (Region region : manager.getRangedRegions()) {
            for (RangeNotifier notifier : manager.getRangingNotifiers()) {
                notifier.didRangeBeaconsInRegion(seen, region);
            }
        }
        AppRunner.settle();
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // String.valueOf turns a notification without text into "null" instead of failing.
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void aBeaconAtTheHallEntranceNotifiesAndPlacesTheVisitorOnTheMap() {
        startWithBeacons();

        // One sighting of major 1, minor 1 must give exactly one notification and a map position.
        sight(1, 1, -65);

        assertEquals(List.of("Welcome to Hall 1"), notificationTexts());
        MapManager.Spot position = MapManager.getInstance().getGpsSpot();
        assertNotNull(position);
        assertEquals("M1", position.getNextSpot().getKey());
    }

    @Test
    public void aRuleForOnceIsShownOnce() {
        startWithBeacons();

        sight(1, 2, -70);
        // even with the times of the last notifications dropped (as a reset does)
        BeaconMonitor.clearPrefs();
        // The second sighting of the same beacon must add nothing, so the list still holds a
        // single text.
        sight(1, 2, -70);

        assertEquals(List.of("New in Hall 2: see the talks"), notificationTexts());
    }
}
