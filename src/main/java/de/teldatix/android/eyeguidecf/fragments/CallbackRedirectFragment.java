/*
 * Intercepts WebView link loads once a remoteUrl is set, hides the keyboard and hands the link to
 * the listener instead of loading it in place.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.net.Uri;
import android.webkit.WebView;

import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

public class CallbackRedirectFragment extends CallbackWebFragment {

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, Uri callUri) {
        final String path = callUri.toString();
        if (remoteUrl != null && path.startsWith("")) {
            hideKeyboard();
            // When the fragment's URI carried a return address, the link goes back wrapped as that
            // address's callback parameter; otherwise it is opened as a plain URL URI.
            if (returnUrl != null) {
                listener.openUri(handleUri(callUri));
                return true;
            }
            listener.openUri(AppUriBuilder.urlUri(path));
            return true;
        }
        return false;
    }
}
