/*
 * Robolectric tests of the profile editor opened by matchmaking/edit: registering, changing the
 * e-mail address, deleting the profile, and refusing a profile without a last name. fill() types
 * the three fields and saves. dialogText() reads the last dialog if it is still showing, and the
 * server's confirmationLink tells whether a confirmation mail went out to an address.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.contacts.model.MatchmakingApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.MatchmakingServer;

@RunWith(RobolectricTestRunner.class)
public class MatchmakingProfileFragmentTest {
    private MatchmakingServer server;

    @Before
    public void setUp() throws Exception {
        server = Matchmaking.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void fill(EgcfFragmentActivity main, String first, String last, String email) {
        ((EditText) main.findViewById(R.id.qr_code_first_name)).setText(first);
        ((EditText) main.findViewById(R.id.qr_code_last_name)).setText(last);
        ((EditText) main.findViewById(R.id.qr_code_email)).setText(email);
        main.findViewById(R.id.qr_code_save).performClick();
        // Settling lets the save request finish and its result dialog appear before the caller
        // checks it.
        AppRunner.settle();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty string when no dialog was shown or the last one is closed, so a contains
        // check then fails with an empty message.
        return dialog != null && dialog.isShowing() ? AppRunner.visibleTexts(dialog.getWindow().getDecorView()) : "";
    }

    @Test
    public void profileIsRegisteredReconfirmedAndDeleted() throws Exception {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://matchmaking/edit");
        fill(main, "Eva", "Fischer", "eva@example.org");
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.mm_email_confirmation)));
        assertNotNull(server.confirmationLink("eva@example.org"));
        // Registration stores the user locally with an id, which the address change below must
        // keep.
        String id = MatchmakingApi.loadUser(main).getId();
        assertNotNull(id);

        // a new e-mail address has to be confirmed again
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The editor is opened again, since the dialog was closed after saving.
        main.openUri(android.net.Uri.parse("paintexpo://matchmaking/edit"));
        AppRunner.settle();
        fill(main, "Eva", "Fischer", "eva.fischer@example.org");
        // A changed address asks for reconfirmation, keeps the user id, and sends a new link to
        // the new address.
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.mm_email_reconfirmation)));
        assertEquals(id, MatchmakingApi.loadUser(main).getId());
        assertNotNull(server.confirmationLink("eva.fischer@example.org"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.openUri(android.net.Uri.parse("paintexpo://matchmaking/edit"));
        AppRunner.settle();
        // Deleting first asks for confirmation; the positive button carries it out.
        main.findViewById(R.id.delete_user).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.profil_delete_succesful)));
        // Once deleted, no user is stored any longer.
        assertNull(MatchmakingApi.loadUser(main));
    }

    @Test
    public void profileWithoutLastNameIsNotSent() throws Exception {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://matchmaking/edit");
        fill(main, "Eva", "", "eva@example.org");
        // Saving with an empty last name shows the invalid-name dialog, and no confirmation mail
        // goes out.
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.mm_name_invalid)));
        assertNull(server.confirmationLink("eva@example.org"));
    }
}
