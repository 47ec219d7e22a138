/*
 * Checks two steps of beacon handling. BeaconListener turns a raw iBeacon advertisement into a
 * BeaconKey carrying uuid, major, minor and Tx power. BeaconMapping, built from the uuid's entry
 * of a small beacon.plist, finds the rules for a "major_minor" key by walking its children. The
 * found mapping keeps links to its parents up to the uuid, and a rule's action id depends on the
 * mapping it is asked for. A third test loads the same plist with a number too large for an int.
 */
package de.teldatix.android.eyeguidecf.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import de.teldatix.android.eyeguidecf.util.PlistMap;

/**
 * A sighted iBeacon is parsed into a BeaconKey and its rules are found in beacon.plist from the
 * most specific mapping ("major_minor") up to the uuid.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconMappingTest {
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    /**
     * Tree under the uuid: a welcome rule, then child "1", marked inactive, whose child "1_2"
     * holds one rule with id R12, a text, a link, triggerDelay 30 and the once flag.
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
            + "<key>mapping</key><dict><key>" + UUID + "</key><dict>"
            + "<key>rules</key><array><dict><key>text</key><string>Welcome</string></dict></array>"
            + "<key>children</key><dict>"
            + "<key>1</key><dict><key>active</key><false/><key>children</key><dict>"
            + "<key>1_2</key><dict><key>rules</key><array><dict><key>id</key><string>R12</string>"
            + "<key>text</key><string>At stand A10</string><key>url</key><string>paintexpo://hall?stand_id=S1</string>"
            + "<key>triggerDelay</key><integer>30</integer><key>once</key><true/></dict></array></dict>"
            + "</dict></dict></dict></dict></dict></dict></plist>";

    @SuppressWarnings("unchecked")
    private static BeaconMapping loadUuidMapping() throws Exception {
        PlistMap config = new PlistMap();
        config.load(PLIST, true);
        Map<String, Object> mapping = (Map<String, Object>) config.get("mapping");
        return new BeaconMapping(UUID, (Map<String, Object>) mapping.get(UUID));
    }

    @Test
    public void iBeaconFrameBecomesBeaconKey() {
        // A 30-byte frame: the fixed header at offsets 0 to 8, the uuid at 9 to 24, major at 25
        // and 26 and minor at 27 and 28 (high byte first), and Tx power at 29.
        byte[] frame = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, frame, 0, head.length);
        byte[] uuid = {(byte) 0xf7, (byte) 0x82, 0x6d, (byte) 0xa6, 0x4f, (byte) 0xa2, 0x4e, (byte) 0x98,
                (byte) 0x80, 0x24, (byte) 0xbc, 0x5b, 0x71, (byte) 0xe0, (byte) 0x89, 0x3e};
        System.arraycopy(uuid, 0, frame, 9, 16);
        frame[25] = 0x00;
        frame[26] = 0x01; // major 1
        frame[27] = 0x00;
        frame[28] = 0x02; // minor 2
        frame[29] = (byte) 0xc5; // Tx power -59

        // Parsed with signal strength -70, no device and timestamp 0; the Tx power is byte 29 read
        // as signed, so 0xc5 gives 197 - 256.
        Beacon beacon = new BeaconListener().fromScanData(frame, -70, null, 0L);

        assertTrue(beacon instanceof BeaconKey);
        BeaconKey key = (BeaconKey) beacon;
        assertEquals(UUID, key.getUuid());
        assertEquals(1, key.getMajor());
        assertEquals(2, key.getMinor());
        assertEquals(-59, key.getTxPower());
    }

    @Test
    public void rulesAreFoundFromMajorMinorUpToUuid() throws Exception {
        BeaconMapping uuidMapping = loadUuidMapping();

        // The key is found through child "1" even though that child is inactive, and the result
        // holds only the "1_2" mapping.
        List<BeaconMapping> found = uuidMapping.findMappings("1_2");
        assertEquals(1, found.size());
        BeaconMapping stand = found.get(0);
        EventRule rule = stand.getRules()[0];
        assertEquals("At stand A10", rule.getMessage());
        assertEquals("paintexpo://hall?stand_id=S1", rule.getLink().toString());
        assertEquals(30, rule.getDelay());
        assertTrue(rule.isShowOnce());
        assertTrue(rule.isEnabled());
        assertEquals("R12", rule.getActionCode());

        BeaconMapping major = stand.getParent();
        assertEquals("1", major.getName());
        assertFalse(major.isActive());
        // Parents lead back from the stand through "1" to the very same uuid mapping object, which
        // itself has no parent.
        assertSame(uuidMapping, major.getParent());
        assertNull(uuidMapping.getParent());
        // An unknown key gives an empty list, not null.
        assertTrue(uuidMapping.findMappings("3_4").isEmpty());

        // cooldown and show-once keys differ per mapping, so the uuid's welcome rule and the
        // stand's rule are counted apart
        EventRule welcome = uuidMapping.getRules()[0];
        assertNotEquals(welcome.getActionId(uuidMapping), rule.getActionId(stand));
    }

    @Test
    public void aMillisecondTimestampDoesNotStopTheLoad() throws Exception {
        PlistMap config = new PlistMap();
        // 1734400000000 is above the int maximum of 2147483647, so the loader has to read it as a
        // long; the test checks that it does and that the mapping after it still loads.
        config.load(PLIST.replace("<dict><key>mapping</key>",
                "<dict><key>updated</key><integer>1734400000000</integer><key>mapping</key>"), true);

        assertEquals(1734400000000L, config.get("updated"));
        assertTrue(config.get("mapping") instanceof Map);
    }
}
