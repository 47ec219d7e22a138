package de.teldatix.android.eyeguidecf.appointments;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.data.db.Database;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The talks of the sample fair as the tests of the talk screens see and move them. */
public final class SampleTalks {

    private SampleTalks() {
    }

    /** The fragment in the content pane of the main screen. */
    public static Fragment shown(EgcfFragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.egcf_content);
    }

    /** Gives a talk of the content database new times (the sample fair lies in 2027). */
    public static void move(String id, Date begin, Date end) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        Database.getInstance().execSqlWithArgs("UPDATE VORTRAEGE SET BEGINN = ?, ENDE = ? WHERE ID = ?",
                new String[]{format.format(begin), format.format(end), id});
    }

    /** Now moved by the given minutes, to the second. */
    public static Date minutesFromNow(int minutes) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, minutes);
        return c.getTime();
    }

    /** The ids of the talks the list of the content pane shows, in their order. */
    public static List<String> listed(EgcfFragmentActivity main) {
        ListAdapter adapter = listView(main).getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Lecture) {
                ids.add(((Lecture) adapter.getItem(i)).getKey());
            }
        }
        return ids;
    }

    public static ListView listView(EgcfFragmentActivity main) {
        return shown(main).getView().findViewById(R.id.fragment_entity_list_listview);
    }
}
