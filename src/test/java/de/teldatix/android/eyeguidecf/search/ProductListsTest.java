/*
 * Walks the product and vehicle pages of the sample fair in one activity: the products of one
 * company, all products, the innovations of a hall, all vehicles, and the vehicles of one company.
 * Along the way it opens one product detail and one vehicle detail. Each detail check waits with
 * Screens.until for a text that only appears once the detail is loaded, then compares the page URI
 * and the start of the shown texts.
 */
package de.teldatix.android.eyeguidecf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.Screens;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Products and innovations (of a company, of a hall) and vehicles of the sample fair, with their details. */
@RunWith(RobolectricTestRunner.class)
public class ProductListsTest {

    @Test
    public void productsAndVehiclesOpenTheirDetails() {
        // companyId=F01 limits the list to the products of the company that the detail below
        // names.
        EgcfFragmentActivity main = AppRunner.start("paintexpo://products?companyId=F01");
        assertEquals(Arrays.asList("A", "AquaCoat 300|Water-based topcoat", "A|AquaCoat Primer|Water-based primer"), Screens.loadedRows(main));
        Screens.tapRow(main, "AquaCoat 300");
        Screens.until(() -> Screens.texts(main).contains("Acme Coatings GmbH"));
        assertEquals("paintexpo://products?id=PR01", Screens.page(main));
        String texts = Screens.texts(main);
        // The detail lists name, two further texts, hall and stand, a Route action, a web address,
        // the company and two downloads with their sizes, in this order.
        assertTrue(texts, texts.startsWith("AquaCoat 300\nPanel\nCan\n1 / A10\nRoute\nhttp://localhost:18082/web/aquacoat\nAcme Coatings GmbH\n"
                + "AquaCoat 300 data sheet (8.00 KBytes)\nAcme safety data sheet (12.00 KBytes)\n"));

        // all products; a restricted one shows its subtitle only
        Screens.open(main, "paintexpo://products");
        // The full list adds products of other companies under C, G, P and S.
        assertEquals(Arrays.asList("A", "AquaCoat 300|Water-based topcoat", "A|AquaCoat Primer|Water-based primer", "C", "C|CleanLine 5|Pretreatment line",
                "Compact UV curing unit", "G", "G|GlossMeter G1|Gloss meter", "P", "PowderPro Matt|Matt powder coating", "S", "S|SprayMaster X2|HVLP spray gun"),
                Screens.loadedRows(main));

        // the innovations of hall 1
        Screens.open(main, "paintexpo://products?innovationHall=1");
        // innovationHall=1 keeps only the two entries under C.
        assertEquals(Arrays.asList("C", "C|CleanLine 5|Pretreatment line", "Compact UV curing unit"), Screens.loadedRows(main));

        Screens.open(main, "paintexpo://vehicles");
        assertEquals(Arrays.asList("C", "C|Colour van|Colour matching on site", "D", "Demo truck|Mobile paint lab",
                "P", "P|Powder van|Service van", "R", "R|Robot cell on wheels|Painting robot demo"), Screens.loadedRows(main));
        Screens.tapRow(main, "Demo truck");
        // The wait targets the brochure name because it is the last expected text.
        Screens.until(() -> Screens.texts(main).contains("Demo truck brochure"));
        assertEquals("paintexpo://vehicles?id=V01", Screens.page(main));
        // Unlike the product detail, the vehicle detail has no web address line.
        assertTrue(Screens.texts(main).startsWith("Demo truck\n1 / A10\nRoute\nAcme Coatings GmbH\nDemo truck brochure (16.00 KBytes)\n"));

        Screens.open(main, "paintexpo://vehicles?companyId=F09");
        // companyId=F09 leaves the single vehicle of that company.
        assertEquals(Arrays.asList("R", "R|Robot cell on wheels|Painting robot demo"), Screens.loadedRows(main));
    }
}
