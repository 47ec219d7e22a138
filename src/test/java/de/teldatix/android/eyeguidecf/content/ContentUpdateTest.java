/*
 * Starts the app against a local update server, with packs, app versions or a redirect set per
 * test, and checks what the start sequence does. It asks before installing a newer data pack,
 * points to the store for a newer app version, uploads and deletes crash logs, and honours the
 * update interval. It keeps the bundled content after an error reply, a broken zip or a redirect.
 * One test switches to the press packs through the favourites sync sign-in and a restart. Tests go
 * through StartActivity with launch and the wait helpers, or through AppRunner.start; servers are
 * stopped after each test.
 */
package de.teldatix.android.eyeguidecf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.heidelberg.paintexpo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.ManagedDialogShadow;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.database.RefreshInterval;
import de.teldatix.android.eyeguidecf.guide2015.view.UserPassInputView;
import standin.server.FavouritesSyncServer;
import standin.server.UpdateServer;

/**
 * Content updates, app version check and crash reports at start, against the update stand-in
 * (UpdateServer on the port of the sample urlconfig).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class ContentUpdateTest {

    /**
     * App id the server serves; APP + "p" is the id used for the press packs.
     */
    private static final String APP = "asamplefair";
    private static final long BUNDLED = 20261215000000L;
    /**
     * Only the order matters: NEWER is greater than BUNDLED, the version installed when no update
     * is applied.
     */
    private static final long NEWER = 20270110000000L;
    /**
     * The update script renames company F01, so the company page shows whether a pack was applied:
     * "Acme Paints AG" after, "Acme Coatings GmbH" before.
     */
    private static final String RENAME_F01 = "UPDATE FIRMEN SET NAME = 'Acme Paints AG' WHERE ID = 'F01';\n";

    private final UpdateServer server = new UpdateServer(18081);

    /**
     * Only the press test starts this server, so stopServers checks it for null.
     */
    private FavouritesSyncServer sync;

    @After
    public void stopServers() {
        server.stop();
        if (sync != null) {
            sync.stop();
        }
    }

    @Test
    public void confirmedUpdateIsInstalledAndShown() throws Exception {
        server.addPack(APP, "data", NEWER, zip("en/update.sql", RENAME_F01)).start();
        launch(new Intent(Intent.ACTION_MAIN));
        AlertDialog confirm = waitForDialog();
        String message = shadowOf(confirm).getMessage().toString();
        assertTrue(message, message.startsWith("New content for the guide is available. (") && message.contains("B)"));
        // Confirming installs the pack: the old version directory is removed, the update script is
        // not left behind, and F01 shows its new name.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        EgcfFragmentActivity main = waitForMain();
        assertEquals("The content was updated.", ShadowToast.getTextOfLatestToast());
        assertEquals(NEWER, ContentLoader.getInstalledVersion(PackType.DATABASE));
        File data = ContentLoader.getDirectory(PackType.DATABASE);
        assertFalse(new File(data, Long.toString(BUNDLED)).exists());
        assertFalse(new File(data, NEWER + "/en/update.sql").exists());
        assertTrue(companyPage(main).contains("Acme Paints AG"));
    }

    @Test
    public void newerAppVersionOpensTheMarketDialog() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The server version is one above the installed versionCode, so the app counts as
        // outdated.
        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        server.setAppVersion(APP, installed + 1).start();
        StartActivity start = launch(new Intent(Intent.ACTION_MAIN));
        AlertDialog market = waitForDialog();
        assertEquals("A new version of this app is available in the store.", shadowOf(market).getMessage().toString());
        market.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The store link carries this package name, and StartActivity is finishing.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), waitForStart().getData());
        assertTrue(start.isFinishing());
    }

    @Test
    public void logFilesAreUploadedAndThenDeleted() throws Exception {
        server.addApp(APP).start();
        File log = new File(StorageManager.INSTANCE.getLogsDir(), "a_test_err_");
        // A log file left from an earlier run is sent at start and then removed; the server files
        // it under a name beginning with the file's.
        Files.write(log.toPath(), "crash at start".getBytes(StandardCharsets.UTF_8));
        AppRunner.start(null);

        assertEquals("crash at start", server.getReports().get("a_test_err_14_int_"));
        assertFalse(log.exists());
    }

    @Test
    public void pressSyncSwitchesToThePressPacksByAutoUpdate() throws Exception {
        sync = new FavouritesSyncServer(18083).addPressAccount("press", "press2027");
        sync.start();
        // The server knows APP, and only the press id APP + "p" offers a newer pack.
        server.addApp(APP).addPack(APP + "p", "data", NEWER, zip("en/update.sql", RENAME_F01)).start();
        EgcfFragmentActivity main = AppRunner.start("paintexpo://webview/favorites.html");
        main.openUri(Uri.parse("paintexpo://favoritessync"));
        AppRunner.settle();
        ((AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("favouritesyncdialog")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the sync dialog leads to the sign-in dialog, where the press account is
        // entered.
        AppRunner.settle();
        AlertDialog signIn = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("passworddialog")).getDialog();
        ((UserPassInputView) signIn.findViewById(R.id.dialog_fav_sync_password_user_input)).fill("press", "press2027", false);
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the sign-in dialog is replaced; otherwise waitForDialog could return the
        // sign-in dialog itself, which is also an AlertDialog with a visible positive button.
        waitFor(() -> ShadowDialog.getLatestDialog() != signIn);
        AlertDialog restart = waitForDialog();
        assertEquals("A new version of the data is available. The app restarts to load it.", shadowOf(restart).getMessage().toString());
        restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The restart goes through StartActivity; launching it again lets the start check install
        // the press pack and set the pressVersion preference.
        Intent again = waitForStart();
        assertEquals(StartActivity.class.getName(), again.getComponent().getClassName());
        launch(again);
        main = waitForMain();
        assertEquals("true", EyeGuideCFApp.getInstance().getPrefStringOr("pressVersion", null));
        assertEquals(NEWER, ContentLoader.getInstalledVersion(PackType.DATABASE));
        assertTrue(new File(ContentLoader.getDirectory(PackType.DATABASE), NEWER + "/en/eyec.bin").exists());
        assertTrue(companyPage(main).contains("Acme Paints AG"));
    }

    @Test
    public void updateCheckWaitsForTheUpdateInterval() throws Exception {
        server.addPack(APP, "data", NEWER, zip("en/update.sql", RENAME_F01)).start();
        // A check made just now with a daily interval means the start makes no new check: the
        // timestamp stays as written and the bundled version stays installed.
        String lastCheck = Long.toString(System.currentTimeMillis());
        EyeGuideCFApp.getInstance().putStringPref("listUpdateInterval", RefreshInterval.DAILY.name());
        EyeGuideCFApp.getInstance().putStringPref("lastUpdateCheck", lastCheck);
        AppRunner.start(null);

        assertEquals(lastCheck, EyeGuideCFApp.getInstance().getRawPref("lastUpdateCheck"));
        assertEquals(BUNDLED, ContentLoader.getInstalledVersion(PackType.DATABASE));
    }

    @Test
    public void noNewerPackStartsStraightAway() throws Exception {
        // Same version as installed: nothing is offered, but the check is recorded and the app
        // starts.
        server.addPack(APP, "data", BUNDLED, zip("en/update.sql", RENAME_F01)).start();
        EgcfFragmentActivity main = AppRunner.start(null);

        assertNotNull(EyeGuideCFApp.getInstance().getRawPref("lastUpdateCheck"));
        assertEquals(BUNDLED, ContentLoader.getInstalledVersion(PackType.DATABASE));
        assertTrue(companyPage(main).contains("Acme Coatings GmbH"));
    }

    @Test
    public void errorReplyIsLoggedAndTheAppStarts() throws Exception {
        // the server does not know this app
        server.addPack(APP + "p", "data", NEWER, zip("en/update.sql", RENAME_F01)).start();
        AppRunner.start(null);

        // An error reply records no check time, and the server's message ends up in the log files.
        assertNull(EyeGuideCFApp.getInstance().getRawPref("lastUpdateCheck"));
        assertTrue(logText().contains("server returned error: error: unknown app " + APP));
    }

    @Test
    public void brokenZipKeepsTheOldContent() throws Exception {
        onWifi();
        StringBuilder text = new StringBuilder(RENAME_F01);
        // Seeded random text in base 36 is the same on every run but compresses poorly, so the zip
        // stays large; serving only its first half cuts into the entry data and drops the zip's
        // directory.
        for (Random r = new Random(1); text.length() < 8000; ) {
            text.append(Long.toString(r.nextLong(), 36));
        }
        byte[] whole = zip("en/update.sql", text.toString());
        server.addPack(APP, "data", NEWER, Arrays.copyOf(whole, whole.length / 2)).start();
        EgcfFragmentActivity main = AppRunner.start(null);

        assertEquals("The update failed. The guide goes on with its current content.", ShadowToast.getTextOfLatestToast());
        assertEquals(BUNDLED, ContentLoader.getInstalledVersion(PackType.DATABASE));
        assertFalse(new File(ContentLoader.getDirectory(PackType.DATABASE), Long.toString(NEWER)).exists());
        assertTrue(companyPage(main).contains("Acme Coatings GmbH"));
    }

    @Test
    public void redirectedRequestsAreTakenAsAborted() throws Exception {
        // as a Wi-Fi hotspot's login does
        server.addPack(APP, "data", NEWER, zip("en/update.sql", RENAME_F01)).setRedirect("http://localhost:18081/login").start();
        // A log file is planted to show that no upload took place: after the redirect it must
        // still exist and the server must hold no report.
        File log = new File(StorageManager.INSTANCE.getLogsDir(), "a_test_err_");
        Files.write(log.toPath(), "crash at start".getBytes(StandardCharsets.UTF_8));
        AppRunner.start(null);

        assertEquals(BUNDLED, ContentLoader.getInstalledVersion(PackType.DATABASE));
        assertTrue(server.getReports().isEmpty());
        assertTrue(log.exists());
    }

    // ---- helpers

    private static String companyPage(EgcfFragmentActivity main) {
        // Opens F01's detail page by link and returns all visible text, in which tests look for
        // the company's name.
        main.openUri(Uri.parse("paintexpo://companies?id=F01"));
        AppRunner.settle();
        return AppRunner.visibleTexts(main.getWindow().getDecorView());
    }

    private static String logText() throws Exception {
        StringBuilder text = new StringBuilder();
        // Reads every file in the logs directory as UTF-8 and joins them, so a message is found
        // whichever file holds it.
        for (File log : StorageManager.INSTANCE.getLogsDir().listFiles()) {
            text.append(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come as name, text pairs: zip("en/update.sql", RENAME_F01) gives one
            // entry; an odd count ends in ArrayIndexOutOfBoundsException at i + 1.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network, as the connectivity service reports it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static StartActivity launch(Intent intent) {
        // the device's id, as AppRunner sets it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The intent is pointed at StartActivity, and the activity is built and taken through
        // setup, that is created, started and resumed.
        intent.setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    /**
     * Polls until done holds: each round advances the main looper by 100 ms and sleeps 20 ms so
     * server and worker threads can progress. 300 rounds mean at least 6 s of real time and 30 s
     * of looper time before the test fails with "timed out".
     */
    private static void waitFor(BooleanSupplier done) {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 300 && !ok; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ok = done.getAsBoolean();
        }
        assertTrue("timed out", ok);
    }

    /** The yes/no dialog StartActivity shows next (the first-start notice has no buttons). */
    private static AlertDialog waitForDialog() {
        // All three conditions must hold, so any dialog shown earlier without buttons is waited
        // past.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The next activity the app starts. */
    private static Intent waitForStart() {
        // A one-element array lets the lambda hand out the intent; getNextStartedActivity removes
        // the intent it returns, so each call yields the next one.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static EgcfFragmentActivity waitForMain() {
        // The next started activity must be the main screen; it is built from that intent and
        // settled before use.
        Intent next = waitForStart();
        assertEquals(EgcfFragmentActivity.class.getName(), next.getComponent().getClassName());
        EgcfFragmentActivity main = Robolectric.buildActivity(EgcfFragmentActivity.class, next).setup().get();
        AppRunner.settle();
        return main;
    }
}
