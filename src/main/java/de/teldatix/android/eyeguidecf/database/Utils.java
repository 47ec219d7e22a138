/*
 * Static beacon and URI helpers with no effect: getPathFromUri and getKey return null, and the
 * other three methods return without doing anything.
 */
package de.teldatix.android.eyeguidecf.database;

import android.content.Context;
import android.net.Uri;

import de.teldatix.android.eyeguidecf.beacon.BeaconKey;

public class Utils {
    public static String getPathFromUri(Uri uri) { return null; }
    public static void setEnabled(boolean enabled) { }
    public static void init(Context ctx) { }
    public static String getKey(BeaconKey key) { return null; }
    public static void saveRecord(String beaconId, String exhibId, String uuid, Long count) { }
}
