package de.teldatix.android.eyeguidecf.util;

import org.json.JSONException;
import org.json.JSONObject;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * Registration of this device for push messages. The push service itself is outside the app:
 * here the registration request is only recorded (pref "pushRegistration", as JSON with app,
 * language, time and, for a test device, its id), for the push client to send with its token.
 */
public final class PushRegistration {
    static final String PREF_REGISTRATION = "pushRegistration";

    private PushRegistration() {
    }

    public static void register() {
        record(null);
    }

    /**
     * Registers as the test device whose id the "testDevice" settings URI stored in pref
     * fcmTestDevice; nothing happens without one.
     */
    public static void registerTestDevice() {
        String testDevice = EyeGuideCFApp.getInstance().getPrefStringOr("fcmTestDevice", null);
        if (testDevice != null && !testDevice.isEmpty()) {
            record(testDevice);
        }
    }

    private static void record(String testDevice) {
        EyeGuideCFApp app = EyeGuideCFApp.getInstance();
        try {
            JSONObject request = new JSONObject();
            request.put("app", app.appKeyPrefix);
            request.put("language", AppConfig.getLanguage());
            request.put("time", System.currentTimeMillis());
            if (testDevice != null) {
                request.put("testDevice", testDevice);
            }
            app.putStringPref(PREF_REGISTRATION, request.toString());
            AppLogger.info("push registration requested" + (testDevice != null ? " for test device " + testDevice : ""));
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
    }
}
