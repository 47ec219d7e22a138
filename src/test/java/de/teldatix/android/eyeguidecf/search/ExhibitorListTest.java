/*
 * Drives the exhibitor list of the sample fair through one continuous scenario in a
 * Robolectric-run activity, with ManagedDialogShadow registered as a shadow. The scenario covers
 * the alphabetic list, a text filter, the hall sort, a theme filter picked in a dialog, and the
 * list of one stand. Each step starts from the state the step before it left, so the steps must
 * run in this order. The text filter is cleared before sorting, and the stand list still shows the
 * sort chosen before it.
 */
package de.teldatix.android.eyeguidecf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.Screens;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.ManagedDialogShadow;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The exhibitor lists of the sample fair: alphabetic sections, alpha filter, hall sort, theme filter, a stand's exhibitors. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class ExhibitorListTest {

    @Test
    public void exhibitorListFiltersSortsNarrowsToThemesAndStands() {
        // The first assertion fixes the full alphabetic list with one header per letter, which the
        // later steps narrow or regroup.
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies");
        assertEquals(Arrays.asList("A", "Acme Coatings GmbH", "A|Acme Powder Division|see Acme Coatings GmbH",
                "B", "Brilliant Paints Ltd", "C", "Colorado Spray Systems Inc.", "D", "D|Dura Finish AG",
                "E", "Eco Lacquer BV", "F", "F|Fine Powder Srl", "G", "Glossworks GmbH", "H", "H|Hydro Primer Oy",
                "I", "I|Inline Robotics SAS", "J", "J|Jet Cure Systems GmbH", "K", "K|Kappa Surface Lab"),
                Screens.loadedRows(main));

        EditText field = main.findViewById(R.id.fragment_entity_list_text_filter);
        // Neither expected name contains "powder" in lower case, so the match ignores case; settle
        // is called before each read so the rows reflect the new text.
        field.setText("powder");
        AppRunner.settle();
        assertEquals(Arrays.asList("A", "A|Acme Powder Division|see Acme Coatings GmbH", "F", "F|Fine Powder Srl"), Screens.rows(main));
        // Clearing the text restores the full list; without it the sort step below would start
        // from the two filtered rows.
        field.setText("");
        AppRunner.settle();

        // the sort the page offers next: by hall; Acme Coatings stands in both halls
        shadowOf(main).clickMenuItem(R.id.fragment_entity_list_sort_menu);
        // Acme Coatings GmbH appears under both hall headers, 1 and 2, so a company with stands in
        // several halls is listed once per hall.
        assertEquals(Arrays.asList("1", "Acme Coatings GmbH", "Brilliant Paints Ltd", "Colorado Spray Systems Inc.",
                "D|Dura Finish AG", "I|Inline Robotics SAS", "J|Jet Cure Systems GmbH", "K|Kappa Surface Lab",
                "2", "Acme Coatings GmbH", "A|Acme Powder Division|see Acme Coatings GmbH", "Eco Lacquer BV",
                "F|Fine Powder Srl", "Glossworks GmbH", "H|Hydro Primer Oy"), Screens.loadedRows(main));

        // the theme filter: Coatings > Powder coatings, with the hit counts of the sub-themes
        main.findViewById(R.id.view_filter_preview_add_image).performClick();
        AppRunner.settle();
        Dialog dialog = main.getDialog();
        View page = dialog.getWindow().getDecorView();
        // The dialog offers three theme groups and the two text conditions Postcode and City,
        // which ListRulesTest fills in.
        assertEquals("Coatings\nApplication technology\nPretreatment and curing\nPostcode\nCity\nCancel\nOK\n", AppRunner.visibleTexts(page));
        Screens.tap(page, "Coatings");
        ListView themes = dialog.findViewById(R.id.dialog_theme_filter_sub_themes_list);
        // Each sub-theme row carries its hit count after the "|".
        assertEquals(Arrays.asList("Liquid coatings|5", "Powder coatings|3"), Screens.rows(themes));
        Screens.tapRow(themes, "Powder coatings");
        // Back returns from the sub-themes to the groups before OK applies the choice.
        Screens.tap(page, "Back");
        Screens.tap(page, "OK");
        // With Powder coatings chosen, only matching exhibitors remain in the hall sort, and Acme
        // Coatings still shows once per hall.
        assertEquals(Arrays.asList("1", "Acme Coatings GmbH", "2", "Acme Coatings GmbH", "F|Fine Powder Srl"), Screens.loadedRows(main));
        // The preview container names the theme now in effect.
        assertEquals("Powder coatings\n", AppRunner.visibleTexts(main.findViewById(R.id.view_filter_preview_items_container)));

        // the exhibitors of a stand, in the sort chosen last
        Screens.open(main, "paintexpo://companies?atStand=S-1A10");
        // The stand list keeps the hall sort, and it again shows Inline Robotics and Jet Cure,
        // which the theme filter had removed.
        assertEquals(Arrays.asList("1", "Acme Coatings GmbH", "I|Inline Robotics SAS", "J|Jet Cure Systems GmbH", "2", "Acme Coatings GmbH"),
                Screens.loadedRows(main));
        // Clicking the sort menu again switches to the next order, which puts the stand's main
        // exhibitor in its own section ahead of the letters.
        shadowOf(main).clickMenuItem(R.id.fragment_entity_list_sort_menu);
        assertEquals(Arrays.asList("Main exhibitor", "Acme Coatings GmbH", "I", "I|Inline Robotics SAS", "J", "J|Jet Cure Systems GmbH"),
                Screens.loadedRows(main));
        Screens.tapRow(main, "Jet Cure Systems GmbH");
        // until waits for the detail page to show the company before its URI and texts are read.
        Screens.until(() -> Screens.texts(main).startsWith("Jet Cure Systems GmbH\n"));
        assertEquals("paintexpo://companies?id=F10", Screens.page(main));
        // The detail of Jet Cure names the exhibitor that headed the Main exhibitor section of the
        // stand list.
        assertTrue(Screens.texts(main).contains("Main exhibitor : Acme Coatings GmbH\n"));
    }
}
