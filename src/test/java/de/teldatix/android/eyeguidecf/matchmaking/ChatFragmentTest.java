/*
 * Opens the chat with another attendee against a matchmaking server on a local port, and checks
 * the scripts the chat page receives as recorded by the RecordingWebView shadow. setUp signs Eva
 * in, has Ben request contact and send a message, opens the chat, finishes the page load and
 * settles. Each test then sends text through the page's send link. The retry test makes the server
 * fail once and advances the main looper clock so the queue can send again.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.MatchmakingServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ChatFragmentTest {
    private MatchmakingServer server;
    private EgcfFragmentActivity main;
    private WebView page;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        // The server starts before the app because starting it also clears the app's static user,
        // managers and recorded calls left over from an earlier test.
        server = Matchmaking.start();
        main = AppRunner.start(null);
        // Signing in needs the running app's context, so it comes after AppRunner.start.
        VCardContact me = Matchmaking.signIn(server, "Eva", "Fischer", "{}");
        String ben = server.addAttendee("Ben", "Carter", "SprayTech Ltd", "Sales Manager", "ben@example.org", "{}");
        // The contact request and the message exist on the server before the chat opens, so the
        // page gets them when it loads.
        server.requestContact(ben, me.getId(), "Hello Eva");
        server.sendMessage(ben, me.getId(), "Are you\nat the fair?");
        main.openUri(AppUriBuilder.chatUri(ben, "Ben Carter", null));
        AppRunner.settle();
        page = main.findViewById(R.id.web_fragment_webview);
        client = shadowOf(page).getWebViewClient();
        // Finishing the load makes the app call loadMessage for the messages already on the
        // server.
        client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        AppRunner.settle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(String text) {
        // Uri.encode percent-encodes the text: Yes, then a newline, then at hall 2 becomes
        // Yes%2C%0Aat%20hall%202, so the newline and comma survive inside the link.
        client.shouldOverrideUrlLoading(page, "egcf-link://chat/send?text=" + Uri.encode(text));
        AppRunner.settle();
    }

    @Test
    public void messagesAreShownAndSent() {
        String loaded = RecordingWebView.calls("loadMessage");
        // The incoming messages are expected with 'BC', the first letters of Ben and Carter, and
        // an empty field; a newline in a message text turns into <br />.
        assertTrue(loaded, loaded.contains("'BC', '', 'Hello Eva'"));
        assertTrue(loaded, loaded.contains("'Are you<br />at the fair?'"));

        send("Yes,\nat hall 2");
        loaded = RecordingWebView.calls("loadMessage");
        assertTrue(loaded, loaded.contains("'Yes,<br />at hall 2'"));
        // The message sent here first shows as outgoing with the sending status string.
        assertTrue(loaded, loaded.contains("'" + main.getString(R.string.mm_chat_status_sending) + "', 'outgoing'"));
        // The count is the number of newline-separated recorded changeMessageId calls after the
        // server accepted the message.
        assertEquals(1, RecordingWebView.calls("changeMessageId").split("\n").length);
    }

    @Test
    public void messageIsSentAgainAfterAServerError() {
        // Only the next request to messages/send fails with 500, so the retry below reaches a
        // working server.
        server.failNext("messages/send", 500);
        send("See you there");
        // No changeMessageId call is recorded while the message is still unsent.
        assertEquals("", RecordingWebView.calls("changeMessageId"));

        // the queue tries again after 30 seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppRunner.settle();
        assertEquals(1, RecordingWebView.calls("changeMessageId").split("\n").length);
    }
}
