package de.teldatix.android.eyeguidecf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import standin.server.StandInServers;

/**
 * Starts the app in its host, Robolectric, the way Android does: the Application of the manifest,
 * then the launcher StartActivity with a MAIN intent, or a VIEW intent for -Duri=...; idles until
 * the main activity shows, prints what it shows and writes target/screen.png. The stand-ins of the
 * outside servers run beside it; -Dlog=1 prints the app's log. The start command of the README
 * runs it; tests use {@link #start(String)}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        if (System.getProperty("log") != null) {
            ShadowLog.stream = System.out;
        }
        StandInServers.startAll();
        EgcfFragmentActivity main = start(System.getProperty("uri"));
        System.out.println("activity: " + main.getClass().getName() + " title: " + main.getTitle());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            System.out.println("fragment: " + f.getClass().getName() + " " + (f.getArguments() != null ? f.getArguments().getString("uri") : ""));
        }
        print(main.getWindow().getDecorView(), "");
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        if (System.getProperty("log") != null) {
            for (File dir : new File[] {StorageManager.INSTANCE.getLogsDir(), StorageManager.INSTANCE.getInternalLogsDir()}) {
                File[] logs = dir != null ? dir.listFiles() : null;
                for (int i = 0; logs != null && i < logs.length; i++) {
                    System.out.println("log " + logs[i] + ":\n" + new String(java.nio.file.Files.readAllBytes(logs[i].toPath())));
                }
            }
        }
    }

    /** Starts the app from the launcher (uri null) or with a VIEW intent and returns the main activity. */
    public static EgcfFragmentActivity start(String uri) {
        Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        // The device's id, which a real device always has.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Robolectric.buildActivity(StartActivity.class, intent).setup();
        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && !EgcfFragmentActivity.class.getName().equals(next.getComponent().getClassName())) {
                System.out.println("started first: " + next);
                next = null;
            }
        }
        if (next == null) {
            throw new AssertionError("the main activity was not started");
        }
        EgcfFragmentActivity main = Robolectric.buildActivity(EgcfFragmentActivity.class, next).setup().get();
        settle();
        return main;
    }

    /** Lets the main looper and the background tasks run until the screen is quiet. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views below the view, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
