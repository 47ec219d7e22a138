package de.teldatix.android.eyeguidecf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the content pane of the main screen shows: the rows of its list (the texts of each row,
 * joined with "|") and its texts; waits for the pages' background loads.
 */
public final class Screens {

    private Screens() {
    }

    /** Lets the app run until the condition holds, at most about 40 s. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 12 && !condition.getAsBoolean(); i++) {
            AppRunner.settle();
        }
    }

    /** Opens the app URI as a link in the app does, then lets the app run. */
    public static void open(EgcfFragmentActivity activity, String uri) {
        activity.openUri(Uri.parse(uri));
        AppRunner.settle();
    }

    /** The app URI of the page in the content pane. */
    public static String page(AppCompatActivity activity) {
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.egcf_content);
        return page != null && page.getArguments() != null ? page.getArguments().getString("uri") : null;
    }

    public static View content(Activity activity) {
        return activity.findViewById(R.id.egcf_content);
    }

    /** The visible texts of the content pane, one a line. */
    public static String texts(Activity activity) {
        return AppRunner.visibleTexts(content(activity));
    }

    /** The list of the content pane, or null. */
    public static ListView list(Activity activity) {
        return findList(content(activity));
    }

    private static ListView findList(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The rows the list of the content pane shows; empty while it has none. */
    public static List<String> rows(Activity activity) {
        return rows(list(activity));
    }

    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list != null ? list.getAdapter() : null;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                rows.add(AppRunner.visibleTexts(adapter.getView(i, null, list)).trim().replace('\n', '|'));
            }
        }
        return rows;
    }

    /** Waits for the list of the content pane to show rows and returns them. */
    public static List<String> loadedRows(Activity activity) {
        until(() -> !rows(activity).isEmpty());
        return rows(activity);
    }

    /** Taps the first row of the content list that shows the text, then lets the app run. */
    public static void tapRow(Activity activity, String text) {
        tapRow(list(activity), text);
    }

    /** Taps the first row of the list that shows the text, then lets the app run. */
    public static void tapRow(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            for (String part : rows.get(i).split("\\|")) {
                if (part.equals(text)) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                    AppRunner.settle();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    /** Taps the visible view below root that shows the text (or its clickable parent), then lets the app run. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text + ":\n" + AppRunner.visibleTexts(root));
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppRunner.settle();
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
