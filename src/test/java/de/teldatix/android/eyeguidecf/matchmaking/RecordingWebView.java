package de.teldatix.android.eyeguidecf.matchmaking;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL a web view is told to load, so tests see each javascript: call the app makes. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> URLS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        URLS.add(url);
        super.loadUrl(url);
    }

    /** The recorded javascript: calls of the named page function. */
    static String calls(String function) {
        StringBuilder sb = new StringBuilder();
        for (String url : URLS) {
            if (url.replace(" ", "").startsWith("javascript:" + function + "(")) {
                sb.append(url).append('\n');
            }
        }
        return sb.toString();
    }
}
