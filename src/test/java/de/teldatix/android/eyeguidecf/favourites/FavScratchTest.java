package de.teldatix.android.eyeguidecf.favourites;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.fragments.WebPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavScratchTest {
    EgcfFragmentActivity main;

    void detail(String uri, int buttonId, EntityType type, String id) {
        try {
            main.openUri(Uri.parse(uri));
            AppRunner.settle();
            View b = main.findViewById(buttonId);
            System.out.println("DETAIL " + uri + " button " + (b != null) + " texts " + AppRunner.visibleTexts(main.findViewById(R.id.egcf_content)).replace('\n', '|'));
            if (b != null) {
                b.performClick();
                AppRunner.settle();
            }
            System.out.println("STATE " + uri + " = " + SyncManager.getInstance().getState(id, type.getEntityClass()));
        } catch (Throwable t) {
            System.out.println("FAIL " + uri);
            t.printStackTrace(System.out);
        }
    }

    interface Step { void run() throws Exception; }

    void step(String name, Step r) {
        try {
            r.run();
        } catch (Throwable t) {
            System.out.println("FAIL " + name);
            t.printStackTrace(System.out);
        }
    }

    static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T r = find(g.getChildAt(i), c);
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void scratch() throws Exception {
        if (System.getProperty("log") != null) ShadowLog.stream = System.out;
        long t0 = System.currentTimeMillis();
        main = AppRunner.start("paintexpo://companies?id=F01");
        System.out.println("STARTED in " + (System.currentTimeMillis() - t0));
        detail("paintexpo://companies?id=F01", R.id.exhibitor_details_title, EntityType.COMPANY, "F01");
        detail("paintexpo://products?id=PR01", R.id.product_details_title, EntityType.PRODUCT, "PPR01");
        step("licence", () -> {
            main.openUri(Uri.parse("paintexpo://licenses?title=Licences"));
            AppRunner.settle();
            android.widget.ListView lv = find(main.findViewById(R.id.egcf_content), android.widget.ListView.class);
            for (int i = 0; i < lv.getChildCount(); i++) {
                View m = lv.getChildAt(i).findViewById(R.id.static_ui_element_list_item_mode_image);
                System.out.println("ROW " + i + " " + AppRunner.visibleTexts(lv.getChildAt(i)).replace('\n', '|') + " mode " + (m != null && m.isClickable()));
            }
            View m = lv.getChildAt(1).findViewById(R.id.static_ui_element_list_item_mode_image);
            m.performClick();
            System.out.println("STATE L1 " + SyncManager.getInstance().getState("L1", EntityType.LICENSE.getEntityClass()));
        });
        step("theme", () -> {
            main.openUri(Uri.parse("paintexpo://themescompanies?id=T1&title=Coatings"));
            AppRunner.settle();
            android.widget.ListView lv = find(main.findViewById(R.id.egcf_content), android.widget.ListView.class);
            for (int i = 0; i < lv.getChildCount(); i++) {
                View m = lv.getChildAt(i).findViewById(R.id.static_ui_element_list_item_mode_image);
                System.out.println("ROW " + i + " " + AppRunner.visibleTexts(lv.getChildAt(i)).replace('\n', '|') + " mode " + (m != null && m.isClickable()));
            }
        });
        step("bookmark", () -> {
            main.openUri(Uri.parse("paintexpo://webview/visitor_info.html?title=Visitor%20information"));
            AppRunner.settle();
            Fragment page = WebPages.current(main);
            WebPages.finishLoading(page);
            main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.default_menu_add_to_favorites));
            AppRunner.settle();
            System.out.println("BOOKMARKS " + SyncManager.getInstance().getTypeCount(EntityType.HTML.getEntityClass(), null).getPage());
        });
        step("favhtml", () -> {
            main.openUri(Uri.parse("paintexpo://webview/favorites.html?isIndex=1"));
            AppRunner.settle();
            Fragment page = WebPages.current(main);
            WebPages.finishLoading(page);
            System.out.println("JS " + shadowOf(WebPages.webView(page)).getLastEvaluatedJavascript());
            System.out.println("LOADED " + WebPages.lastLoaded(page));
        });
        step("complist", () -> {
            main.openUri(Uri.parse("paintexpo://favorites?type=companies&title=Exhibitors"));
            AppRunner.settle();
            System.out.println("COMPLIST " + AppRunner.visibleTexts(main.findViewById(R.id.egcf_content)).replace('\n', '|'));
            main.openUri(Uri.parse("paintexpo://favorites?type=products&title=Products"));
            AppRunner.settle();
            System.out.println("PRODLIST " + AppRunner.visibleTexts(main.findViewById(R.id.egcf_content)).replace('\n', '|'));
            main.openUri(Uri.parse("paintexpo://favorites?type=licenses&title=L"));
            AppRunner.settle();
            System.out.println("LICLIST " + AppRunner.visibleTexts(main.findViewById(R.id.egcf_content)).replace('\n', '|'));
            main.openUri(Uri.parse("paintexpo://favorites?type=bookmarks&title=L"));
            AppRunner.settle();
            System.out.println("BMLIST " + AppRunner.visibleTexts(main.findViewById(R.id.egcf_content)).replace('\n', '|'));
            main.openUri(Uri.parse("paintexpo://favorites?type=lectures&title=L"));
            AppRunner.settle();
            System.out.println("TALKLIST " + AppRunner.visibleTexts(main.findViewById(R.id.egcf_content)).replace('\n', '|'));
        });
        step("note", () -> {
            main.openUri(Uri.parse("paintexpo://notes?id=F02&type=companies"));
            AppRunner.settle();
            System.out.println("NOTE " + AppRunner.visibleTexts(main.findViewById(R.id.egcf_content)).replace('\n', '|'));
            ((android.widget.EditText) main.findViewById(R.id.notes_text_note_edit)).setText("Ask about primers");
            main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.default_menu_save_note));
            AppRunner.settle();
            System.out.println("NOTESTATE " + SyncManager.getInstance().getState("F02", EntityType.COMPANY.getEntityClass()) + " " + SyncManager.getInstance().getText("F02", EntityType.COMPANY.getEntityClass()));
            System.out.println("AFTER NOTE " + main.getCurrentUri());
        });
        step("export", () -> {
            main.openUri(Uri.parse("paintexpo://favexport?title=Export"));
            AppRunner.settle();
            System.out.println("EXPORT " + AppRunner.visibleTexts(main.findViewById(R.id.egcf_content)).replace('\n', '|'));
            main.findViewById(R.id.fragment_favourites_export_share_text_button).performClick();
            AppRunner.settle();
            android.content.Intent i = shadowOf(main).getNextStartedActivity();
            System.out.println("SHARE " + i + " " + (i != null ? i.getExtras() : null));
            if (i != null && i.getParcelableExtra(android.content.Intent.EXTRA_INTENT) != null) {
                android.content.Intent in = i.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
                System.out.println("SHARETEXT " + in.getStringExtra(android.content.Intent.EXTRA_TEXT));
            }
            main.findViewById(R.id.fragment_favourites_export_share_zip_button).performClick();
            AppRunner.settle();
            i = shadowOf(main).getNextStartedActivity();
            System.out.println("SHAREZIP " + i + " " + (i != null ? i.getExtras() : null));
        });
        System.out.println("DONE in " + (System.currentTimeMillis() - t0));
        if (System.getProperty("log") != null) logs();
    }

    static void logs() throws Exception {
        for (java.io.File dir : new java.io.File[] {de.teldatix.android.eyeguidecf.StorageManager.INSTANCE.getLogsDir(), de.teldatix.android.eyeguidecf.StorageManager.INSTANCE.getInternalLogsDir()}) {
            java.io.File[] logs = dir != null ? dir.listFiles() : null;
            for (int i = 0; logs != null && i < logs.length; i++) {
                System.out.println("log " + logs[i] + ":\n" + new String(java.nio.file.Files.readAllBytes(logs[i].toPath())));
            }
        }
    }
}
