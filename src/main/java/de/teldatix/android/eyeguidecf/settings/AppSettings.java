package de.teldatix.android.eyeguidecf.settings;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.model.BeaconSighting;
import de.teldatix.android.eyeguidecf.util.PlistMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The position of the device from beacon sightings. Each calculation takes the sightings with a
 * known distance, weights their locations by the inverse distance and keeps the result as a fix;
 * the position is the mean of the fixes of the last sampleInterval milliseconds (at most
 * sampleCount of them) on the map of the nearest beacon. The radio parameters come from
 * beacon.plist (pathLossExponent, smoothingFactor).
 */
public final class AppSettings {

    private static final double DEFAULT_PATH_LOSS_EXPONENT = 2.0;
    private static final double DEFAULT_SMOOTHING_FACTOR = 0.3;

    private static AppSettings instance;

    private int sampleCount = 5;
    private long sampleInterval = 60000L;

    private final LinkedList<Fix> fixes = new LinkedList<>();

    private double[] position;
    private String unitName;
    private float radius;

    private static final class Fix {
        final long time;
        final double latitude;
        final double longitude;
        final String unit;
        final float radius;

        Fix(long time, double latitude, double longitude, String unit, float radius) {
            this.time = time;
            this.latitude = latitude;
            this.longitude = longitude;
            this.unit = unit;
            this.radius = radius;
        }
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private AppSettings() {
    }

    /** Exponent n of the log-distance path loss model used to estimate distances. */
    public static float getPathLossExponent() {
        return (float) getBeaconValue("pathLossExponent", DEFAULT_PATH_LOSS_EXPONENT);
    }

    /** Weight of the latest RSSI against the running average. */
    public static float getSmoothingFactor() {
        return (float) getBeaconValue("smoothingFactor", DEFAULT_SMOOTHING_FACTOR);
    }

    private static double getBeaconValue(String key, double defaultValue) {
        PlistMap config = EyeGuideCFApp.getInstance() != null ? EyeGuideCFApp.getInstance().getBeaconConfig() : null;
        return config != null ? config.optDouble(key, defaultValue) : defaultValue;
    }

    public synchronized void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public synchronized void setSampleInterval(long sampleInterval) {
        this.sampleInterval = sampleInterval;
    }

    /**
     * Adds a fix from the sightings; false when none of them has a known distance.
     */
    public synchronized boolean calculate(List<BeaconSighting> sightings) {
        BeaconSighting nearest = null;
        double nearestDistance = 0;
        double weightSum = 0;
        double latitude = 0;
        double longitude = 0;
        for (BeaconSighting sighting : new ArrayList<>(sightings)) {
            double distance = sighting.getDistance();
            if (distance <= 0) {
                continue;
            }
            double weight = 1.0 / distance;
            weightSum += weight;
            latitude += weight * sighting.getLatitude();
            longitude += weight * sighting.getLongitude();
            if (nearest == null || distance < nearestDistance) {
                nearest = sighting;
                nearestDistance = distance;
            }
        }
        if (nearest == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        fixes.addLast(new Fix(now, latitude / weightSum, longitude / weightSum, nearest.getCardId(),
                (float) nearestDistance));
        for (Iterator<Fix> it = fixes.iterator(); it.hasNext(); ) {
            Fix fix = it.next();
            if (now - fix.time > sampleInterval || !TextUtils.equals(fix.unit, nearest.getCardId())) {
                it.remove();
            }
        }
        while (fixes.size() > Math.max(1, sampleCount)) {
            fixes.removeFirst();
        }

        double meanLatitude = 0;
        double meanLongitude = 0;
        float meanRadius = 0;
        for (Fix fix : fixes) {
            meanLatitude += fix.latitude;
            meanLongitude += fix.longitude;
            meanRadius += fix.radius;
        }
        position = new double[]{meanLatitude / fixes.size(), meanLongitude / fixes.size()};
        unitName = nearest.getCardId();
        radius = meanRadius / fixes.size();
        return true;
    }

    /** latitude and longitude of the last calculation */
    public synchronized double[] getPosition() {
        return position;
    }

    /** the map of the nearest beacon */
    public synchronized String getUnitName() {
        return unitName;
    }

    /** accuracy in metres */
    public synchronized float getRadius() {
        return radius;
    }
}
