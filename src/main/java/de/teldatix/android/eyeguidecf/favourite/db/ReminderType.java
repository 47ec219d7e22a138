/*
 * The four reminder timings, each with an int value equal to its ordinal.
 */
package de.teldatix.android.eyeguidecf.favourite.db;

public enum ReminderType {

    AT_START(0),
    MINUTES_BEFORE(1),
    HOURS_BEFORE(2),
    DAYS_BEFORE(3);

    private final int value;

    ReminderType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ReminderType fromValue(int value) {
        for (ReminderType type : values()) {
            // Matches on ordinal, not getValue; the two agree for every constant, so fromValue(2)
            // gives HOURS_BEFORE and 4 throws.
            if (type.ordinal() == value)
                return type;
        }
        throw new RuntimeException("Undefined reminder type " + Integer.toString(value));
    }
}
