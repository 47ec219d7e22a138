package de.teldatix.android.eyeguidecf.search.ui;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SearchProbe {
    static void print(android.view.View view, String indent) {
        if (view.getVisibility() != android.view.View.VISIBLE) return;
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) System.out.println(indent + "text: " + ((android.widget.TextView) view).getText());
        else if (view instanceof android.webkit.WebView) { System.out.println(indent + "web page: " + org.robolectric.Shadows.shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
            System.out.println(indent + "web data: " + org.robolectric.Shadows.shadowOf((android.webkit.WebView) view).getLastLoadedDataWithBaseURL()); }
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) print(((android.view.ViewGroup) view).getChildAt(i), indent + " ");
    }

    @Test
    public void probe() throws Exception {
        if (System.getProperty("log") != null) ShadowLog.stream = System.out;
        EgcfFragmentActivity main = AppRunner.start(System.getProperty("uri"));
        for (int i = 0; i < 5; i++) AppRunner.settle();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey().getName().contains("AsyncTask")) { System.out.println("THREAD " + e.getKey().getName()); for (StackTraceElement el : e.getValue()) System.out.println("   " + el); }
        }
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            System.out.println("fragment: " + f.getClass().getName() + " " + (f.getArguments() != null ? f.getArguments().getString("uri") : ""));
            if (f instanceof EntitySearchResultsFragment) {
                ViewPager p = ((EntitySearchResultsFragment) f).pager;
                if (p.getAdapter() != null)
                    for (int i = 0; i < p.getAdapter().getCount(); i++) System.out.println("tab " + p.getAdapter().getPageTitle(i));
            }
        }
        System.out.println(AppRunner.visibleTexts(main.getWindow().getDecorView()));
        if (System.getProperty("click") != null) {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof EntitySearchResultsFragment) {
                ViewPager p = ((EntitySearchResultsFragment) f).pager;
                p.setCurrentItem(Integer.parseInt(System.getProperty("tab", "0")));
                AppRunner.settle();
                android.widget.ListView lv = ((EntitySearchResultsFragment) f).pager.findViewWithTag(null);
                for (int i = 0; i < p.getChildCount(); i++) System.out.println("child " + p.getChildAt(i));
                lv = (android.widget.ListView) p.getChildAt(Integer.parseInt(System.getProperty("tab", "0")));
                int pos = Integer.parseInt(System.getProperty("click"));
                System.out.println("clicking " + lv.getAdapter().getItem(pos));
                lv.performItemClick(null, pos, 0);
            }
            for (int i = 0; i < 5; i++) AppRunner.settle();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) System.out.println("fragment: " + f.getClass().getName() + " " + (f.getArguments() != null ? f.getArguments().getString("uri") : ""));
            print(main.getWindow().getDecorView(), "");
        }
        android.view.View root = main.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(System.getProperty("screen", "/tmp/search-probe.png"))) { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        java.lang.reflect.Field fl = de.teldatix.android.eyeguidecf.AppLogger.class.getDeclaredField("recentLines"); fl.setAccessible(true);
        for (Object o : (java.util.List) fl.get(de.teldatix.android.eyeguidecf.AppLogger.getInstance())) System.out.println("LOG " + o);
        java.io.File[] fs = de.teldatix.android.eyeguidecf.StorageManager.INSTANCE.getLogsDir().listFiles();
        if (fs != null) for (java.io.File f : fs) System.out.println(new String(java.nio.file.Files.readAllBytes(f.toPath())));
    }
}
