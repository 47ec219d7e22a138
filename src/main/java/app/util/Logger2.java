package app.util;

import android.util.Log;

/**
 * A small debug logger for the map view, written to {@link Log} under one tag.
 */
public class Logger2 {

    private final String tag;

    public Logger2(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void log(String message) {
        Log.d(tag, message);
    }
}
