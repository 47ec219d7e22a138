/*
 * Checks the theme talk page with day tabs: the tabs built for a theme, switching tabs, and a talk
 * over several days shown as one piece per day. It also covers the search field replacing the tabs
 * while it holds text, and theme ids given as a list, which get no tabs. The days helper reads the
 * radio group of tabs from the fragment shown at the time. The times helper formats the begin and
 * end of a listed talk with TIME, so the piece of a multi-day talk can be compared as text.
 */
package de.teldatix.android.eyeguidecf.search;

import static de.teldatix.android.eyeguidecf.appointments.SampleTalks.listed;
import static de.teldatix.android.eyeguidecf.appointments.SampleTalks.move;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.appointments.SampleTalks;
import de.teldatix.android.eyeguidecf.entitylist.ThemesFragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The talks of a theme in day tabs (themesTalksHost with dateFilter: ThemesFragment, EventsByDateList). */
@RunWith(RobolectricTestRunner.class)
public class TalksByThemeAndDayTest {

    /**
     * Locale.ROOT keeps parsing and formatting independent of the device locale; both use the
     * default time zone, so parsed and formatted times match.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    @Test
    public void talksOfAThemeInDayTabs() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://themestalks?id=T1&dateFilter=days");
        assertTrue(SampleTalks.shown(main) instanceof ThemesFragment);
        RadioGroup days = days(main);
        // T1's talks fall on three days, so there are three tabs; the first is checked and shows
        // TK01 and TK02.
        assertEquals(3, days.getChildCount());
        assertTrue(((RadioButton) days.getChildAt(0)).isChecked());
        assertEquals(Arrays.asList("TK01", "TK02"), listed(main));

        // Clicking the second tab and settling replaces the list with that day's talks.
        days.getChildAt(1).performClick();
        AppRunner.settle();
        assertEquals(Arrays.asList("TK05"), listed(main));
    }

    @Test
    public void talkOverSeveralDaysIsCutIntoOnePiecePerDay() throws Exception {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?id=TK08");
        // TK08 is moved to run from 18:00 on the 16th to noon on the 18th before the theme page is
        // opened, so the page reads the new times.
        move("TK08", TIME.parse("2027-03-16 18:00:00"), TIME.parse("2027-03-18 12:00:00"));

        main.openUri(Uri.parse("paintexpo://themestalks?id=T1&dateFilter=days"));
        AppRunner.settle();
        assertEquals(Arrays.asList("TK01", "TK02", "TK08"), listed(main));
        // On the first day the piece ends at 23:59:59, the last second of that day.
        assertEquals("2027-03-16 18:00:00 2027-03-16 23:59:59", times(main, "TK08"));

        days(main).getChildAt(1).performClick();
        AppRunner.settle();
        // On the middle day the piece covers the whole day and, starting at midnight, is listed
        // before TK05.
        assertEquals(Arrays.asList("TK08", "TK05"), listed(main));
        assertEquals("2027-03-17 00:00:00 2027-03-17 23:59:59", times(main, "TK08"));

        days(main).getChildAt(2).performClick();
        AppRunner.settle();
        assertEquals(Arrays.asList("TK08"), listed(main));
        // On the last day the piece starts at midnight and keeps the real end.
        assertEquals("2027-03-18 00:00:00 2027-03-18 12:00:00", times(main, "TK08"));
    }

    @Test
    public void searchLeavesTheDayTabsForAllDaysAndClearingItComesBack() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://themestalks?id=T1&dateFilter=days");
        EditText search = SampleTalks.shown(main).getView().findViewById(R.id.fragment_entity_list_text_filter);
        // Text in the search field removes every day tab and searches all days, so only TK08
        // matches "Closing".
        search.setText("Closing");
        AppRunner.settle();
        assertEquals(0, days(main).getChildCount());
        assertEquals(Arrays.asList("TK08"), listed(main));

        // Clearing the search brings back the three tabs with the first day's talks.
        search.setText("");
        AppRunner.settle();
        assertEquals(3, days(main).getChildCount());
        assertEquals(Arrays.asList("TK01", "TK02"), listed(main));
    }

    @Test
    public void themesByIdsWithADateFilterAreListedWithoutDays() {
        // With ids instead of an id, the page still uses ThemesFragment but builds no tabs, hides
        // the timeline wrapper and lists the two themes by name.
        EgcfFragmentActivity main = AppRunner.start("paintexpo://themestalks?ids=T11,T12&dateFilter=days");
        assertTrue(SampleTalks.shown(main) instanceof ThemesFragment);
        assertEquals(0, days(main).getChildCount());
        assertEquals(View.GONE, SampleTalks.shown(main).getView().findViewById(R.id.fragment_entity_list_listview_timeline_wrapper).getVisibility());
        String texts = AppRunner.visibleTexts(SampleTalks.listView(main));
        assertTrue(texts, texts.contains("Liquid coatings") && texts.contains("Powder coatings"));
    }

    private static RadioGroup days(EgcfFragmentActivity main) {
        return SampleTalks.shown(main).getView().findViewById(R.id.fragment_talks_themes_calendar_timeline_group);
    }

    /** Begin and end of the listed piece of a talk. */
    private static String times(EgcfFragmentActivity main, String id) {
        // Returns the times of the first Lecture with the key, or null when none is listed; a day
        // tab's adapter holds only that day's piece.
        ListAdapter adapter = SampleTalks.listView(main).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Lecture && id.equals(((Lecture) adapter.getItem(i)).getKey())) {
                Lecture piece = (Lecture) adapter.getItem(i);
                return TIME.format(piece.getBeginDate()) + " " + TIME.format(piece.getEndDate());
            }
        }
        return null;
    }
}
