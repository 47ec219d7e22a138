/*
 * Base fragment that routes a runtime permission result by request code to onPermissionGranted or
 * showPermissionDenied. Only the first grant result is checked, and an empty result array counts
 * as denied. By default a grant does nothing and a denial shows a generic toast.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.heidelberg.paintexpo.R;

public class PermissionFragment extends Fragment {

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode);
        } else {
            showPermissionDenied(requestCode);
        }
    }

    public void showPermissionDenied(final int requestCode) {
        Toast.makeText(getContext(), R.string.no_permission_default, Toast.LENGTH_SHORT).show();
    }

    public void onPermissionGranted(final int requestCode) {
    }
}
