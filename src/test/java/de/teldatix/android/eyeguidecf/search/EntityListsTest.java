/*
 * Robolectric tests that walk the entity lists of the sample fair data: brands, jobs with their
 * filter dialog, persons by role and by theme, an exhibitor's contacts and press releases, and
 * licences. Screens.loadedRows gives each list row as one string, section headers included, with a
 * row's texts joined by |. Screens.page gives the URI of the opened detail, and Screens.until
 * waits for a detail's texts to load before they are compared. No matchmaking server is started
 * here.
 */
package de.teldatix.android.eyeguidecf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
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

/** Brands, jobs, persons, press releases and licences of the sample fair: lists and details. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class EntityListsTest {

    @Test
    public void brandsAndJobsWithTheJobFilter() {
        // The app starts directly on the brand list URI.
        EgcfFragmentActivity main = AppRunner.start("paintexpo://brand");
        assertEquals(Arrays.asList("A", "AcmeAqua|Acme Coatings GmbH", "A|AcmePowder|Acme Coatings GmbH", "B", "B|Brilliant Pro|Brilliant Paints Ltd"),
                Screens.loadedRows(main));
        Screens.tapRow(main, "AcmeAqua");
        Screens.until(() -> Screens.texts(main).contains("Exhibitor"));
        // BR1 is AcmeAqua's id in the sample data.
        assertEquals("paintexpo://brand?id=BR1", Screens.page(main));
        assertEquals("AcmeAqua\naqua@acme-coatings.example\nFarbweg 1, 69115 Heidelberg Germany\n+49 6221 100100\nSave contact\nExhibitor\nAcme Coatings GmbH\n",
                Screens.texts(main));
        Screens.tap(Screens.content(main), "Save contact");
        Intent contact = shadowOf(main).getNextStartedActivity();
        // Save contact starts an ACTION_INSERT intent that carries the brand's name.
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("AcmeAqua", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        Screens.open(main, "paintexpo://jobs");
        assertEquals(Arrays.asList("C", "C|Coating chemist|Acme Coatings GmbH - Heidelberg", "S", "S|Service technician|Glossworks GmbH - Stuttgart",
                "T", "T|Trainee painter|Glossworks GmbH - Stuttgart"), Screens.loadedRows(main));
        // The add button of the filter preview opens the filter dialog with three categories.
        main.findViewById(R.id.view_filter_preview_add_image).performClick();
        AppRunner.settle();
        Dialog dialog = main.getDialog();
        View page = dialog.getWindow().getDecorView();
        assertEquals("Job type\nCareer level\nLocation\nCancel\nOK\n", AppRunner.visibleTexts(page));
        Screens.tap(page, "Job type");
        ListView types = dialog.findViewById(R.id.dialog_theme_filter_sub_themes_list);
        // Each type is shown with its job count: Full-time 2 and Part-time 1, together the three
        // jobs listed above.
        assertEquals(Arrays.asList("Full-time|2", "Part-time|1"), Screens.rows(types));
        Screens.tapRow(types, "Full-time");
        // Back returns from the sub-list to the categories; OK then applies the choice.
        Screens.tap(page, "Back");
        Screens.tap(page, "OK");
        // Only the two full-time jobs remain, so Trainee painter was the part-time one.
        assertEquals(Arrays.asList("C", "C|Coating chemist|Acme Coatings GmbH - Heidelberg", "S", "S|Service technician|Glossworks GmbH - Stuttgart"),
                Screens.loadedRows(main));
        Screens.tapRow(main, "Service technician");
        Screens.until(() -> Screens.texts(main).contains("Frank Wagner"));
        assertEquals("paintexpo://jobs?id=J02", Screens.page(main));
        // The job detail shows the exhibitor and the contact person, with the contact's role and
        // company.
        assertEquals("Service technician\nJob offer on the web\nExhibitor\nGlossworks GmbH\nContact\nFrank Wagner\nHR Manager\nGlossworks GmbH\n",
                Screens.texts(main));
    }

    @Test
    public void personsPressReleasesAndLicences() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://person?role=S");
        // Sorted by last name, with a letter header per initial: Berger under B, Carter under C,
        // and so on.
        assertEquals(Arrays.asList("B", "Anna Berger|Head of Research - Acme Coatings GmbH", "C", "Brian Carter|Sales Manager - Brilliant Paints Ltd",
                "L", "Eva Lindqvist|CEO - Hydro Primer Oy", "M", "Daniel Meier|Professor of Surface Technology - Kappa Surface Lab",
                "R", "Chiara Rossi|Application Engineer - Fine Powder Srl"), Screens.loadedRows(main));
        Screens.tapRow(main, "Chiara Rossi");
        Screens.until(() -> Screens.texts(main).contains("Fine Powder Srl\n"));
        assertEquals("paintexpo://person?id=P03", Screens.page(main));
        assertEquals("Chiara Rossi\nApplication Engineer at Fine Powder Srl\nAdd to favourites\nMilano\nItaly\nc.rossi@finepowder.example\nSave contact\n"
                + "Talks\nPowder coating on wood\n3/16/27 11:00 AM - 11:45 AM\nPanel: curing with less energy\n3/17/27 3:00 PM - 4:00 PM\n"
                + "Exhibitor\nFine Powder Srl\n", Screens.texts(main));
        // the persons of the talks of a theme
        Screens.open(main, "paintexpo://person?themeId=T3");
        // Only three of the five speakers above appear for theme T3.
        assertEquals(Arrays.asList("B", "Anna Berger|Head of Research - Acme Coatings GmbH", "M", "Daniel Meier|Professor of Surface Technology - Kappa Surface Lab",
                "R", "Chiara Rossi|Application Engineer - Fine Powder Srl"), Screens.loadedRows(main));

        // an exhibitor's contacts and press releases
        Screens.open(main, "paintexpo://companies?id=F01");
        Screens.until(() -> Screens.texts(main).contains("Greta Hoffmann"));
        // Tapping a contact on the exhibitor page opens that person's detail, P07.
        Screens.tap(Screens.content(main), "Greta Hoffmann");
        assertEquals("paintexpo://person?id=P07", Screens.page(main));
        main.navigateBack();
        // After going back, the test waits for the exhibitor page to show its press releases entry
        // again.
        Screens.until(() -> Screens.texts(main).contains("Press releases"));
        Screens.tap(Screens.content(main), "Press releases");
        // Newest first: 3/5/27 comes before 2/10/27.
        assertEquals(Arrays.asList("Awards for innovations announced|3/5/27 12:00 PM - Acme Coatings GmbH",
                "Acme Coatings opens a new plant|2/10/27 10:00 AM - Production doubled"), Screens.loadedRows(main));
        Screens.tapRow(main, "Acme Coatings opens a new plant");
        Screens.until(() -> Screens.texts(main).contains("Anna Berger"));
        assertEquals("paintexpo://info?id=PI01", Screens.page(main));
        assertEquals("Acme Coatings opens a new plant\nProduction doubled\nExhibitor\nAcme Coatings GmbH\nContact\nAnna Berger\nHead of Research\nAcme Coatings GmbH\n",
                Screens.texts(main));

        // the licences, and the exhibitors holding one
        Screens.open(main, "paintexpo://licenses");
        assertEquals(Arrays.asList("#", "Eco Label|Low-emission products.", "Quality Coater|Certified coating quality."), Screens.loadedRows(main));
        Screens.tapRow(main, "Quality Coater");
        // Tapping a licence lists the exhibitors that hold it rather than opening a detail page.
        assertEquals(Arrays.asList("A", "Acme Coatings GmbH", "F", "F|Fine Powder Srl"), Screens.loadedRows(main));
        Screens.tapRow(main, "Fine Powder Srl");
        assertEquals("paintexpo://companies?id=F06", Screens.page(main));
    }

    @Test
    public void personsWithAnEmptyRoleAreAllPersons() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://person?role=");
        // An empty role= is expected to list every person. Counting rows that contain " - " skips
        // the letter headers, and 7 is two more than the five persons of role S.
        assertEquals(7, Screens.loadedRows(main).stream().filter(row -> row.contains(" - ")).count());
    }
}
