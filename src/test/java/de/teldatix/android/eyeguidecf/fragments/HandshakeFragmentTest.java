/*
 * Drives the handshake screen's contact form. Tapping the code shows the form table; saving hides
 * it again and fills the code text and image from the typed fields, which are also stored as
 * preferences. The test then checks two things: a cancelled edit leaves the stored values alone,
 * and after visiting another screen and coming back, the form and the code text are rebuilt from
 * the stored values.
 */
package de.teldatix.android.eyeguidecf.fragments;

import static de.teldatix.android.eyeguidecf.fragments.WebPages.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class HandshakeFragmentTest {

    @Test
    public void theContactFormIsKeptAndDrawnAsAVCardCode() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://handshake");
        View screen = current(main).getView();
        screen.findViewById(R.id.qr_code).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.qr_code_table).getVisibility());
        type(screen, R.id.qr_code_first_name, "Maria");
        type(screen, R.id.qr_code_last_name, "Lack");
        type(screen, R.id.qr_code_company, "Acme Coatings GmbH");
        type(screen, R.id.qr_code_email, "maria@acme.example");
        screen.findViewById(R.id.qr_code_save).performClick();

        assertEquals(View.GONE, screen.findViewById(R.id.qr_code_table).getVisibility());
        String code = ((TextView) screen.findViewById(R.id.qr_contents)).getText().toString();
        // In the vCard N field the family name comes before the given name, so the typed last name
        // appears ahead of the first name.
        assertTrue(code, code.startsWith("BEGIN:VCARD") && code.contains("N:Lack;Maria") && code.contains("maria@acme.example"));
        // A BitmapDrawable background shows that the code was drawn as an image, not only set as
        // text.
        assertTrue(screen.findViewById(R.id.qr_code).getBackground() instanceof BitmapDrawable);
        assertEquals("Maria", EyeGuideCFApp.getInstance().getPrefStringOr("prefQrFirstName", ""));
        assertEquals("Acme Coatings GmbH", EyeGuideCFApp.getInstance().getPrefStringOr("prefQrCompany", ""));

        // an edit that is cancelled is not kept
        screen.findViewById(R.id.qr_code).performClick();
        type(screen, R.id.qr_code_first_name, "Mario");
        screen.findViewById(R.id.qr_code_cancel).performClick();
        assertEquals("Maria", EyeGuideCFApp.getInstance().getPrefStringOr("prefQrFirstName", ""));

        // shown again, the screen draws the kept contact at once
        main.openUri(Uri.parse("paintexpo://settings"));
        AppRunner.settle();
        main.openUri(Uri.parse("paintexpo://handshake"));
        AppRunner.settle();
        // The view is looked up again, because opening another screen and coming back can leave
        // the fragment with a new view whose fields are filled afresh.
        screen = current(main).getView();
        assertEquals("Maria", ((EditText) screen.findViewById(R.id.qr_code_first_name)).getText().toString());
        assertEquals(code, ((TextView) screen.findViewById(R.id.qr_contents)).getText().toString());
    }

    /**
     * Sets the text of the EditText with the given id directly, with no key events. A missing id
     * or a view of another type makes the test fail with an exception.
     */
    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
