/*
 * Models one stored beacon record: card id, position, major, minor, UUID and transmit power, read
 * from a database row by fromCursor. A live AltBeacon Beacon can be attached later with setBeacon.
 * Until then, the RSSI getters return 0 and the distance is -1. Distance comes from the stored
 * power, a smoothed RSSI and the configured path-loss exponent. Sightings sort by that distance
 * through compareTo.
 */
package de.teldatix.android.eyeguidecf.model;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.settings.AppSettings;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

public class BeaconSighting extends AbstractEntry implements Comparable<BeaconSighting> {

    private final String cardId;
    private final double latitude;
    private final double longitude;
    /**
     * Live scan result. It is null until setBeacon is called and is the only non-final field
     * declared here.
     */
    private org.altbeacon.beacon.Beacon beacon;

    private final String major;
    private final String minor;
    private final String uuid;
    private final int power;

    public BeaconSighting(String id, String exhibitorId, double latitude, double longitude, String major, String minor,
                          String uuid, int power) {
        // Only the inherited id is set here; getReference is overridden below, so the inherited
        // key is not used for the reference.
        this.id = id;
        this.cardId = exhibitorId;
        this.latitude = latitude;
        this.longitude = longitude;

        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
        this.power = power;
    }

    public static BeaconSighting fromCursor(Cursor cursor) {
        String id = CommonUtils.getCursorString(cursor, "ID");
        String cardId = CommonUtils.getCursorString(cursor, "KARTEN_ID");
        Double latitude = CommonUtils.getDouble(cursor, "LATITUDE");
        Double longitude = CommonUtils.getDouble(cursor, "LONGITUDE");
        Integer power = CommonUtils.getInteger(cursor, "POWER");
        String major = CommonUtils.getCursorString(cursor, "MAJOR");
        String minor = CommonUtils.getCursorString(cursor, "MINOR");
        String uuid = CommonUtils.getCursorString(cursor, "UUID");

        return new BeaconSighting(id, cardId, latitude, longitude, major, minor, uuid, power);
    }


    @Override
    public String getReference() {
        // Lowercasing the UUID makes the reference independent of its letter case. Example: uuid
        // "ABC", major "1" and minor "2" give "abc:1:2".
        return uuid.toLowerCase() + ":" + major + ":" + minor;
    }

    @Override
    public String getTitle() {
        return this.getReference();
    }

    public double getDistance() {
        // The stored power serves as txPower. With no beacon attached, the smoothed RSSI is 0, so
        // estimateDistance returns -1.
        double distance = estimateDistance(getPower(), getSmoothedRssi(), AppSettings.getPathLossExponent());
        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCardId() {
        return cardId;
    }

    public int getPower() {
        return power;
    }

    public int getRssi() {
        // Without an attached beacon, 0 stands for no reading, which estimateDistance treats as
        // unknown.
        return beacon != null ? beacon.getRssi() : 0;
    }


    public double getSmoothedRssi() {
        if (beacon != null) {
            /**
             * Smoothed RSSI value;<br>
             * smoothed_rssi = (factor * rssi) + ((1 - factor) * smoothed_rssi);
             */
            float factor = AppSettings.getSmoothingFactor();
            // The current reading is blended with the running average. Example: factor 0.3, rssi
            // -70 and average -80 give 0.3*-70 + 0.7*-80 = -21 - 56 = -77.
            double smoothedRssi = (double) factor * beacon.getRssi() + (1 - factor) * beacon.getRunningAverageRssi();
            return smoothedRssi;
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(latitude);
        sb.append(", ");
        sb.append(longitude);
        sb.append(", ");
        sb.append(power);
        sb.append(", ");
        sb.append(major);
        sb.append(", ");
        sb.append(minor);
        sb.append(", ");
        sb.append(uuid);
        sb.append(", ");
        sb.append(cardId);
        sb.append(", ");
        // The fields are printed in order: raw RSSI, running average (or -1 without a beacon),
        // then the estimated distance.
        sb.append(getRssi());
        sb.append(", ");
        sb.append(beacon != null ? beacon.getRunningAverageRssi() : -1);
        sb.append(", ");
        sb.append(getDistance());
        sb.append('}');

        return sb.toString();
    }

    public void setBeacon(org.altbeacon.beacon.Beacon beacon) {
        this.beacon = beacon;
    }

    /**
     * Estimates the distance from the given txPower and rssi.
     */
    public static double estimateDistance(double txPower, double rssi, float pathLossExponent) {
        // A zero RSSI or power means there is no usable reading, and a zero exponent would make
        // the divisor below zero.
        if (rssi == 0 || txPower == 0 || pathLossExponent == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }
        final double exponent = (txPower - rssi) / (10 * pathLossExponent);
        // The result is 10^((txPower - rssi) / (10 * n)). Example:
        // txPower -59, rssi -75 and n 2 give 10^0.8 = 6.31.
        return Math.pow(10, exponent);
    }

    @Override
    public int compareTo(BeaconSighting other) {
        // Orders by ascending distance. An unknown distance of -1 sorts before every real
        // distance, because 10 raised to any power is positive.
        return Double.compare(getDistance(), other.getDistance());
    }
}
