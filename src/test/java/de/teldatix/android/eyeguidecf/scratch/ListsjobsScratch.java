package de.teldatix.android.eyeguidecf.scratch;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

// scratch explorer of helper listsjobs; deleted before the report
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ListsjobsScratch {
    @Test
    public void explore() throws Exception {
        if (System.getProperty("log") != null) ShadowLog.stream = System.out;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
        String[] uris = System.getProperty("uris").split("~~");
        EgcfFragmentActivity main = AppRunner.start(uris[0]);
        for (int i = 0; i < uris.length; i++) {
            if (i > 0) {
                try { main.openUri(Uri.parse(uris[i])); AppRunner.settle(); } catch (Throwable e) { e.printStackTrace(System.out); }
            }
            System.out.println("===== " + uris[i] + " title: " + main.getTitle());
            for (Fragment f : main.getSupportFragmentManager().getFragments()) System.out.println("fragment: " + f.getClass().getName());
            dump(main.getWindow().getDecorView(), "");
            printLogs(main.getFilesDir().getParentFile());
            printLogs(main.getExternalFilesDir(null));
        }
    }

    static void printLogs(java.io.File dir) throws Exception {
        if (dir == null || !dir.exists()) return;
        java.io.File[] fs = dir.listFiles();
        if (fs == null) return;
        for (java.io.File f : fs) {
            if (f.isDirectory()) printLogs(f);
            else if (f.getName().startsWith("a_")) {
                System.out.println("LOGFILE " + f + ":\n" + new String(java.nio.file.Files.readAllBytes(f.toPath())));
                f.delete();
            }
        }
    }

    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ListView) {
            ListAdapter a = ((ListView) v).getAdapter();
            System.out.println(ind + "LIST " + (a == null ? "no adapter" : a.getCount() + " rows"));
            if (a != null) for (int i = 0; i < a.getCount(); i++) {
                Object item = a.getItem(i);
                String t;
                try { t = AppRunner.visibleTexts(a.getView(i, null, (ViewGroup) v)).replace('\n', '|'); } catch (Throwable e) { t = "view failed " + e; }
                System.out.println(ind + "  row " + i + " " + (item == null ? "null" : item.getClass().getSimpleName()) + ": " + t);
            }
            return;
        }
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0)
            System.out.println(ind + "text: " + ((android.widget.TextView) v).getText());
        if (v instanceof android.webkit.WebView) System.out.println(ind + "web: " + org.robolectric.Shadows.shadowOf((android.webkit.WebView) v).getLastLoadedUrl());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
