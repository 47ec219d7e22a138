/*
 * Sends every URL the WebView would navigate to into the subclass's handleUrl, and returns true so
 * the WebView never loads it itself.
 */
package de.teldatix.android.eyeguidecf.views.handlers;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class UrlLoadingWebViewClient extends WebViewClient{

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        handleUrl(view, url);
        return true;
    }

    public abstract void handleUrl(WebView view, String url);
}
