/*
 * Holds one geofence notification action read from a parsed config map. It answers what the intent
 * service asks about the action: which transitions fire it, its optional start and end window, its
 * text, URL and delay, and whether the user's interests match. buildKey derives the string used as
 * the preference key for the once flag and the last trigger time.
 */
package de.teldatix.android.eyeguidecf.geofence;

import android.net.Uri;

import com.google.android.gms.location.Geofence;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.util.Date;
import java.util.Map;

public class GeofenceAction {

    public enum TriggerType {
        ActionTriggerEnter,
        ActionTriggerExit,
        ActionTriggerBoth
    }

    private String text;
    private Date end;
    private Date start;
    private String id;
    private Uri url;
    private boolean once;
    private int triggerDelay;
    private final String[] interests;
    TriggerType triggerType;

    /**
     * A missing key leaves once false, triggerDelay 0 and start, end and url null, while text, id
     * and interests are simply null when absent. Values are cast directly, so each key must
     * already hold a Boolean, Integer, Date, String or String array.
     */
    public GeofenceAction(Map<String, Object> jsonArray) {
        text = (String) jsonArray.get("text");

        if (jsonArray.containsKey("once")) {
            once = (boolean) jsonArray.get("once");
        }

        if (jsonArray.containsKey("triggerDelay")) {
            triggerDelay = (int) jsonArray.get("triggerDelay");
        }

        // Enter is the default, and a triggerType other than "enter", "exit" or "both" matches no
        // case in the switch and keeps it.
        triggerType = TriggerType.ActionTriggerEnter;
        if (jsonArray.containsKey("triggerType")) {
            String triggerType = (String) jsonArray.get("triggerType");
            switch (triggerType) {
                case "enter": {
                    this.triggerType = TriggerType.ActionTriggerEnter;
                    break;
                }
                case "exit": {
                    this.triggerType = TriggerType.ActionTriggerExit;
                    break;
                }
                case "both": {
                    this.triggerType = TriggerType.ActionTriggerBoth;
                    break;
                }
            }
        }

        if (jsonArray.containsKey("start")) {
            start = (Date) jsonArray.get("start");
        }
        if (jsonArray.containsKey("end")) {
            end = (Date) jsonArray.get("end");
        }
        if (jsonArray.containsKey("url")) {
            url = Uri.parse((String) jsonArray.get("url"));
        }

        id = (String) jsonArray.get("id");

        this.interests = (String[]) jsonArray.get("interests");
    }

    public Date getEnd() {
        return end;
    }

    public String getId() {
        return id;
    }

    public Date getStart() {
        return start;
    }

    public String getText() {
        return text;
    }

    public int getTriggerDelay() {
        return triggerDelay;
    }

    public Uri getUrl() {
        return url;
    }

    public boolean matchesInterests() {
        return AppConfig.matchesInterests(this.interests);
    }

    public boolean isOnce() {
        return once;
    }

    /**
     * Spaces in the spec become underscores and a missing date becomes "*". So spec "52.5 13.4
     * 100" with no window gives "52.5_13.4_100_*_*", and two actions of one region with equal
     * dates share one key.
     */
    public String buildKey(String spec) {
        return spec.replace(' ', '_') +
                "_" + formatDate(start) + "_" + formatDate(end);
    }

    private String formatDate(Date date) {
        return (date != null) ? CommonUtils.formatUtcIso(date) : "*";
    }

    /**
     * Only enter and exit transitions can match, and any other transition code, such as dwell,
     * returns false.
     */
    public boolean triggersOn(int geofenceTransition) {
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return triggerType == TriggerType.ActionTriggerEnter || triggerType == TriggerType.ActionTriggerBoth;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return triggerType == TriggerType.ActionTriggerExit || triggerType == TriggerType.ActionTriggerBoth;
            default:
                return false;
        }
    }
}
