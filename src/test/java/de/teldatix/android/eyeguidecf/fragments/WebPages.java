package de.teldatix.android.eyeguidecf.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** What the tests of the web screens do with a page: find it, follow a link on it, let it finish loading. */
public final class WebPages {

    private WebPages() {
    }

    /** The page in the content pane of the main screen. */
    public static Fragment current(EgcfFragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.egcf_content);
    }

    public static WebView webView(Fragment page) {
        return ((WebFragment) page).webView;
    }

    /** Follows a link of the page as the WebView does: asks its client; true when the client kept it from the WebView. */
    public static boolean follow(Fragment page, String url) {
        WebView view = webView(page);
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        AppRunner.settle();
        return handled;
    }

    /** The page has loaded: the WebView tells its client, which calls into the page. */
    public static void finishLoading(Fragment page) {
        WebView view = webView(page);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    /** The URL the page's WebView loaded last (a javascript: URL when the app called into the page). */
    public static String lastLoaded(Fragment page) {
        return shadowOf(webView(page)).getLastLoadedUrl();
    }
}
