/*
 * Robolectric tests of the matchmaking list opened by the matchmaking/list URI. They cover which
 * sections and people it shows, how the text filter and the theme checkboxes narrow it, the
 * blurred teaser for an unconfirmed user, and the tutorial overlay. setUp starts a new
 * MatchmakingServer and fills it with sample attendees, whose interests decide who is a
 * recommendation and who a networker. entries() turns the list adapter into text, so a whole list
 * is compared in one assertEquals; other test classes reuse it.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.contacts.model.MatchmakingApi;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;
import de.teldatix.android.eyeguidecf.data.cache.base.TitledItem;
import de.teldatix.android.eyeguidecf.views.TutorialOverlayView;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.MatchmakingServer;

/**
 * The list sits in a blurred layout, which needs the plain RenderScript shadows under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlainRenderScript.PlainAllocation.class, PlainRenderScript.PlainBlur.class})
public class MatchmakingListFragmentTest {
    private MatchmakingServer server;

    @Before
    public void setUp() throws Exception {
        server = Matchmaking.start();
        // The people expected below, Ben Carter, Clara Dubois and Anna Berger, come from these
        // sample attendees.
        server.addSampleAttendees();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The sections and people of the list, in order. */
    static String entries(EgcfFragmentActivity main) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.fragment_entity_list_listview)).getAdapter();
        StringBuilder sb = new StringBuilder();
        // The null check covers a list that has no adapter yet; the result is then an empty
        // string.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Section headers are TitledItems and print as title plus colon. Every other item is
            // cast to Contact, so an item of any other type throws ClassCastException. Example:
            // "Recommendations:\nBen Carter\n".
            sb.append(item instanceof TitledItem ? ((TitledItem) item).getTitle() + ":" : ((Contact) item).getDisplayName()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void matchesAreFoundBySearchAndOpened() throws Exception {
        EgcfFragmentActivity main = AppRunner.start(null);
        Matchmaking.signIn(server, "Eva", "Fischer", "{\"T1\":{\"offer\":[\"T11\"],\"search\":[]}}");
        main.openUri(Uri.parse("paintexpo://matchmaking/list"));
        AppRunner.settle();
        // GONE because a signed-in user sees the list itself, not the blurred teaser.
        assertEquals(View.GONE, main.findViewById(R.id.blurred_layout).getVisibility());
        ((EditText) main.findViewById(R.id.fragment_entity_list_text_filter)).setText("carter");
        AppRunner.settle();
        // The lowercase text still finds Ben Carter, and the Networkers section drops out because
        // none of its people matches.
        assertEquals("Recommendations:\nBen Carter\n", entries(main));

        ListView list = main.findViewById(R.id.fragment_entity_list_listview);
        // Position 1 is Ben, because row 0 is the Recommendations header.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppRunner.settle();
        assertTrue(AppRunner.visibleTexts(main.findViewById(R.id.egcf_content)).contains("SprayTech Ltd"));
    }

    @Test
    public void teaserWhileNotConfirmed() throws Exception {
        EgcfFragmentActivity main = AppRunner.start(null);
        // Registered but not confirmed, which is the case that shows the teaser.
        Matchmaking.register("Eva", "Fischer", "{}");
        main.openUri(Uri.parse("paintexpo://matchmaking/list"));
        // no settling: the blur draws the list anew on every frame, which is slow here
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.blurred_layout).getVisibility());
        assertTrue(shadowOf((WebView) main.findViewById(R.id.blurred_layout_webview)).getLastLoadedUrl().endsWith("/matchmaking_teaser.html"));
    }

    @Test
    public void theStoredListKeepsAProfileNotYetRegistered() throws Exception {
        EgcfFragmentActivity main = AppRunner.start(null);
        VCardContact user = new VCardContact();
        user.setFirstName("Eva");
        user.setLastName("Fischer");
        MatchmakingApi.saveUser(user);
        // An empty JSON array as the stored match list. Opening the list with it must not remove
        // the user saved above.
        Files.writeString(StorageManager.INSTANCE.getDataFile("mm.json", true).toPath(), "[]");
        main.openUri(Uri.parse("paintexpo://matchmaking/list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fischer", MatchmakingApi.loadUser(main).getLastName());
    }

    @Test
    public void matchesFollowTheInterests() throws Exception {
        EgcfFragmentActivity main = AppRunner.start(null);
        Matchmaking.signIn(server, "Eva", "Fischer", "{\"T1\":{\"offer\":[\"T11\"],\"search\":[]}}");
        main.openUri(Uri.parse("paintexpo://matchmaking/list"));
        AppRunner.settle();
        // Ben and Clara look for the liquid coatings Eva offers
        assertEquals("Recommendations:\nBen Carter\nClara Dubois\nNetworkers:\nAnna Berger\n", entries(main));

        // the filter drawer: people interested in powder coatings
        ViewGroup filter = main.findViewById(R.id.mm_filter);
        // Only the rows that are laid out as children are searched. A row whose checkbox text is
        // Powder coatings gets clicked; the others are left alone.
        ListView themes = filter.findViewById(R.id.list);
        for (int i = 0; i < themes.getChildCount(); i++) {
            CheckBox box = themes.getChildAt(i).findViewById(R.id.list_item_theme_check_box);
            if (box != null && "Powder coatings".contentEquals(box.getText())) {
                box.performClick();
            }
        }
        AppRunner.settle();
        // With the powder coatings filter Ben drops out, while Clara and the networker Anna
        // remain.
        assertEquals("Recommendations:\nClara Dubois\nNetworkers:\nAnna Berger\n", entries(main));
    }

    @Test
    public void theFilterHintShowsOverTheMatchList() throws Exception {
        EgcfFragmentActivity main = AppRunner.start(null);
        Matchmaking.signIn(server, "Eva", "Fischer", "{\"T1\":{\"offer\":[\"T11\"],\"search\":[]}}");
        main.openUri(Uri.parse("paintexpo://matchmaking/list"));
        AppRunner.settle();
        ViewGroup content = main.findViewById(android.R.id.content);
        // The overlay is the last child of the content root, so it is drawn above the list.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof TutorialOverlayView);
    }
}
