/*
 * Robolectric tests of the person detail screen opened by matchmaking?id=<attendee id>: sending a
 * contact request, accepting one, and a confirmation that arrives by broadcast. Each test signs
 * the user in against its own MatchmakingServer and adds the other attendee there, so the screen
 * has to fetch that person from the server. showBensRequest builds the start state shared by the
 * two tests about an incoming request, and shown() gathers the visible texts of the content area
 * for contains checks.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.Screens;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.MatchmakingServer;

@RunWith(RobolectricTestRunner.class)
public class MatchmakingPersonDetailFragmentTest {
    private MatchmakingServer server;

    @Before
    public void setUp() throws Exception {
        server = Matchmaking.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String shown(EgcfFragmentActivity main) {
        // Texts are read only from the content container, so the failure messages hold just the
        // shown screen.
        return AppRunner.visibleTexts(main.findViewById(R.id.egcf_content));
    }

    @Test
    public void contactRequestIsSent() throws Exception {
        EgcfFragmentActivity main = AppRunner.start(null);
        // The user searches T11 and Anna offers it, so the two match.
        Matchmaking.signIn(server, "Eva", "Fischer", "{\"T1\":{\"offer\":[],\"search\":[\"T11\"]}}");
        String anna = server.addAttendee("Anna", "Berger", "Coatings Lab GmbH", "Head of R&D", "anna@example.org",
                "{\"T1\":{\"offer\":[\"T11\"],\"search\":[]}}");
        main.openUri(Uri.parse("paintexpo://matchmaking?id=" + anna));
        AppRunner.settle();
        assertTrue(shown(main), shown(main).contains("Coatings Lab GmbH"));

        ((EditText) main.findViewById(R.id.contact_request_text_input)).setText("Shall we meet at your stand?");
        // The send button first asks for confirmation; the positive button of the latest dialog
        // then sends the request.
        main.findViewById(R.id.contact_request_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        Button button = main.findViewById(R.id.contact_request_button);
        // Once the request is sent, the button shows the "sent" text and stays disabled.
        assertEquals(main.getString(R.string.mm_contact_request_send), button.getText().toString());
        assertFalse(button.isEnabled());

        // the server keeps the request: pending when Anna is shown again
        main.openUri(Uri.parse("paintexpo://matchmaking?id=" + anna));
        AppRunner.settle();
        assertTrue(shown(main), shown(main).contains(main.getString(R.string.mm_contact_request_pending)));
    }

    @Test
    public void contactRequestIsAccepted() throws Exception {
        EgcfFragmentActivity main = AppRunner.start(null);
        String ben = showBensRequest(main);
        // While the request is open, the accept button shows and the mail row stays hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.person_accept_request).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.person_details_mail).getVisibility());

        // "accept" opens the page of the request's link
        main.findViewById(R.id.person_accept_request).performClick();
        AppRunner.settle();
        // The web view loads nothing under Robolectric, so the test fetches the last loaded URL
        // itself and checks the returned HTML. try-with-resources closes the stream.
        String page = shadowOf((WebView) main.findViewById(R.id.web_fragment_webview)).getLastLoadedUrl();
        try (InputStream in = new URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("connected with Ben Carter"));
        }

        main.openUri(Uri.parse("paintexpo://matchmaking?id=" + ben));
        AppRunner.settle();
        // Shown again after acceptance: no accept button, a chat button, no request form, and now
        // Ben's mail address.
        assertEquals(View.GONE, main.findViewById(R.id.person_accept_request).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.person_details_chat).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.contact_request_container).getVisibility());
        assertTrue(shown(main), shown(main).contains("ben@example.org"));

        // "save contact" hands Ben to the contacts app; "open chat" opens the chat with him
        main.findViewById(R.id.person_details_add_contact).performClick();
        // The next started activity is the insert intent for the contacts app, with Ben's full
        // name as NAME.
        assertEquals("Ben Carter", shadowOf(main).getNextStartedActivity().getStringExtra(ContactsContract.Intents.Insert.NAME));
        main.findViewById(R.id.person_details_chat).performClick();
        AppRunner.settle();
        Uri chat = Uri.parse(Screens.page(main));
        // Screens.page gives the current page URI; it must be the chat page, with Ben's id as its
        // receiver parameter.
        assertTrue(chat.toString(), chat.toString().contains("chat.html") && ben.equals(chat.getQueryParameter("receiver")));
    }

    /** Signs Eva in and shows Ben, who has asked her for contact. */
    private String showBensRequest(EgcfFragmentActivity main) throws Exception {
        VCardContact me = Matchmaking.signIn(server, "Eva", "Fischer", "{}");
        String ben = server.addAttendee("Ben", "Carter", "SprayTech Ltd", "Sales Manager", "ben@example.org", "{}");
        // Ben's request to the user's id creates the incoming request that the accept button
        // answers.
        server.requestContact(ben, me.getId(), "Hello Eva");
        main.openUri(Uri.parse("paintexpo://matchmaking?id=" + ben));
        AppRunner.settle();
        return ben;
    }

    @Test
    public void confirmationHidesTheAcceptButton() throws Exception {
        EgcfFragmentActivity main = AppRunner.start(null);
        String ben = showBensRequest(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.person_accept_request).getVisibility());

        // the push service tells of the confirmation while Ben is shown
        main.sendBroadcast(new Intent("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM").putExtra("peer_id", ben));
        AppRunner.settle();
        assertEquals(View.GONE, main.findViewById(R.id.person_accept_request).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.person_details_chat).getVisibility());
    }
}
