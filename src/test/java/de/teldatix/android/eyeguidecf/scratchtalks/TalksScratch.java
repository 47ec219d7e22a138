package de.teldatix.android.eyeguidecf.scratchtalks;

import android.net.Uri;
import androidx.fragment.app.Fragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class TalksScratch {
    @Test
    public void run() throws Exception {
        if (System.getProperty("log") != null) ShadowLog.stream = System.out;
        if (System.getProperty("servers") != null) standin.server.StandInServers.startAll();
        String[] uris = System.getProperty("uris").split("[|]");
        EgcfFragmentActivity main = AppRunner.start(uris[0]);
        dump(main, uris[0]);
        for (int i = 1; i < uris.length; i++) {
            main.openUri(Uri.parse(uris[i]));
            AppRunner.settle();
            dump(main, uris[i]);
        }
    }
    static void dump(EgcfFragmentActivity main, String uri) {
        System.out.println("=== " + uri);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            System.out.println("fragment: " + f.getClass().getSimpleName() + " " + (f.getArguments() != null ? f.getArguments().getString("uri") : ""));
        System.out.println(AppRunner.visibleTexts(main.getWindow().getDecorView()));
        if (System.getProperty("tree") != null) tree(main.getWindow().getDecorView(), "");
    }
    static void tree(android.view.View v, String ind) {
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) {}
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup && !(v instanceof android.widget.AdapterView))
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) tree(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }
}
