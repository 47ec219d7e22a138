/*
 * One scenario walks the theme pages of the sample fair. It opens a theme with sub-themes and
 * several kinds of entries, a sub-theme from it, a theme of jobs, a theme of exhibitors, and the
 * product and vehicle variants of a theme page. Each tap on a sub-theme opens a new URI carrying
 * its title and id, and the test checks that URI before reading the new rows. Section names such
 * as Topics, Exhibitors, Talks, Products and Vehicles appear as rows of their own.
 */
package de.teldatix.android.eyeguidecf.search;

import static org.junit.Assert.assertEquals;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.Screens;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The theme pages of the sample fair: a theme shows its sub-themes and the entries its HAT_* flags name. */
@RunWith(RobolectricTestRunner.class)
public class ThemeListsTest {

    @Test
    public void themesOpenTheirSubThemesAndEntries() {
        // Coatings holds exhibitors, talks, products and vehicles
        EgcfFragmentActivity main = AppRunner.start("paintexpo://themes?id=T1");
        // The rows are read once, and the checks use the head, three section headers at fixed
        // indices 12, 18 and 24, and the tail from index 26; a row added to an earlier section
        // shifts these indices.
        List<String> rows = Screens.loadedRows(main);
        assertEquals(Arrays.asList("Topics", "Liquid coatings", "Powder coatings", "Exhibitors"), rows.subList(0, 4));
        assertEquals(Arrays.asList("Talks", "Products", "Vehicles"), Arrays.asList(rows.get(12), rows.get(18), rows.get(24)));
        assertEquals(Arrays.asList("C|Colour van|Colour matching on site", "D", "Demo truck|Mobile paint lab", "P", "P|Powder van|Service van"),
                rows.subList(26, rows.size()));

        Screens.tapRow(main, "Liquid coatings");
        // The title goes into the URI percent-encoded, with the space written as %20.
        assertEquals("paintexpo://themes?title=Liquid%20coatings&id=T11", Screens.page(main));
        // The sub-theme page shows no Topics section, and its exhibitors and talks each sit under
        // a single # header.
        assertEquals(Arrays.asList("Exhibitors", "#", "Acme Coatings GmbH", "0|Acme Coatings Service", "Brilliant Paints Ltd", "Eco Lacquer BV",
                "0|Hydro Primer Oy", "Talks", "#", "Keynote|Opening keynote: the future of coatings|3/16/27 9:30 AM - 10:30 AM - Forum Hall 1",
                "Forum|Water-based lacquers in practice|3/17/27 1:00 PM - 1:45 PM - Forum Hall 2", "Products", "A", "AquaCoat 300|Water-based topcoat",
                "A|AquaCoat Primer|Water-based primer"), Screens.loadedRows(main));
        Screens.tapRow(main, "Opening keynote: the future of coatings");
        // Tapping a talk row opens the talk detail by its id.
        assertEquals("paintexpo://talks?id=TK01", Screens.page(main));

        // a theme of jobs only opens the job page of the theme
        Screens.open(main, "paintexpo://themes?id=JOB.TYPE");
        // The jobs theme lists its sub-themes; tapping one opens its jobs, grouped by letter.
        assertEquals(Arrays.asList("Full-time", "Part-time"), Screens.loadedRows(main));
        Screens.tapRow(main, "Full-time");
        assertEquals(Arrays.asList("C", "C|Coating chemist|Acme Coatings GmbH - Heidelberg", "S", "S|Service technician|Glossworks GmbH - Stuttgart"),
                Screens.loadedRows(main));
        Screens.tapRow(main, "Coating chemist");
        assertEquals("paintexpo://jobs?id=J01", Screens.page(main));

        // a theme of exhibitors only opens the exhibitor page of the theme
        Screens.open(main, "paintexpo://themes?id=SEGMENTE");
        // SEGMENTE lists its sub-themes under Topics and its own exhibitors under Exhibitors.
        assertEquals(Arrays.asList("Topics", "Automotive", "Furniture", "Exhibitors", "#", "Acme Coatings GmbH", "Brilliant Paints Ltd",
                "0|Dura Finish AG", "0|Fine Powder Srl", "0|Inline Robotics SAS"), Screens.loadedRows(main));
        Screens.tapRow(main, "Automotive");
        // The sub-theme opens on the themescompanies host; the title needs no encoding because it
        // has no space.
        assertEquals("paintexpo://themescompanies?title=Automotive&id=SEGMENT1", Screens.page(main));
        assertEquals(Arrays.asList("#", "Acme Coatings GmbH", "Brilliant Paints Ltd", "0|Fine Powder Srl", "0|Inline Robotics SAS"), Screens.loadedRows(main));

        Screens.open(main, "paintexpo://themesproducts?id=T1");
        // The themesproducts variant lists sub-themes and then products only.
        assertEquals(Arrays.asList("Topics", "Liquid coatings", "Powder coatings", "Products", "A", "AquaCoat 300|Water-based topcoat",
                "A|AquaCoat Primer|Water-based primer", "P", "PowderPro Matt|Matt powder coating"), Screens.loadedRows(main));
        Screens.tapRow(main, "Powder coatings");
        assertEquals("paintexpo://themesproducts?title=Powder%20coatings&id=T12", Screens.page(main));
        // Powder coatings narrows the products to PowderPro Matt.
        assertEquals(Arrays.asList("P", "PowderPro Matt|Matt powder coating"), Screens.loadedRows(main));

        Screens.open(main, "paintexpo://themesvehicles?id=T1");
        // For vehicles, only Powder coatings is listed under Topics.
        assertEquals(Arrays.asList("Topics", "Powder coatings", "Vehicles", "C", "C|Colour van|Colour matching on site", "D", "Demo truck|Mobile paint lab",
                "P", "P|Powder van|Service van"), Screens.loadedRows(main));
        Screens.tapRow(main, "Powder coatings");
        assertEquals("paintexpo://themesvehicles?title=Powder%20coatings&id=T12", Screens.page(main));
        // The vehicles of T12 leave out the Colour van.
        assertEquals(Arrays.asList("D", "Demo truck|Mobile paint lab", "P", "P|Powder van|Service van"), Screens.loadedRows(main));
    }
}
