/*
 * Map.Entry with a fixed String key and a String value that can be replaced.
 */
package de.teldatix.android.eyeguidecf.util;

import java.util.Map;

/**
 * Single String entry.
 */
public final class StringEntry implements Map.Entry {
    final String key;
    String value;

    public StringEntry(String name, String val) {
        key = name;
        value = val;
    }

    public String assignValue(String v) {
        this.value = v;
        return v;
    }

    @Override
    public Object setValue(Object obj) {
        // A non-String argument throws ClassCastException. This method returns the previous value,
        // while assignValue returns the new one.
        String v = (String) obj;
        String old = value;
        assignValue(v);
        return old;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

}
