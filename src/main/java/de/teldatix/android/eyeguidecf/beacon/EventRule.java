package de.teldatix.android.eyeguidecf.beacon;

import android.net.Uri;

import java.util.Date;
import java.util.Map;

/**
 * One notification rule of a beacon mapping in beacon.plist, with the keys of the geofencing
 * actions: text, url, triggerDelay (s), once, enabled (default true), start, end (dates) and id
 * (the action code used for tracking).
 */
public final class EventRule {
    private final int index;
    private final String message;
    private final Uri link;
    private final int delay;
    private final boolean showOnce;
    private final boolean enabled;
    private final Date startDate;
    private final Date endDate;
    private final String actionCode;

    EventRule(int index, Map<String, Object> dict) {
        this.index = index;
        message = (String) dict.get("text");
        Object url = dict.get("url");
        link = url != null ? Uri.parse((String) url) : null;
        Object triggerDelay = dict.get("triggerDelay");
        delay = triggerDelay != null ? ((Number) triggerDelay).intValue() : 0;
        showOnce = Boolean.TRUE.equals(dict.get("once"));
        enabled = !Boolean.FALSE.equals(dict.get("enabled"));
        startDate = (Date) dict.get("start");
        endDate = (Date) dict.get("end");
        actionCode = (String) dict.get("id");
    }

    /**
     * Key of this rule on the given mapping: the mapping's path plus the rule's position, e.g.
     * "beacon_<uuid>/12/12_3_0". It names the rule's cooldown time and show-once flag.
     */
    public String getActionId(BeaconMapping mapping) {
        return "beacon_" + mapping.getPath() + "_" + index;
    }

    public String getActionCode() {
        return actionCode;
    }

    public String getMessage() {
        return message;
    }

    public Uri getLink() {
        return link;
    }

    /** seconds before the notification is shown */
    public int getDelay() {
        return delay;
    }

    public boolean isShowOnce() {
        return showOnce;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
