/*
 * Checks an exhibitor detail end to end: the texts it shows, the intents its contact rows start,
 * the links to a stand and to co-exhibitors, the download of an attached file and the collapsing
 * of long sections. Each test starts the app at a detail address and waits on the screen text
 * before acting, since the content loads in the background. Started activities are taken from the
 * activity shadow one per tap, so each assertion sees only the intent of the row just tapped. The
 * download test runs a local file server only for its own duration.
 */
package de.teldatix.android.eyeguidecf.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.Screens;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.ManagedDialogShadow;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.FileServer;

/** The exhibitor detail of the sample fair, its contact buttons, stands, co-exhibitors and downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class ExhibitorDetailsTest {

    @Test
    public void exhibitorDetailShowsItsEntriesAndOpensThem() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies?id=F01");
        // The assertions below read one snapshot of the texts, so the wait makes sure the detail
        // has loaded before it is taken.
        Screens.until(() -> Screens.texts(main).contains("Contacts"));
        String texts = Screens.texts(main);
        // Each part is a run of consecutive lines, so it checks the content and the order inside
        // one section, while the sections may stand in any order relative to each other.
        for (String part : Arrays.asList("Acme Coatings GmbH\nCo-exhibitors\n1 / A10\nRoute\n2 / C20\nRoute\nSocial media\n",
                "http://localhost:18082/web/acme\ninfo@acme-coatings.example\nFarbweg 1\n69115 Heidelberg\n+49 6221 100100\n"
                        + "+49 6221 100100\n+49 170 1001001\n+49 6221 100101\nSave contact\n",
                "Press releases\n", "Industries served\nAutomotive\nFurniture\n",
                "Talks\nOpening keynote: the future of coatings\n", "Products\nAquaCoat 300\nAquaCoat Primer\nVehicles\nColour van\nDemo truck\n",
                "Brands\nAcmeAqua\nAcmePowder\nLicences\nEco Label\n• Liquid coatings\nQuality Coater\n• Powder coatings\nJobs\nCoating chemist\n",
                "Contacts\nAnna Berger\nHead of Research\n", "Acme product catalogue (24.00 KBytes)\nAcme safety data sheet (12.00 KBytes)\n")) {
            // The message carries the whole screen text, so a failure shows what was there
            // instead.
            assertTrue(part + " in\n" + texts, texts.contains(part));
        }

        // phone, mobile and fax each dial their own number
        Screens.tap(Screens.content(main), "+49 170 1001001");
        // getNextStartedActivity removes the intent it returns, so the next tap is checked against
        // its own intent only.
        assertEquals("tel:+49 170 1001001", shadowOf(main).getNextStartedActivity().getData().toString());
        Screens.tap(Screens.content(main), "+49 6221 100101");
        assertEquals("fax:+49 6221 100101", shadowOf(main).getNextStartedActivity().getData().toString());
        // The contact is handed over as an insert intent with ContactsContract extras; the mobile
        // number goes into the secondary phone extra.
        Screens.tap(Screens.content(main), "Save contact");
        Intent contact = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Acme Coatings GmbH", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+49 170 1001001", contact.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));

        Screens.tap(Screens.content(main), "1 / A10");
        // The stand link passes the exhibitor's name as a map hint, with spaces escaped as %20.
        assertEquals("paintexpo://hall?stand_id=S-1A10&map_hint=Acme%20Coatings%20GmbH", Screens.page(main));
        main.navigateBack();
        // After going back the detail is waited for again, so the tap below does not hit a view
        // that is still being rebuilt.
        Screens.until(() -> Screens.texts(main).contains("Co-exhibitors"));
        Screens.tap(Screens.content(main), "Co-exhibitors");
        // The co-exhibitor list is grouped by first letter: a header row shows the letter alone,
        // an entry shows letter|name.
        assertEquals(Arrays.asList("I", "I|Inline Robotics SAS", "J", "J|Jet Cure Systems GmbH"), Screens.loadedRows(main));
        Screens.tapRow(main, "Inline Robotics SAS");
        Screens.until(() -> Screens.texts(main).contains("Main exhibitor : Acme Coatings GmbH"));
        Screens.tap(Screens.content(main), "Main exhibitor : Acme Coatings GmbH");
        // The main-exhibitor link on the co-exhibitor's detail leads back to the starting detail,
        // closing the round trip.
        assertEquals("paintexpo://companies?id=F01", Screens.page(main));
    }

    @Test
    public void externalResourceIsDownloadedAfterConfirmationAndOpenedFromTheStoredFile() throws Exception {
        // Serves the stub files under /files/ on the port that the sample fair's download links
        // point to.
        FileServer files = new FileServer(18082).putAll("/files/", new File("stubs/standin/server/files"));
        files.start();
        try {
            // Granted before the start so that the download can write its file without asking for
            // the permission.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            EgcfFragmentActivity main = AppRunner.start("paintexpo://companies?id=F01");
            Screens.until(() -> Screens.texts(main).contains("Acme product catalogue"));
            Screens.tap(Screens.content(main), "Acme product catalogue (24.00 KBytes)");
            // A file not yet stored asks for confirmation first; getDialog works here through the
            // managed dialog shadow set on the class.
            AlertDialog confirm = (AlertDialog) main.getDialog();
            assertTrue(Screens.find(confirm.getWindow().getDecorView(), "Download http://localhost:18082/files/acme_catalogue.pdf?") != null);
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The download runs in the background and the viewer starts only when it is done; peek
            // polls without removing the intent, which the next line then takes.
            Screens.until(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent pdf = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, pdf.getAction());
            assertEquals("application/pdf", pdf.getType());
            // One request shows the file was fetched exactly once.
            assertEquals(1, files.getRequestCount("/files/acme_catalogue.pdf"));
            assertTrue(Screens.texts(main).contains("Acme product catalogue (24.00 KBytes - downloaded)\n"));

            // once stored, the file opens without asking and without the server
            files.remove("/files/acme_catalogue.pdf");
            Screens.tap(Screens.content(main), "Acme product catalogue (24.00 KBytes - downloaded)");
            Screens.until(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals(pdf.getData(), shadowOf(main).getNextStartedActivity().getData());
            assertEquals(1, files.getRequestCount("/files/acme_catalogue.pdf"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails, so later tests can
            // bind it again.
            files.stop();
        }
    }

    @Test
    public void aCollapsedSectionShowsAsManyEntriesAsTheLimit() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies");
        // Set after the start but before the detail opens, so the detail builds its sections with
        // the limit.
        EyeGuideCFApp.getInstance().getMainConfig().put("categoryListMaxCount", 1);
        Screens.open(main, "paintexpo://companies?id=F01");
        Screens.until(() -> Screens.texts(main).contains("Brands"));
        String texts = Screens.texts(main);
        // With a limit of 1 the brands section shows its first entry and a row for the rest: 2
        // brands minus 1 shown gives "Show 1 more".
        assertTrue(texts, texts.contains("Brands\nAcmeAqua\nShow 1 more\n"));
    }
}
