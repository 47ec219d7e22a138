/*
 * Checks the note editor for an exhibitor and the image screen. A note is typed, saved through the
 * fragment's menu item and read back from SyncManager by the company's id and entity class.
 * Reopening the editor shows the note again, and deleting it goes through a confirmation dialog.
 * AppRunner.settle follows each step, so the screen change and the stored state are in place
 * before the asserts run.
 */
package de.teldatix.android.eyeguidecf.fragments;

import static de.teldatix.android.eyeguidecf.fragments.WebPages.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.heidelberg.paintexpo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.ManagedDialogShadow;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.detail.ExhibitorDetailsFragment;
import de.teldatix.android.eyeguidecf.model.Listable;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class NoteEditFragmentTest {

    @Test
    public void aNoteIsWrittenKeptAndDeleted() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies?id=F01");
        Listable company = DataStore.INSTANCE.findCompanyById("F01");
        // SyncManager keeps notes and states by id plus entity class, so the class is taken from
        // the company's own type.
        Class<?> type = company.getType().getEntityClass();

        // The id-and-type URI opens the note editor for the company, which the cast below
        // requires.
        main.openUri(AppUriBuilder.idTypeUri("F01", "companies"));
        AppRunner.settle();
        NoteEditFragment notes = (NoteEditFragment) current(main);
        assertEquals("Note: Acme Coatings GmbH", main.getTitle().toString());
        ((EditText) notes.getView().findViewById(R.id.notes_text_note_edit)).setText("Visit on Tuesday");
        // Saving calls the fragment's menu handler with a fake item; afterwards the screen returns
        // to the exhibitor's detail page.
        notes.onMenuItemSelected(new RoboMenuItem(R.id.default_menu_save_note));
        AppRunner.settle();

        assertTrue(current(main) instanceof ExhibitorDetailsFragment);
        assertEquals("Visit on Tuesday", SyncManager.getInstance().getText("F01", type));
        // a note makes the exhibitor a favourite
        assertTrue((SyncManager.getInstance().getState("F01", type) & 14) != 0);

        main.openUri(AppUriBuilder.idTypeUri("F01", "companies"));
        AppRunner.settle();
        notes = (NoteEditFragment) current(main);
        assertEquals("Visit on Tuesday", ((EditText) notes.getView().findViewById(R.id.notes_text_note_edit)).getText().toString());
        notes.onMenuItemSelected(new RoboMenuItem(R.id.default_menu_delete_note));
        AppRunner.settle();
        ((AlertDialog) main.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        // A deleted note reads back as an empty string, not null.
        assertEquals("", SyncManager.getInstance().getText("F01", type));
        assertTrue(current(main) instanceof ExhibitorDetailsFragment);
    }

    @Test
    public void theImageScreenShowsThePlaceholderImage() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://image");
        ImageFragment image = (ImageFragment) current(main);
        ImageView view = (ImageView) image.getView().findViewById(R.id.fragment_image_imageview);
        assertNotNull(view.getDrawable());
        assertEquals(ImageView.ScaleType.MATRIX, view.getScaleType());
    }
}
