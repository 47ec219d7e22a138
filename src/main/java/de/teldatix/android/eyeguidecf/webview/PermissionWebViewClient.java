/*
 * Reports the app's permission and feature states to the loaded page by running
 * setPermission(name, 0 or 1) for location, ibeacon, bluetooth and push. It sends them when a page
 * becomes visible and again on each later resume, so the page sees changes made while the app was
 * away.
 */
package de.teldatix.android.eyeguidecf.webview;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.fragments.WebFragment;

import java.util.Locale;

public class PermissionWebViewClient extends WebFragment {

    private boolean permissionsPending = false;

    /**
     * Nothing is sent while the main config is null. Location reflects coarse location permission
     * and ibeacon a stored preference, and bluetooth is skipped on devices without an adapter.
     */
    private void sendPermissions(WebView view) {
        if (EyeGuideCFApp.getInstance().getMainConfig() != null) {
            view.loadUrl(String.format(Locale.ROOT, "javascript:setPermission('location', %d);",
                    (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ? 1 : 0));
            view.loadUrl(String.format(Locale.ROOT, "javascript:setPermission('ibeacon', %d);",
                    (EyeGuideCFApp.getInstance().getBoolPrefOr("bleServiceEnabled", false)) ? 1 : 0));

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                view.loadUrl(String.format(Locale.ROOT, "javascript:setPermission('bluetooth', %d);",
                        (adapter.isEnabled()) ? 1 : 0));
            }

            view.loadUrl(String.format(Locale.ROOT, "javascript:setPermission('push', %d);",
                    (AppConfig.isPushNotificationsEnabled()) ? 1 : 0));
        }
    }

    @Override
    protected void onPageCommitVisible(WebView view) {
        super.onPageCommitVisible(view);
        // The flag is never cleared, so after the first page every resume resends the values.
        permissionsPending = true;
        sendPermissions(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (permissionsPending) sendPermissions(webView);
    }

}
