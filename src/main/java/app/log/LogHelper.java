/*
 * Forwards Android-style priority logging to a java.util.logging Logger, translating
 * android.util.Log priority constants into Level values through toLevel. severe and warning call
 * log with the fixed ERROR and WARN priorities. log passes the tag as logp's source class and a
 * null method name.
 */
package app.log;

import android.util.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogHelper {

    private static final Logger logger = Logger.getLogger(LogHelper.class.getName());

    private LogHelper() {
    }

    @SuppressWarnings("unused")
    public static int severe(String tag, String message) {
        return log(Log.ERROR, tag, message);
    }

    @SuppressWarnings("unused")
    public static int warning(String tag, String message) {
        return log(Log.WARN, tag, message);
    }

    public static int log(int priority, String tag, String message) {
        LogHelper.logger.logp(LogHelper.toLevel(priority), tag, null, message);
        // The result is 1 no matter what the logger does with the record.
        return 1;
    }

    /**
     * VERBOSE maps to ALL and ASSERT to SEVERE. Any priority outside the Log constants falls back to
     * WARNING.
     */
    private static Level toLevel(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return Level.ALL;
            case Log.DEBUG:
                return Level.FINEST;
            case Log.INFO:
                return Level.INFO;
            case Log.WARN:
                return Level.WARNING;
            case Log.ERROR:
                return Level.SEVERE;
            case Log.ASSERT:
                return Level.SEVERE;
            default:
                return Level.WARNING;
        }
    }
}
