// Stand-in for the Matomo Android SDK (org.matomo.sdk), an analytics service that no registry serves: it accepts and keeps the hits, and sends nothing.
package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;

public class TrackHelper {

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public static class EventBuilder {
        private final TrackMe trackMe = new TrackMe();

        EventBuilder(String category, String action) {
            trackMe.set("e_c", category).set("e_a", action);
        }

        public EventBuilder name(String name) {
            trackMe.set("e_n", name);
            return this;
        }

        public EventBuilder value(Float value) {
            trackMe.set("e_v", value);
            return this;
        }

        public TrackMe build() {
            return trackMe;
        }
    }
}
