/*
 * When a remote URL is set, intercepted navigation hides the web view, turns off tracking and
 * hides the keyboard. It then hands the URI, as returned by handleUri, to the listener and
 * consumes the load.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

public class UrlInterceptFragment extends CallbackWebFragment {

    @Override
    protected boolean shouldOverrideUrlLoading(final WebView view, Uri uri) {

        String url = uri.toString();
        if (this.remoteUrl != null && url.startsWith("")) {

            this.noTracking = true;
            view.setVisibility(View.GONE);
            hideKeyboard();
            this.listener.openUri(handleUri(uri));
            return true;

        }
        return false;
    }
}
