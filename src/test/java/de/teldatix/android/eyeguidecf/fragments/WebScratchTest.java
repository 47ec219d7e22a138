package de.teldatix.android.eyeguidecf.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class WebScratchTest {
    @Test
    public void run() throws Exception {
        if (System.getProperty("log") != null) ShadowLog.stream = System.out;
        EgcfFragmentActivity main = AppRunner.start(System.getProperty("uri"));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            System.out.println("fragment: " + f.getClass().getName() + " " + (f.getArguments() != null ? f.getArguments().getString("uri") : ""));
            if (f.getView() != null) {
                WebView w = find(f.getView());
                if (w != null) System.out.println("web: " + shadowOf(w).getLastLoadedUrl() + " js: " + shadowOf(w).getLastEvaluatedJavascript());
            }
        }
        System.out.println(AppRunner.visibleTexts(main.getWindow().getDecorView()));
    }

    static WebView find(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
