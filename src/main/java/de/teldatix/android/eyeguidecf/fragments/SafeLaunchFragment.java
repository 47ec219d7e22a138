/*
 * Starts activities from a fragment so that a failed launch ends in a toast instead of an
 * exception. Both methods skip the launch for a null intent or when
 * IntentUtils.showKioskModeWarning() returns true. Any exception becomes a not-supported toast,
 * and each exception except ActivityNotFoundException is also logged.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.util.IntentUtils;

public class SafeLaunchFragment extends PermissionFragment {


    public void startActivityForResultSafely(Intent intent, int requestCode) {
        try {
            // showKioskModeWarning is only called for a non-null intent.
            if (intent != null && !IntentUtils.showKioskModeWarning()) {
                startActivityForResult(intent, requestCode);
            }
        } catch (Exception exc) {
            // No activity for the intent is an expected case, so it gets only the toast and no log
            // entry.
            if (!(exc instanceof ActivityNotFoundException)) {
                AppLogger.logSourceException(getClass(), exc);
            }

            Toast.makeText(getActivity(), getString(R.string.not_supported_feature_text), Toast.LENGTH_LONG).show();
        }
    }


    public void startActivitySafely(Intent intent) {
        try {
            if (intent != null && !IntentUtils.showKioskModeWarning()) {
                startActivity(intent);
            }
        } catch (Exception exc) {
            if (!(exc instanceof ActivityNotFoundException)) {
                AppLogger.logSourceException(getClass(), exc);
            }
            Toast.makeText(getActivity(), getString(R.string.not_supported_feature_text), Toast.LENGTH_LONG).show();
        }
    }


}
