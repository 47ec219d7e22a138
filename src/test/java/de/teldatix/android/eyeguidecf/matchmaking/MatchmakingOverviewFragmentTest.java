/*
 * One Robolectric test of the chats list opened by matchmaking/chats. An attendee sends the
 * signed-in user a contact request and a message; the list then shows him with an unread badge,
 * and opening and leaving his chat hides it. Each test gets its own MatchmakingServer from setUp,
 * which tearDown stops.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.MatchmakingServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlainRenderScript.PlainAllocation.class, PlainRenderScript.PlainBlur.class})
public class MatchmakingOverviewFragmentTest {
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
    public void chatPartnersShowTheirUnreadMessages() throws Exception {
        EgcfFragmentActivity main = AppRunner.start(null);
        VCardContact me = Matchmaking.signIn(server, "Eva", "Fischer", "{}");
        String ben = server.addAttendee("Ben", "Carter", "SprayTech Ltd", "Sales Manager", "ben@example.org", "{}");
        // One request plus one message gives two unread items, which the badge shows as "2".
        server.requestContact(ben, me.getId(), "Hello Eva");
        server.sendMessage(ben, me.getId(), "Are you at the fair?");
        main.openUri(Uri.parse("paintexpo://matchmaking/chats"));
        AppRunner.settle();
        assertEquals("Networkers:\nBen Carter\n", MatchmakingListFragmentTest.entries(main));
        ListView list = main.findViewById(R.id.fragment_entity_list_listview);
        // Child 1 is Ben's row, because child 0 is the Networkers header.
        TextView badge = list.getChildAt(1).findViewById(R.id.list_item_unread_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // read in the chat, then back in the list
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppRunner.settle();
        main.navigateBack();
        AppRunner.settle();
        list = main.findViewById(R.id.fragment_entity_list_listview);
        // After the chat is read, the badge is hidden altogether (GONE), not shown with a zero.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.list_item_unread_badge).getVisibility());
    }
}
