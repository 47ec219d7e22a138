/*
 * Drives the favourites features end to end under Robolectric: each test starts the app on a deep
 * link through Screen, taps, opens menus and answers dialogs, then checks the overview page's
 * count calls, list texts, share intents or SyncManager state. Helpers play the outside world:
 * takePicture acts as the camera, startFileServer serves downloads over HTTP, unzip reads a shared
 * archive back through the ContentResolver, and DeviceProviders supplies calendar and contacts.
 * The file server is the only field, and stopServer shuts it after each test.
 */
package de.teldatix.android.eyeguidecf.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.ManagedDialogShadow;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.data.query.route.RouteStopEntry;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.fragments.MapFragment2;
import de.teldatix.android.eyeguidecf.person.loader.PersonWithPhoto;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import standin.server.FileServer;
import standin.server.StandInServer;

/**
 * The favourites features from the app's start on the sample fair: marking from the detail screens and
 * the overview page's counts, the lists per type with their order, notes and picture notes, the
 * export, the round trip, calendar and contacts, and the take-over of an older install's
 * favourites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class FavouritesTest {

    /**
     * Set only by the export test; null in the others or when the port was already taken.
     */
    private StandInServer fileServer;

    @After
    public void stopServer() {
        // Null when no server was started here, so only a server this test started gets stopped.
        if (fileServer != null) {
            fileServer.stop();
        }
    }

    @Test
    public void markingFromEachDetailIsCountedOnTheOverviewPage() {
        // The exhibitor is marked from its own screen; the loop then marks one item of each other
        // detail type through its title or button.
        Screen s = Screen.start("paintexpo://companies?id=F01");
        s.click(R.id.exhibitor_details_title);
        for (String[] detail : new String[][]{{"talks?id=TK01", "talk_details_title"}, {"products?id=PR01", "product_details_title"},
                {"vehicles?id=V01", "product_details_title"}, {"brand?id=BR1", "brand_details_title"}, {"jobs?id=J01", "job_details_title"},
                {"person?id=P01", "person_details_fav_button"}, {"info?id=PI01", "press_info_title"}}) {
            s.open("paintexpo://" + detail[0]);
            // The ids are given by name in the table above, so getIdentifier turns each into its
            // resource id.
            s.click(s.main.getResources().getIdentifier(detail[1], "id", s.main.getPackageName()));
        }
        // licences and themes are marked in their lists, a web page by the bookmark menu item
        s.open("paintexpo://licenses?title=Licences");
        // star marks the named row directly in the list.
        s.star("Eco Label");
        s.open("paintexpo://themescompanies?id=T1&title=Coatings");
        s.star("Liquid coatings");
        s.open("paintexpo://webview/visitor_info.html?title=Visitor%20information");
        s.pageLoaded();
        s.menu(R.id.default_menu_add_to_favorites);

        // overviewCounts returns the JavaScript calls the overview page receives, one setFavCount
        // per key with two counts.
        String counts = s.overviewCounts();
        for (String key : new String[]{"company", "lecture", "product", "vehicle", "brand", "job", "person", "info", "license", "theme_T1", "bookmark"}) {
            // Each of the eleven keys marked above must read 1 and 1; a failure shows the whole
            // count string.
            assertTrue(key + " in " + counts, counts.contains("setFavCount('" + key + "','1','1')"));
        }
        // An unmarked theme still gets its own call with zeros, so themes are counted per theme
        // id.
        assertTrue(counts, counts.contains("setFavCount('theme_T2','0','0')"));

        // a second tap marks the company as visited (still counted), a third one takes it off
        s.open("paintexpo://companies?id=F01");
        s.click(R.id.exhibitor_details_title);
        // After the second tap the first count drops to 0 while the second stays 1, so the second
        // number still includes the visited exhibitor.
        assertTrue(s.overviewCounts().contains("setFavCount('company','0','1')"));
        s.open("paintexpo://companies?id=F01");
        s.click(R.id.exhibitor_details_title);
        // The third tap takes the exhibitor off both counts.
        assertTrue(s.overviewCounts().contains("setFavCount('company','0','0')"));
    }

    @Test
    public void favouriteListKeepsTheManualOrderAndFollowsTheChosenSort() {
        // Products are marked in the order PR03, PR01, PR02, which the manual order must keep.
        Screen s = Screen.start("paintexpo://products?id=PR03");
        s.click(R.id.product_details_title);
        s.open("paintexpo://products?id=PR01");
        s.click(R.id.product_details_title);
        s.open("paintexpo://products?id=PR02");
        s.click(R.id.product_details_title);

        // products are in manual order until the settings choose another: first in the order marked
        s.open("paintexpo://favorites?type=products&title=Products");
        assertOrder(s.listTexts(), "SprayMaster X2", "AquaCoat 300", "PowderPro Matt");
        // The edit menu item switches the list into edit mode and back around the drag; reopening
        // the list then checks that the moved order was stored, not only shown.
        s.menu(R.id.fragment_entity_list_edit_menu);
        s.drag("SprayMaster X2", 1);
        s.menu(R.id.fragment_entity_list_edit_menu);
        s.open("paintexpo://favorites?type=products&title=Products");
        assertOrder(s.listTexts(), "AquaCoat 300", "SprayMaster X2", "PowderPro Matt");

        s.open("paintexpo://settings?settingsPage=fav&title=Settings");
        s.tap(R.id.page_settings_favourites_products_sort_alpha);
        s.open("paintexpo://favorites?type=products&title=Products");
        // The alphabetical sort puts a letter header before each group.
        assertOrder(s.listTexts(), "A", "AquaCoat 300", "P", "PowderPro Matt", "S", "SprayMaster X2");
    }

    @Test
    public void notesAndPictureNotesOfAnItem() throws Exception {
        // No tap here: the exhibitor becomes a favourite only by getting a note.
        Screen s = Screen.start("paintexpo://companies?id=F02");
        s.menu(R.id.default_menu_add_note);
        ((EditText) s.main.findViewById(R.id.notes_text_note_edit)).setText("Ask about primers");
        s.menu(R.id.default_menu_save_note);
        // back on the detail: the note is shown, and an item with a note is a favourite
        assertEquals("Ask about primers", ((TextView) s.main.findViewById(R.id.notes_view)).getText().toString());
        // 4 | 0x10 = 20: the favourite value plus the note bit.
        assertEquals(4 | 0x10, (int) SyncManager.getInstance().getState("F02", Stand.class));

        s.menu(R.id.default_menu_add_note);
        EditText edit = s.main.findViewById(R.id.notes_text_note_edit);
        assertEquals("Ask about primers", edit.getText().toString());
        edit.setText("Ask about primers and prices");
        s.menu(R.id.default_menu_save_note);
        assertEquals("Ask about primers and prices", ((TextView) s.main.findViewById(R.id.notes_view)).getText().toString());

        s.menu(R.id.default_menu_add_note);
        s.menu(R.id.default_menu_delete_note);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting asks for confirmation; settle runs the pending work so the state is read after
        // the delete.
        Screen.settle();
        assertEquals("", SyncManager.getInstance().getText("F02", Stand.class));
        // Removing the note clears only 0x10 and leaves the favourite value 4.
        assertEquals(4, (int) SyncManager.getInstance().getState("F02", Stand.class));

        // After a picture note the gallery holds one picture and the state carries 0x20 instead of
        // 0x10.
        takePicture(s, 40, 30);
        AdapterView<?> gallery = s.main.findViewById(R.id.picture_notes_gallery);
        assertEquals(1, gallery.getCount());
        assertEquals(4 | 0x20, (int) SyncManager.getInstance().getState("F02", Stand.class));
    }

    @Test
    public void exportSharesTextAndAZipWithNotesScaledPicturesAndDownloads() throws Exception {
        // The job link in the export text and the catalogue download come from this server; null
        // means another run already serves the same files on the port.
        fileServer = startFileServer();
        Screen s = Screen.start("paintexpo://companies?id=F01");
        s.click(R.id.exhibitor_details_title);
        s.menu(R.id.default_menu_add_note);
        ((EditText) s.main.findViewById(R.id.notes_text_note_edit)).setText("Stand near the entrance");
        s.menu(R.id.default_menu_save_note);
        // 1200×900 is large enough for the export to offer a smaller scale.
        takePicture(s, 1200, 900);
        // a download of the exhibitor's catalogue
        shadowOf(s.main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is granted before the link is clicked; the dialog's positive button
        // starts the download and settle waits for it.
        s.clickText("Acme product catalogue");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        // Drops the intents started so far, so the next getNextStartedActivity returns the
        // export's share intent and not the camera's or download's.
        s.clearStarted();

        s.open("paintexpo://favexport?title=Export");
        s.click(R.id.fragment_favourites_export_share_text_button);
        Intent text = shadowOf(s.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        // An exhibitor with two booths gets two booth lines after its name, then its note.
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT), text.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Exhibitors:\r\n\t\t• Acme Coatings GmbH\r\n\t\t\t1 A10\r\n\t\t\t2 C20\r\n\t\t\tStand near the entrance\r\n"));

        // the picture is large, so the scale can be chosen
        s.tap(R.id.fragment_favourites_export_downscale_small);
        // With the small scale chosen, the 1200-pixel-wide picture comes out 300 wide in the zip,
        // a quarter of its width.
        s.click(R.id.fragment_favourites_export_share_zip_button);
        Intent zip = shadowOf(s.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", zip.getType());
        Map<String, byte[]> entries = unzip(zip.getParcelableExtra(Intent.EXTRA_STREAM), s);
        // Each item has a folder under its type's heading; the note goes to <name>.txt and
        // pictures to <name>_0001.jpeg, numbered from 1.
        String dir = "Exhibitors/Acme Coatings GmbH/";
        assertEquals("Stand near the entrance", new String(entries.get(dir + "Acme Coatings GmbH.txt"), "UTF-8"));
        Bitmap picture = BitmapFactory.decodeByteArray(entries.get(dir + "Acme Coatings GmbH_0001.jpeg"), 0, entries.get(dir + "Acme Coatings GmbH_0001.jpeg").length);
        assertEquals(300, picture.getWidth());
        // The downloaded file sits in the same folder under its own file name.
        assertTrue(entries.keySet().toString(), entries.containsKey(dir + "acme_catalogue.pdf"));

        // the list of downloads shares its files as a zip of their own
        s.open("paintexpo://favorites?type=downloads&title=Downloads");
        assertTrue(s.listTexts().contains("Acme product catalogue\n"));
        s.menu(R.id.fragment_favourites_export_menu);
        zip = shadowOf(s.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The downloads list shares only the downloads, so its zip holds exactly one entry in the
        // same folder layout.
        assertEquals("[" + dir + "acme_catalogue.pdf]", unzip(zip.getParcelableExtra(Intent.EXTRA_STREAM), s).keySet().toString());
    }

    @Test
    public void roundTripOverTheFavouriteCompaniesOpensOnTheHallMap() {
        // Three exhibitors are marked for the round trip.
        Screen s = Screen.start("paintexpo://companies?id=F03");
        s.click(R.id.exhibitor_details_title);
        s.open("paintexpo://companies?id=F05");
        s.click(R.id.exhibitor_details_title);
        s.open("paintexpo://companies?id=F02");
        s.click(R.id.exhibitor_details_title);

        s.open("paintexpo://favorites?type=companies&title=Exhibitors");
        s.clickText("Calculate round trip");
        AlertDialog start = (AlertDialog) ShadowDialog.getLatestDialog();
        // The start dialog lists entrances, and the first entry is the one chosen.
        assertEquals("Entrance Hall 1", start.getListView().getAdapter().getItem(0).toString());
        shadowOf(start).clickOnItem(0);
        Screen.settle();

        Dialog trip = ShadowDialog.getLatestDialog();
        assertTrue(Screen.textsOf(trip), Screen.textsOf(trip).contains("Round trip found"));
        assertTrue(s.main.getSupportFragmentManager().findFragmentById(R.id.egcf_content) instanceof MapFragment2);
        // Choosing the start computes the route and opens it on the hall map under a fixed title.
        assertEquals(s.main.getCurrentUri().toString(), "paintexpo://hall?id=N1-E&title=Round%20trip");

        // the route starts and ends at the chosen entrance, the distance left falls to 0, and the
        // favourite stands of hall 1 come one after the other
        ArrayList<RouteStopEntry> route = MapManager.getInstance().getRouteSegments();
        assertEquals("Entrance Hall 1", route.get(0).getStop().getName());
        assertEquals("Entrance Hall 1", route.get(route.size() - 1).getStop().getName());
        // The last stop has 0 distance left, within 0.001 for floating point.
        assertEquals(0.0, route.get(route.size() - 1).getDistance(), 0.001);
        List<String> stands = new ArrayList<>();
        for (RouteStopEntry stop : route) {
            // No stop may have more distance left than the start, which holds the whole length.
            assertTrue(stop.getDistance() <= route.get(0).getDistance());
            // Several stops can carry the same label, so each label is collected once, in route
            // order.
            if (stop.getLabel() != null && !stands.contains(stop.getLabel())) {
                stands.add(stop.getLabel());
            }
        }
        assertEquals(3, stands.size());
        // The two hall-1 stands must come one after the other, so the remaining exhibitor is first
        // or last of the three.
        int eco = stands.indexOf("Eco Lacquer BV");
        assertTrue(stands.toString(), eco == 0 || eco == 2);
    }

    @Test
    public void calendarAndContactsComeIntoTheFavouriteLists() throws Exception {
        // Both providers are installed before the app starts so its queries reach them; the
        // permissions are granted because the app checks them at runtime.
        DeviceProviders.Calendar calendar = DeviceProviders.installCalendar();
        DeviceProviders.Contacts contacts = DeviceProviders.installContacts();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CONTACTS);

        // a favourite talk goes to the device calendar through the calendar app
        Screen s = Screen.start("paintexpo://talks?id=TK01");
        s.click(R.id.talk_details_title);
        // The export hands the talk to the calendar app as an event intent instead of writing to
        // the provider.
        s.click(R.id.talk_details_export_talk);
        Intent talk = shadowOf(s.main).getNextStartedActivity();
        assertEquals("vnd.android.cursor.item/event", talk.getType());
        assertEquals("Opening keynote: the future of coatings", talk.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Forum Hall 1", talk.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertTrue(talk.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME));

        // an appointment with an exhibitor (without the fair's appointment service) is a private talk in the calendar
        EyeGuideCFApp.getInstance().getMainConfig().put("tokenAppointmentRequestEnabled", false);
        s.open("paintexpo://companies?id=F02");
        s.click(R.id.exhibitor_details_appointment);
        Intent appointment = shadowOf(s.main).getNextStartedActivity();
        assertEquals(CalendarContract.Events.CONTENT_URI, appointment.getData());
        // The test plays the calendar app: it stores the event itself from the intent's extras,
        // prefixing the title.
        calendar.addEvent("Meeting at " + appointment.getStringExtra(CalendarContract.Events.TITLE),
                appointment.getLongExtra(CalendarContract.Events.DTSTART, 0), appointment.getLongExtra(CalendarContract.Events.DTEND, 0),
                appointment.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        s.open("paintexpo://favorites?type=lectures&title=Talks");
        // The stored meeting comes before the favourite talk in the talks list.
        assertOrder(s.listTexts(), "Meeting at Brilliant Paints Ltd", "Opening keynote: the future of coatings");

        // a contact saved from a badge and a networker of the matchmaking are favourite persons
        String lookup = contacts.addContact("Mia Schulz", "Surface Lab", "Buyer", "+49 171 5550100", "mia@surface.example");
        SyncManager.getInstance().syncState(lookup, PersonWithPhoto.class, "Mia Schulz");
        // A matchmaking contact stored from JSON counts as a favourite person without any
        // syncState call.
        SyncManager.getInstance().storeItem(Contact.fromJson(new JSONObject("{\"id\":\"u7\",\"fullName\":\"Noah Keller\",\"company\":\"Keller Lacke\"}")));
        s.open("paintexpo://favorites?type=persons&title=Persons");
        String persons = s.listTexts();
        assertTrue(persons, persons.contains("Mia Schulz\n") && persons.contains("Surface Lab"));
        assertTrue(persons, persons.contains("Noah Keller\n"));
    }

    @Test
    public void favouritesOfAnOlderInstallAreTakenOverAtStart() {
        // the favourites file that the previous version left on the device
        File old = RuntimeEnvironment.getApplication().getDatabasePath("guide_fav_db_" + CommonUtils.previousMajorVersion() + "_en");
        old.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("CREATE TABLE FAVOURITES (S_ORDER INTEGER PRIMARY KEY NOT NULL, ENTITY_ID TEXT NOT NULL, ENTITY_TYPE TEXT, MODIFIED TEXT,"
                + " STATE INTEGER DEFAULT 0, TITLE TEXT)");
        // S_ORDER is left out and gets 1, 2, 3 as the rowid alias; all three companies carry state
        // 4.
        db.execSQL("INSERT INTO FAVOURITES (ENTITY_ID, ENTITY_TYPE, STATE) VALUES ('F02', 'company', 4), ('F04', 'company', 4), ('F99', 'company', 4)");
        // Closed so the app can open and move the file itself.
        db.close();

        // Starts the app and presses the given button on the dialog that shows this text; 2 of the
        // 3 ids exist in the fair's data, so only those are taken over.
        Screen s = Screen.startAnswering("You marked 3 favourites in the previous version; 2 of them are in this fair's data.",
                DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.overviewCounts().contains("setFavCount('company','2','2')"));
        assertEquals(4, (int) SyncManager.getInstance().getState("F04", Stand.class));
        // the old file is kept aside, so the question does not come again
        assertTrue(new File(old.getParentFile(), "_" + old.getName()).exists());
        // The old file is moved to a name with a leading underscore rather than deleted.
        assertTrue(!old.exists());
    }

    /** The camera, a device: the picture note screen hands it a file, it writes a photo there and reports back. */
    private static void takePicture(Screen s, int width, int height) throws Exception {
        // The camera permission is granted first, so the menu item starts the capture intent.
        shadowOf(s.main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        s.menu(R.id.default_menu_picture_note);
        ShadowActivity.IntentForResult capture = shadowOf(s.main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app picks the output Uri, and the photo must be written there before the result
        // comes back.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same pixels each run; alpha is forced to 0xff and
        // nextInt(0xffffff) yields colours up to 0xfffffe.
        Random random = new Random(7);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                photo.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        try (OutputStream out = s.main.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The result carries no data intent; the app reads the photo from the Uri it passed.
        shadowOf(s.main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Screen.settle();
    }

    private static StandInServer startFileServer() throws Exception {
        // Serves the local files directory under /files/ on port 18082.
        StandInServer server = new FileServer(18082).putAll("/files/", new File("stubs/standin/server/files"));
        try {
            // A BindException means the port is taken; null is returned so stopServer leaves the
            // other run's server alone.
            return server.start();
        } catch (java.net.BindException e) {
            // another run on this machine serves the same files
            return null;
        }
    }

    /**
     * Reads every entry fully into memory, keyed by its name in the archive.
     */
    private static Map<String, byte[]> unzip(Uri uri, Screen s) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (InputStream in = s.main.getContentResolver().openInputStream(uri); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                entries.put(e.getName(), bytes.toByteArray());
            }
        }
        return entries;
    }

    /**
     * Checks that each part, followed by a newline, occurs after the previous one; searching from
     * at + 1 and requiring next > at rejects a part that is missing (-1) or earlier. Since
     * "part\n" must end a line, "A" matches the header line "A\n" but not the start of "AquaCoat
     * 300".
     */
    private static void assertOrder(String texts, String... parts) {
        int at = -1;
        for (String part : parts) {
            int next = texts.indexOf(part + "\n", at + 1);
            assertTrue(part + " after position " + at + " in " + texts, next > at);
            at = next;
        }
    }
}
