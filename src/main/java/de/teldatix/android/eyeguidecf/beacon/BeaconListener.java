package de.teldatix.android.eyeguidecf.beacon;

import android.bluetooth.BluetoothDevice;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;

/**
 * Parses iBeacon frames (Apple 0x004C, type 0x0215: uuid, major, minor, Tx power) into BeaconKey
 * objects, the only beacons BeaconMonitor handles.
 */
public final class BeaconListener extends BeaconParser {
    static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    public BeaconListener() {
        super();
        setBeaconLayout(IBEACON_LAYOUT);
        setHardwareAssistManufacturerCodes(new int[]{0x004c});
    }

    @Override
    public Beacon fromScanData(byte[] scanData, int rssi, BluetoothDevice device, long timestampMs) {
        return fromScanData(scanData, rssi, device, timestampMs, new BeaconKey());
    }
}
