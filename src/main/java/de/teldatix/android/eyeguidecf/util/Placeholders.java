/*
 * Static methods that do nothing, plus one that always returns null.
 */
package de.teldatix.android.eyeguidecf.util;

public class Placeholders {

    public static void noOp() {
        // Placeholder
    }

    public static void noOpVoid() {
        // Placeholder
    }

    public static String getNull() {
        return null;
    }
}
