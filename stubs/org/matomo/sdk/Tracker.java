// Stand-in for the Matomo Android SDK (org.matomo.sdk), an analytics service that no registry serves: it accepts and keeps the hits, and sends nothing.
package org.matomo.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Keeps the hits it is given, with the visitor and user it was set to. */
public class Tracker {
    private final String apiUrl;
    private final int siteId;
    private final List<TrackMe> hits = Collections.synchronizedList(new ArrayList<TrackMe>());
    private String visitorId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private String userId;
    private int sessionTimeout;

    Tracker(String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public Tracker setSessionTimeout(int milliseconds) {
        sessionTimeout = milliseconds;
        return this;
    }

    public Tracker setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public Tracker setVisitorId(String visitorId) {
        this.visitorId = visitorId;
        return this;
    }

    public Tracker track(TrackMe trackMe) {
        hits.add(trackMe.set("idsite", siteId).set("_id", visitorId).set("uid", userId));
        return this;
    }

    /** The hits tracked so far. */
    public List<TrackMe> getHits() {
        return new ArrayList<>(hits);
    }
}
