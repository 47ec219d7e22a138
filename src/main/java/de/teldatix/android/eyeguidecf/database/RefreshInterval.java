/*
 * Refresh policies, each a maximum age in milliseconds. isExpired compares the time elapsed since
 * a last refresh against that age, and display labels are set for all constants at once.
 */
package de.teldatix.android.eyeguidecf.database;

import java.util.Date;

public enum RefreshInterval
{
    NEVER(Long.MAX_VALUE), ON_START(0L), DAILY(24l*60*60*1000L);
    private final long durationMillis;

    private static String[] labels = null;

    private RefreshInterval(long durationMillis)
    {
        this.durationMillis = durationMillis;
    }

    public long getDurationMillis()
    {
        return durationMillis;
    }

    public String getLabel()
    {
        // Labels are indexed by ordinal, so the array order must be NEVER, ON_START, DAILY. The
        // result is "" until setLabels runs.
        if (labels != null)
            return labels[ordinal()];
        return "";
    }

    public static void setLabels(String[] values)
    {
        labels = values;
    }

    public boolean isExpired(long lastRefresh)
    {
        // Example: DAILY, refreshed 25 hours ago: 90,000,000 > 86,400,000, so expired. ON_START
        // expires after any positive elapsed time, while NEVER cannot expire for a non-negative
        // lastRefresh.
        return new Date().getTime() - lastRefresh > getDurationMillis();
    }
}
