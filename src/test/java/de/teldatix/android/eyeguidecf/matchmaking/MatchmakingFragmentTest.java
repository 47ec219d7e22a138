package de.teldatix.android.eyeguidecf.matchmaking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.MatchmakingServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MatchmakingFragmentTest {
    private MatchmakingServer server;

    @Before
    public void setUp() throws Exception {
        server = Matchmaking.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startPageShowsTheSignedInUser() throws Exception {
        EgcfFragmentActivity main = AppRunner.start(null);
        Matchmaking.signIn(server, "Eva", "Fischer", "{\"T1\":{\"offer\":[\"T11\"],\"search\":[]}}");
        main.openUri(android.net.Uri.parse("paintexpo://webview/matchmaking.html"));
        AppRunner.settle();
        WebView page = main.findViewById(R.id.web_fragment_webview);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        AppRunner.settle();
        System.out.println(RecordingWebView.URLS + " " + shadowOf(page).getClass() + " " + shadowOf(page).getLastLoadedUrl() + " " + shadowOf(page).getWebViewClient() + " " + page.getClass());
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) System.out.println(f);
        assertTrue(RecordingWebView.calls("setMMState").contains("setMMState(2)"));
    }
}
