/*
 * Each test starts an HTTP server on the sync port, either FavouritesSyncServer or one that
 * returns a fixed reply. It drives the app through deep links and through dialog fragments found
 * by tag, waits for the toast that ends a sync, and then checks SyncManager's state. The server is
 * held in a field so the after-method can stop it even when an assertion fails. Several tests also
 * call the server directly, as another device or the exhibitor would, to prepare data or to check
 * what this device sent. The factory installed in the static block applies to every URL opened in
 * the JVM, the app's and the test's alike.
 */
package de.teldatix.android.eyeguidecf.data.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.heidelberg.paintexpo.R;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;
import de.teldatix.android.eyeguidecf.guide2015.view.UserPassInputView;
import standin.server.FavouritesSyncServer;
import standin.server.StandInServer;

/**
 * Favourites sync and company appointments against the sync stand-in (FavouritesSyncServer on the
 * port of the sample urlconfig): legacy sync with user and password, sync over the VMP sign-in,
 * an appointment requested from an exhibitor, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesSyncTest {

    /**
     * Must match the port every server below is started on.
     */
    private static final String HOST = "http://localhost:18083";
    private static final String USER = FavouritesSyncServer.TEST_USER;
    private static final String PASSWORD = FavouritesSyncServer.TEST_PASSWORD;

    static {
        // Android's HttpURLConnection is OkHttp's, which sends PATCH; the JVM's own refuses it.
        URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
    }

    private StandInServer server;

    @After
    public void stopServer() {
        // Null when the test failed before a server was started.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void legacySyncMergesFavouritesAndNotesOfBothSides() throws Exception {
        server = start(new FavouritesSyncServer(18083));
        // Runs before this device syncs, so the server already holds F02 and its note to merge in.
        anotherDeviceHasF02WithANote();
        EgcfFragmentActivity main = startWithFavouriteF01();

        main.openUri(Uri.parse("paintexpo://favoritessync"));
        AppRunner.settle();
        // The first dialog only confirms; the password dialog opens after it.
        clickOk(main, "favouritesyncdialog");
        signIn(main, "passworddialog", PASSWORD);

        assertBothSidesMerged();
        // A successful legacy sign-in leaves a session key in the app.
        assertNotNull(EyeGuideCFApp.getInstance().getSessionKey());
        // the other device now gets this device's favourite too
        assertTrue(legacySync(PASSWORD, "{}").getJSONArray("Exhibitors").toString().contains("\"F01\""));
    }

    @Test
    public void legacySyncReportsWrongPassword() throws Exception {
        server = start(new FavouritesSyncServer(18083));
        EgcfFragmentActivity main = AppRunner.start("paintexpo://favoritessync");
        clickOk(main, "favouritesyncdialog");
        signIn(main, "passworddialog", "wrong");

        // A refused password leaves the dialog open with OK enabled, so the visitor can try again.
        assertEquals("Incorrect user name or password.", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("passworddialog")).getDialog();
        assertTrue(dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void legacySyncReportsHttpError() throws Exception {
        // Every request gets 500, which the app reports as a missing connection.
        server = replyWith(500, "");
        EgcfFragmentActivity main = AppRunner.start("paintexpo://favoritessync");
        clickOk(main, "favouritesyncdialog");
        signIn(main, "passworddialog", PASSWORD);

        assertEquals("No connection to the server.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyLegacyReplyKeepsTheFavourites() throws Exception {
        // A 200 with an empty body still counts as success and must leave the local favourite in
        // place.
        server = replyWith(200, "");
        EgcfFragmentActivity main = startWithFavouriteF01();
        main.openUri(Uri.parse("paintexpo://favoritessync"));
        AppRunner.settle();
        clickOk(main, "favouritesyncdialog");
        signIn(main, "passworddialog", PASSWORD);

        assertEquals("Favourites synchronised.", ShadowToast.getTextOfLatestToast());
        assertTrue((SyncManager.getInstance().getState("F01", Stand.class) & 4) != 0);
    }

    @Test
    public void vmpSyncMergesBookmarksAfterSignIn() throws Exception {
        server = start(new FavouritesSyncServer(18083));
        anotherDeviceHasF02WithANote();
        EgcfFragmentActivity main = startWithFavouriteF01();

        main.openUri(Uri.parse("paintexpo://syncauth?title=Sync"));
        AppRunner.settle();
        WebView web = findWebView(currentPage(main).getView());
        String signInPage = shadowOf(web).getLastLoadedUrl();
        // The sign-in URL carries the state value that the redirect later brings back.
        assertTrue(signInPage, signInPage.startsWith(HOST + "/oauth/authorize?response_type=token") && signInPage.contains("state=sync"));
        // the visitor signs in on that page; the web view then follows the redirect
        HttpURLConnection signIn = request(HOST + "/oauth/authorize", "POST",
                "response_type=token&scope=bookmarks&state=sync&user=" + USER + "&password=" + PASSWORD, false);
        // Redirects are off in request, so the 302 and its Location header stay visible.
        assertEquals(302, signIn.getResponseCode());
        // Counting first lets the wait see a toast from this sync rather than an earlier one.
        int toasts = ShadowToast.shownToastCount();
        // Handing the Location to the web view client plays the part of the web view following the
        // redirect.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getHeaderField("Location"));
        waitFor(() -> ShadowToast.shownToastCount() > toasts);

        assertTrue(SyncManager.getInstance().isVmpSetupDone());
        assertBothSidesMerged();
        // the bookmarks PATCH carried this device's favourite to the server
        assertTrue(legacySync(PASSWORD, "{}").getJSONArray("Exhibitors").toString().contains("\"F01\""));
    }

    @Test
    public void appointmentRequestedFromExhibitorShowsInFavouriteTalksAndCalendar() throws Exception {
        server = start(new FavouritesSyncServer(18083));
        // The deep link opens exhibitor F05's details, which hold the request button.
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies?id=F05");
        Button request = main.findViewById(R.id.exhibitor_details_appointment);
        assertEquals("Request an appointment", request.getText().toString());
        request.performClick();
        AppRunner.settle();
        signIn(main, "appreqpassworddialog", PASSWORD);
        AppRunner.settle();

        // signed in, the exhibitor's contact form opens with the session token
        String page = shadowOf(findWebView(currentPage(main).getView())).getLastLoadedUrl();
        // The key from the sign-in goes into the form URL's path, before the #kontakt fragment.
        assertEquals(HOST + "/profile/F05/" + EyeGuideCFApp.getInstance().getSessionKey() + "#kontakt", page);
        // The fragment is cut off because it is never sent to a server.
        request(page.substring(0, page.indexOf('#')), "POST", "subject=Lacquer+samples&date=2027-03-16&time=14:00&duration=30&message=Hi", true);
        // the exhibitor has the request and confirms it; the next sync brings it into the app
        JSONObject asked = new JSONArray(read(new URL(HOST + "/exhibitor/F05/appointments").openStream())).getJSONObject(0);
        assertEquals("requested", asked.getString("status"));
        request(HOST + "/exhibitor/F05/appointments/" + asked.getString("id"), "POST", "status=confirmed", true);
        // The confirmed appointment only reaches the app through a new sync, so a sync is run
        // again here.
        main.openUri(Uri.parse("paintexpo://favoritessync"));
        AppRunner.settle();
        clickOk(main, "favouritesyncdialog");
        signIn(main, "passworddialog", PASSWORD);

        main.openUri(Uri.parse("paintexpo://favorites?type=lectures&title=Talks"));
        AppRunner.settle();
        assertTrue(AppRunner.visibleTexts(main.getWindow().getDecorView()).contains("Lacquer samples"));
        main.openUri(Uri.parse("paintexpo://favcalendar"));
        AppRunner.settle();
        // The calendar draws its entries itself, so their titles come from its data rather than
        // from text views.
        assertTrue(calendarTitles(main.getWindow().getDecorView()).contains("Lacquer samples"));
    }

    // ---- helpers

    /** Another device of the visitor has synced exhibitor F02 with a note. */
    private static void anotherDeviceHasF02WithANote() throws IOException, org.json.JSONException {
        // Both entries use the legacy body format with a modified date; the note is tied to F02
        // through BelongsToId.
        legacySync(PASSWORD, "{\"Exhibitors\":[{\"Id\":\"F02\",\"ModifiedDate\":\"2024-05-01 10:00:00\"}],"
                + "\"ExhibitorNotes\":[{\"BelongsToId\":\"F02\",\"Text\":\"Ask about primers\",\"ModifiedDate\":\"2024-05-01 10:00:00\"}]}");
    }

    /** The app on exhibitor F01, which this device has as a favourite. */
    private static EgcfFragmentActivity startWithFavouriteF01() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://companies?id=F01");
        SyncManager.getInstance().syncState("F01", Stand.class, "Acme Coatings GmbH");
        return main;
    }

    /** The sync went through and this device holds both favourites and the other device's note. */
    private static void assertBothSidesMerged() {
        assertEquals("Favourites synchronised.", ShadowToast.getTextOfLatestToast());
        // The same state bit is tested for both exhibitors, so the merge must set it on the remote
        // one and keep it on the local one.
        assertTrue((SyncManager.getInstance().getState("F02", Stand.class) & 4) != 0);
        assertEquals("Ask about primers", SyncManager.getInstance().getText("F02", Stand.class));
        assertTrue((SyncManager.getInstance().getState("F01", Stand.class) & 4) != 0);
    }

    private static void clickOk(EgcfFragmentActivity main, String tag) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
    }

    /** Fills the password dialog under the tag, presses OK and waits for the answer of the sync. */
    private static void signIn(EgcfFragmentActivity main, String tag, String password) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((UserPassInputView) dialog.findViewById(R.id.dialog_fav_sync_password_user_input)).fill(USER, password, false);
        // Counting before the click keeps an earlier toast from ending the wait.
        int toasts = ShadowToast.shownToastCount();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Either a new toast or the dialog closing ends the wait, so flows that close the dialog
        // without a toast also finish.
        waitFor(() -> ShadowToast.shownToastCount() > toasts || !dialog.isShowing());
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 20 rounds of settle, after which the assertion fails with "timed out".
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            AppRunner.settle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static Fragment currentPage(EgcfFragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.egcf_content);
    }

    /** The titles of the entries that the calendar view lays out (it paints them itself). */
    private static List<String> calendarTitles(View view) throws Exception {
        List<String> titles = new ArrayList<>();
        if (view instanceof CalendarView) {
            // The private field and method are reached by reflection; renaming entryMap or
            // getLecture breaks this helper at run time.
            Field entries = CalendarView.class.getDeclaredField("entryMap");
            entries.setAccessible(true);
            for (Object entry : ((Map<?, ?>) entries.get(view)).values()) {
                Method lecture = entry.getClass().getDeclaredMethod("getLecture");
                lecture.setAccessible(true);
                titles.add(((Lecture) lecture.invoke(entry)).getTitle());
            }
        }
        // The instanceof test in the condition skips the loop for leaf views; every child is
        // searched, so titles from several calendars add up.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            titles.addAll(calendarTitles(((ViewGroup) view).getChildAt(i)));
        }
        return titles;
    }

    private static WebView findWebView(View view) {
        // Depth-first, returning the first web view found, or null if there is none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A sync of another device of the visitor, straight to the stand-in. */
    private static JSONObject legacySync(String password, String body) throws IOException, org.json.JSONException {
        // User and password travel in the query string; the JSON body is posted as given.
        HttpURLConnection c = request(HOST + "/sync/samplefair/en?user=" + USER + "&password=" + password, "POST", body, true);
        return new JSONObject(read(c.getInputStream()));
    }

    private static HttpURLConnection request(String url, String method, String body, boolean expectOk) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Off so a 302 comes back as is instead of being followed.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        // A body is always written, even an empty one or "{}".
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (expectOk) {
            // Checked only when asked, since the sign-in call expects a 302.
            assertEquals(url, 200, c.getResponseCode());
        }
        return c;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A server on the sync port that answers every request with the status and body given. */
    private static StandInServer replyWith(int status, String body) throws Exception {
        // The anonymous subclass answers every path and method alike.
        return start(new StandInServer(18083) {
            @Override
            protected void handle(HttpExchange exchange) throws Exception {
                send(exchange, status, "application/json", body);
            }
        });
    }

    /** Starts the server, waiting while another run on this machine still holds the port. */
    private static StandInServer start(StandInServer server) throws Exception {
        // Retries every 2 s, 61 tries in all (about two minutes), then rethrows the BindException;
        // other exceptions pass straight out.
        for (int i = 0; ; i++) {
            try {
                return server.start();
            } catch (java.net.BindException e) {
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(2000);
            }
        }
    }
}
