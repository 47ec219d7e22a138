/*
 * Drives the app from a company list into one detail and checks the menu items that step to the
 * neighbouring entries. Every check builds a fresh options menu through the activity's own
 * onCreateOptionsMenu, so a config change made between two checks shows up in the next menu
 * without reopening the detail. After each step the test waits on the screen texts, because the
 * detail loads in the background and an assertion right after a click would see the old entry.
 */
package de.teldatix.android.eyeguidecf.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.Screens;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Paging from a detail to the previous and next entry of the list it was opened from, where the fair's config offers it. */
@RunWith(RobolectricTestRunner.class)
public class DetailPagingTest {

    @Test
    public void pagingWalksTheEntriesOfTheList() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies");
        // Waiting for the rows to load first lets the tap below find its row.
        Screens.loadedRows(main);
        Screens.tapRow(main, "Brilliant Paints Ltd");
        Screens.until(() -> Screens.texts(main).startsWith("Brilliant Paints Ltd\n"));
        // the sample fair does not page
        assertFalse(menu(main).findItem(R.id.default_menu_paging_down).isVisible());

        // The switch goes into the shared main config at runtime; the next menu built reads it, so
        // the detail does not need to be reopened.
        EyeGuideCFApp.getInstance().getMainConfig().put("pagingEnabled", true);
        assertTrue(menu(main).findItem(R.id.default_menu_paging_down).isVisible());
        shadowOf(main).clickMenuItem(R.id.default_menu_paging_down);
        Screens.until(() -> Screens.texts(main).startsWith("Colorado Spray Systems Inc.\n"));
        // The page address carries the entry id, so the id confirms the step reached the next
        // entry and not just a matching title.
        assertEquals("paintexpo://companies?id=F03", Screens.page(main));

        // up again, past the section headers, to the first entry
        shadowOf(main).clickMenuItem(R.id.default_menu_paging_up);
        Screens.until(() -> Screens.texts(main).startsWith("Brilliant Paints Ltd\n"));
        shadowOf(main).clickMenuItem(R.id.default_menu_paging_up);
        Screens.until(() -> Screens.texts(main).startsWith("Acme Powder Division\n"));
        shadowOf(main).clickMenuItem(R.id.default_menu_paging_up);
        Screens.until(() -> Screens.texts(main).startsWith("Acme Coatings GmbH\n"));
        // Three steps up from the second entry lead to the first entry of the list, whose id ends
        // the walk.
        assertEquals("paintexpo://companies?id=F01", Screens.page(main));
        Menu menu = menu(main);
        // On the first entry only the way down stays open.
        assertFalse(menu.findItem(R.id.default_menu_paging_up).isEnabled());
        assertTrue(menu.findItem(R.id.default_menu_paging_down).isEnabled());
    }

    /**
     * Builds a new menu on each call instead of keeping one, so each call reflects the detail's
     * state at that moment.
     */
    private static Menu menu(EgcfFragmentActivity main) {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }
}
