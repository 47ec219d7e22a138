/*
 * Checks the rules behind the lists in a Robolectric activity. It covers the search field ignoring
 * text made only of spaces, the Postcode and City text conditions of the filter dialog, the day
 * sections of the press releases, and what pages show for ids that do not exist. The filter helper
 * opens the filter dialog from the list, writes a value into the input beside the named condition
 * label and confirms with OK.
 */
package de.teldatix.android.eyeguidecf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.Screens;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.ManagedDialogShadow;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the lists rest on: text conditions of the filter, the search field, date sections, ids that do not exist. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class ListRulesTest {

    @Test
    public void textConditionsAndTheSearchField() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies");
        // The full list is captured once, so later assertions compare against the unfiltered rows
        // without restating them.
        List<String> all = Screens.loadedRows(main);
        EditText field = main.findViewById(R.id.fragment_entity_list_text_filter);
        // blanks with no search running change nothing
        field.setText("   ");
        AppRunner.settle();
        assertEquals(all, Screens.rows(main));
        field.setText("");
        AppRunner.settle();
        assertEquals(all, Screens.rows(main));

        // the postcode is matched at its start, the city anywhere
        filter(main, "Postcode", "69");
        assertEquals(Arrays.asList("A", "Acme Coatings GmbH", "I", "I|Inline Robotics SAS"), Screens.loadedRows(main));
        // The postcode condition is emptied before the city is set, so the next result depends on
        // the city alone.
        filter(main, "Postcode", "");
        // "an" occurs inside the city of two exhibitors rather than at its start, which shows that
        // the city matches anywhere.
        filter(main, "City", "an");
        assertEquals(Arrays.asList("B", "Brilliant Paints Ltd", "F", "F|Fine Powder Srl"), Screens.loadedRows(main));
    }

    @Test
    public void pressReleasesComeNewestFirstByDayAndUnknownIdsShowNothing() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://info");
        // Releases are grouped under one header per day, giving weekday and short date, with the
        // newest day first.
        assertEquals(Arrays.asList("Friday 3/5/27", "Awards for innovations announced|3/5/27 12:00 PM - Acme Coatings GmbH",
                "Monday 3/1/27", "Fine Powder shows low-temperature powder|3/1/27 9:00 AM - Fine Powder Srl",
                "Wednesday 2/10/27", "Acme Coatings opens a new plant|2/10/27 10:00 AM - Production doubled"), Screens.loadedRows(main));

        // An unknown theme id shows "No results", and an unknown license id shows "No entries".
        Screens.open(main, "paintexpo://themes?id=T99");
        assertEquals("No results\n", Screens.texts(main));
        Screens.open(main, "paintexpo://licenses?id=L99");
        assertEquals("No entries\n", Screens.texts(main));
        // For each detail host, an unknown id keeps the URI but shows no text at all; the page is
        // passed as the assertion message.
        for (String detail : new String[]{"companies", "products", "brand", "jobs", "person", "info"}) {
            Screens.open(main, "paintexpo://" + detail + "?id=X99");
            assertTrue(Screens.page(main), Screens.page(main).endsWith("?id=X99"));
            assertEquals("", Screens.texts(main));
        }
    }

    /** Types the value into the text condition of the filter dialog and applies it. */
    private static void filter(EgcfFragmentActivity main, String condition, String value) {
        // The filter preview opens the dialog, and settle runs before getDialog is read.
        main.findViewById(R.id.fragment_entity_list_filter_preview).performClick();
        AppRunner.settle();
        Dialog dialog = main.getDialog();
        // find returns the label of the condition; its parent row holds the text input that
        // receives the value.
        View label = Screens.find(dialog.getWindow().getDecorView(), condition);
        ((TextView) ((View) label.getParent()).findViewById(R.id.list_item_filter_text_input_text)).setText(value);
        // OK applies the value, so the caller reads rows only after this returns.
        Screens.tap(dialog.getWindow().getDecorView(), "OK");
    }
}
