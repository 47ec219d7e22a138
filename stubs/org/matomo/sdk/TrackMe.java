// Stand-in for the Matomo Android SDK (org.matomo.sdk), an analytics service that no registry serves: it accepts and keeps the hits, and sends nothing.
package org.matomo.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/** One hit: its parameters by name. */
public class TrackMe {
    private final Map<String, String> values = new LinkedHashMap<>();

    public TrackMe set(String key, Object value) {
        if (value != null) {
            values.put(key, String.valueOf(value));
        }
        return this;
    }

    public String get(String key) {
        return values.get(key);
    }
}
