/*
 * Applies one shared set of WebView settings: JavaScript on, normal layout, and mixed-content
 * compatibility on API 21+. initialScaling switches wide viewport and overview mode together, and
 * applyDefaults turns it on.
 */
package de.teldatix.android.eyeguidecf.util;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewConfig {
    public static void applyDefaults(WebView view) {
        configure(view, true);
    }
    
    public static void configure(WebView view, boolean initialScaling) {
    	view.getSettings().setUseWideViewPort(initialScaling);
    	view.getSettings().setLoadWithOverviewMode(initialScaling);
    	view.getSettings().setJavaScriptEnabled(true);
    	view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        if(Build.VERSION.SDK_INT >= 21) {
            view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
	}
}
