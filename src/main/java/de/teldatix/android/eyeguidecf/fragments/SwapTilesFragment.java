/*
 * Web fragment for a tile page, with the splash screen disabled. Each page that becomes visible is
 * told to run swaptiles and, half a second later, scroll. Every link the page tries to load is
 * reported to analytics as a quick-link click and is never intercepted, so the WebView still loads
 * it.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.UriRouter;

public class SwapTilesFragment extends WebFragment {


    @Override
    public boolean isSplashEnabled() {
        return false;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, Uri callUri) {

        // An app-scheme link is tracked by its router identifier. Any other link, or one whose
        // identifier is empty, is tracked by its full URI string.
        String id = null;
        if (AppUriBuilder.isEgcfOrAppScheme(callUri.getScheme())) {
            id = UriRouter.getIdentifier(callUri);
        }
        if (TextUtils.isEmpty(id)) {
            id = callUri.toString();
        }
        AnalyticsTracker.getInstance().trackQuickLinkClick(id);
        return false;
    }

    @Override
    protected void onLoadResource(WebView view) {
        view.setInitialScale(1);
    }

    @Override
    protected void onPageCommitVisible(final WebView webView) {
        webView.loadUrl("javascript: swaptiles();");
        // The Handler binds to the current thread's looper, so the delayed scroll call runs on
        // that same thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl("javascript: scroll();");
                }
            }
        }, 500);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
