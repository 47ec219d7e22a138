package de.teldatix.android.eyeguidecf.matchmaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.Screens;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.ManagedDialogShadow;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;
import de.teldatix.android.eyeguidecf.fragments.WebPages;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.MatchmakingServer;

/**
 * RecordingWebView replaces the web view shadow so that every loadUrl is kept. The two
 * PlainRenderScript shadows let the match list, opened at the end of the first test, run without
 * the device's RenderScript.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, ManagedDialogShadow.class, PlainRenderScript.PlainAllocation.class, PlainRenderScript.PlainBlur.class})
public class MatchmakingFragmentTest {
    // The tests pass this server to the Matchmaking helpers, and add attendees and messages to it
    // directly.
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
    public void startPageShowsTheStateOfTheUser() throws Exception {
        EgcfFragmentActivity main = AppRunner.start(null);
        // register, unlike signIn, leaves the account unconfirmed; this is why the page first gets
        // state 1. The JSON offers sub-theme T11 under theme T1.
        VCardContact user = Matchmaking.register("Eva", "Fischer", "{\"T1\":{\"offer\":[\"T11\"],\"search\":[]}}");
        main.openUri(Uri.parse("paintexpo://webview/matchmaking.html"));
        AppRunner.settle();
        WebView page = main.findViewById(R.id.web_fragment_webview);
        // Robolectric loads no page, so onPageFinished never arrives by itself; the test fires it
        // with the URL the view last loaded.
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        AppRunner.settle();
        // calls() joins every recorded line for the function with newlines, so startsWith checks
        // the first push. The same string doubles as the failure message.
        assertTrue(RecordingWebView.calls("setMMState"), RecordingWebView.calls("setMMState").startsWith("javascript:setMMState(1)"));

        // confirmed by the link of the mail, then "I have confirmed it" on the page
        Matchmaking.confirm(server, user);
        // Cleared so that the checks below see only what the retry pushes, not the earlier state
        // 1.
        RecordingWebView.URLS.clear();
        client.shouldOverrideUrlLoading(page, "egcf-link://matchmaking/retry");
        AppRunner.settle();
        assertTrue(RecordingWebView.calls("setMMState").contains("setMMState(2)"));
        assertTrue(RecordingWebView.calls("setMMGreeting").contains("'Eva Fischer'"));
        // The selection arrives as HTML inside a single-quoted JavaScript string, so its inner
        // quotes come as \' (written \\' in Java). The link repeats the theme and side from the
        // profile, and T11 is shown as Liquid coatings.
        assertTrue(RecordingWebView.calls("setMMFilterSelection").contains("setMMFilterSelection('T1', 'offer', '<ul><li><a href=\\'egcf-link://matchmaking/filter?id=T1&type=offer\\'>Liquid coatings</a></li></ul>')"));
        assertTrue(RecordingWebView.calls("setChatCount").contains("setChatCount(0)"));

        // "Choose" under what Eva looks for in application technology: the theme dialog, Spray guns, OK
        server.addAttendee("Ben", "Carter", "SprayTech Ltd", "Sales Manager", "ben@example.org", "{\"T2\":{\"offer\":[\"T21\"]}}");
        RecordingWebView.URLS.clear();
        // A filter link for T2 on the search side opens the native theme dialog instead of
        // changing the page.
        client.shouldOverrideUrlLoading(page, "egcf-link://matchmaking/filter?id=T2&type=search");
        AppRunner.settle();
        // The decor view is where Screens.tap finds the OK button by its text.
        View dialog = main.getDialog().getWindow().getDecorView();
        Screens.tapRow((ListView) main.getDialog().findViewById(R.id.dialog_theme_filter_sub_themes_list), "Spray guns");
        Screens.tap(dialog, "OK");
        assertTrue(RecordingWebView.calls("setMMFilterSelection"), RecordingWebView.calls("setMMFilterSelection").contains("setMMFilterSelection('T2', 'search', '<ul><li><a href=\\'egcf-link://matchmaking/filter?id=T2&type=search\\'>Spray guns</a></li></ul>')"));
        // sent with the profile: Ben, who offers spray guns, is a match now
        main.openUri(Uri.parse("paintexpo://matchmaking/list"));
        AppRunner.settle();
        // entries() prints section titles with a colon and people by name, one per line. Ben is
        // recommended because he offers T21 and the user now searches it.
        assertEquals("Recommendations:\nBen Carter\n", MatchmakingListFragmentTest.entries(main));
    }

    @Test
    public void theStartPageLeadsToMatchmakingWithTheUnreadMessagesOfThePartners() throws Exception {
        EgcfFragmentActivity main = AppRunner.start(null);
        // An empty interest object: this test is about messages, not matches.
        VCardContact user = Matchmaking.signIn(server, "Eva", "Fischer", "{}");
        // addAttendee returns Ben's id, which serves as the sender of a message to the user's id.
        server.sendMessage(server.addAttendee("Ben", "Carter", "SprayTech Ltd", "Sales Manager", "ben@example.org", "{}"), user.getId(), "Hello Eva");
        // the app comes back to the front: it asks the stand-in for the chat partners
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppRunner.settle();
        main.navigateBack();
        String link = "paintexpo://webview/matchmaking.html?title=Matchmaking";
        // Reads index.html from storage to prove the start page carries the matchmaking link
        // before the test follows it.
        assertTrue(new String(Files.readAllBytes(StorageManager.INSTANCE.getWebFile("index.html").toPath())).contains(link));
        WebPages.follow(WebPages.current(main), link);
        WebPages.finishLoading(WebPages.current(main));
        AppRunner.settle();
        // The 1 is Ben's single unread message, learnt when the activity resumed and pushed to the
        // page as setChatCount.
        assertTrue(RecordingWebView.calls("setChatCount"), RecordingWebView.calls("setChatCount").contains("setChatCount(1)"));
    }
}
