package de.teldatix.android.eyeguidecf.favourites;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.heidelberg.paintexpo.R;

import java.lang.reflect.Field;
import java.util.Map;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.database.DataStore;

/** What the favourites tests do on the main screen: open app URIs, tap views and menu items, wait for the screen. */
final class Screen {

    final EgcfFragmentActivity main;

    private Screen(EgcfFragmentActivity main) {
        this.main = main;
    }

    static Screen start(String uri) {
        freshProcess();
        return new Screen(AppRunner.start(uri));
    }

    /**
     * Starts the app from the launcher as AppRunner.start does, and answers the question that the
     * start screen asks on the way (the dialog that shows the text) with the button.
     */
    static Screen startAnswering(String question, int button) {
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
        Robolectric.buildActivity(StartActivity.class, launcher).setup();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && textsOf(ShadowDialog.getLatestDialog()).contains(question));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            settle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the main activity was not started", next);
        EgcfFragmentActivity main = Robolectric.buildActivity(EgcfFragmentActivity.class, next).setup().get();
        settle();
        return new Screen(main);
    }

    /**
     * Each test runs the app as a new process would: the app's singletons that an earlier test in
     * this JVM left behind (favourite state cache, routes, storage paths, database connection) go.
     */
    static void freshProcess() {
        try {
            for (String name : new String[]{"AppLogger", "data.sync.SyncManager", "data.sync.MapManager", "content.TimedNotificationManager",
                    "content.AdManager", "util.AnalyticsTracker", "cache.CacheManager", "net.request.cache.ResponseCache"}) {
                Field instance = Class.forName("de.teldatix.android.eyeguidecf." + name).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Field externalDir = StorageManager.class.getDeclaredField("externalDir");
            externalDir.setAccessible(true);
            externalDir.set(StorageManager.INSTANCE, null);
            // the file provider keeps the folders of the process it first served
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DataStore.INSTANCE.close();
    }

    /**
     * Runs the main looper and waits for the app's background tasks until the tasks have been done
     * for a number of rounds in a row (quicker than a fixed number of rounds).
     */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                quiet = 0;
            } else {
                quiet++;
            }
        }
    }

    /** Lets the app run until the condition holds. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
        assertTrue("the screen did not get there", condition.getAsBoolean());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void open(String uri) {
        main.openUri(Uri.parse(uri));
        settle();
    }

    View content() {
        return main.findViewById(R.id.egcf_content);
    }

    String texts() {
        return AppRunner.visibleTexts(content());
    }

    void click(int id) {
        View view = main.findViewById(id);
        assertNotNull(main.getResources().getResourceEntryName(id), view);
        // a screen still loading has not hooked up its buttons yet
        until(view::hasOnClickListeners);
        view.performClick();
        settle();
    }

    /** Taps the view without waiting for it to be hooked up (a radio button reports to its group). */
    void tap(int id) {
        main.findViewById(id).performClick();
        settle();
    }

    void menu(int id) {
        main.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    ListView list() {
        return find(content(), ListView.class);
    }

    /** The texts of all rows of the list, also those scrolled out of sight. */
    String listTexts() {
        ListView list = list();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.append(AppRunner.visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        return texts.toString();
    }

    /** The list row that shows the text. */
    View row(String text) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + text + " in " + AppRunner.visibleTexts(list));
        return null;
    }

    /** Taps the view that shows the text (or the nearest clickable view around it). */
    void clickText(String text) {
        View view = withText(content(), text);
        assertNotNull("no " + text + " in " + texts(), view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String textsOf(Dialog dialog) {
        return AppRunner.visibleTexts(dialog.getWindow().getDecorView());
    }

    /** Forgets the activities that the app has started so far. */
    void clearStarted() {
        while (shadowOf(main).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Taps the favourite star of the list row that shows the text. */
    void star(String text) {
        row(text).findViewById(R.id.static_ui_element_list_item_mode_image).performClick();
        settle();
    }

    /**
     * In edit mode: takes the row that shows the text by its handle and drags it the given number
     * of rows down.
     */
    void drag(String text, int rows) {
        ListView list = list();
        View row = row(text);
        View handle = row.findViewById(R.id.static_ui_element_list_item_mode_image);
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        int[] listAt = new int[2];
        list.getLocationOnScreen(listAt);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        int from = indexOf(list, text);
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - listAt[0], y - listAt[1], 0));
        float moved = 0;
        for (int k = 1; k <= 10 * rows && indexOf(list, text) < from + rows; k++) {
            moved = k * row.getHeight() / 5f;
            list.onTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, x - listAt[0], y - listAt[1] + moved, 0));
            settle();
        }
        list.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x - listAt[0], y - listAt[1] + moved, 0));
        settle();
    }

    private static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.visibleTexts(list.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The page of the content pane has loaded: its web view tells its client, as the browser engine does. */
    WebView pageLoaded() {
        WebView web = find(content(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        settle();
        return web;
    }

    /** Opens the favourites overview page and returns the script with which the app fills in the counts. */
    String overviewCounts() {
        open("paintexpo://webview/favorites.html?isIndex=1&title=Favourites");
        String script = shadowOf(pageLoaded()).getLastEvaluatedJavascript();
        assertNotNull(script);
        return script;
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
