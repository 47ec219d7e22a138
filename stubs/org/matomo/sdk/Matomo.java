// Stand-in for the Matomo Android SDK (org.matomo.sdk), an analytics service that no registry serves: it accepts and keeps the hits, and sends nothing.
package org.matomo.sdk;

import android.content.Context;

public class Matomo {
    private static Matomo instance;

    private Matomo() {
    }

    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) {
            instance = new Matomo();
        }
        return instance;
    }
}
