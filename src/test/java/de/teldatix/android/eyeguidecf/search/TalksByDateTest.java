/*
 * Checks the talk lists opened by talk URIs: a given day, a stand, a set of ids, the full list
 * with its jump to today, and the upcoming and on-now modes. Each test starts the activity on
 * 2027-03-17. The clock-dependent tests then move sample talks to times built from the current
 * clock with SampleTalks.move, and only after that open the list under test, so that list reads
 * the moved times. The open helper parses the URI, hands it to the activity and settles; sorted
 * lets assertions ignore list order.
 */
package de.teldatix.android.eyeguidecf.search;

import static de.teldatix.android.eyeguidecf.appointments.SampleTalks.listed;
import static de.teldatix.android.eyeguidecf.appointments.SampleTalks.minutesFromNow;
import static de.teldatix.android.eyeguidecf.appointments.SampleTalks.move;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.widget.ListView;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.appointments.SampleTalks;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The talk lists of talksHost (DateSearchList) on the sample fair. The upcoming and on-now modes and the jump to
 * today read the clock, so those tests move sample talks to times around now.
 */
@RunWith(RobolectricTestRunner.class)
public class TalksByDateTest {

    @Test
    public void talksOfADayAtAStandAndByIds() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?date=2027-03-17");
        assertEquals(Arrays.asList("TK04", "TK05", "TK06"), listed(main));

        open(main, "paintexpo://talks?atStand=S-1A10");
        // The talks at stand S-1A10 are listed in time order.
        assertEquals(Arrays.asList("TK01", "TK04", "TK08"), listed(main));

        open(main, "paintexpo://talks?ids=TK07,TK02");
        // The ids arrive as TK07,TK02 but TK02 is listed first, so the query order does not set
        // the list order.
        assertEquals(Arrays.asList("TK02", "TK07"), listed(main));
    }

    @Test
    public void fullListStartsAtTodaysFirstTalk() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?date=2027-03-17");
        // TK01 moves to yesterday and TK05 to later today, so TK05 is today's first talk; among
        // the listed talks it follows only TK01.
        move("TK01", minutesFromNow(-24 * 60), minutesFromNow(-23 * 60));
        move("TK05", beforeMidnight(), beforeMidnight());

        open(main, "paintexpo://talks");
        ListView list = SampleTalks.listView(main);
        int today = listed(main).indexOf("TK05");
        // The index counts listed talks only, while positionOf counts header rows too.
        assertEquals(1, today);
        // the row before today's first talk is the header of its day
        assertEquals(positionOf(list, "TK05") - 1, list.getSelectedItemPosition());
    }

    @Test
    public void upcomingListsTheRestOfTodayAndLongTalksStillRunning() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?date=2027-03-17");
        move("TK01", beforeMidnight(), beforeMidnight());
        // a short talk that has begun is over for the list; one of five hours with time left is not
        move("TK02", minutesFromNow(-10), minutesFromNow(35));
        move("TK03", minutesFromNow(-5 * 60), minutesFromNow(60));

        open(main, "paintexpo://talks?date=upcoming");
        // Only TK01 and TK03 are expected; sorting removes any dependence on list order.
        assertEquals(Arrays.asList("TK01", "TK03"), sorted(listed(main)));
    }

    @Test
    public void onNowListsTalksBeginningWithinAQuarterOfAnHour() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?date=2027-03-17");
        // TK01 and TK02 begin within 15 minutes either side of now; TK04 and TK05 begin 20 minutes
        // away and are not listed.
        move("TK01", minutesFromNow(10), minutesFromNow(50));
        move("TK02", minutesFromNow(-10), minutesFromNow(30));
        move("TK04", minutesFromNow(-20), minutesFromNow(20));
        move("TK05", minutesFromNow(20), minutesFromNow(60));

        open(main, "paintexpo://talks?date=onnow");
        assertEquals(Arrays.asList("TK01", "TK02"), sorted(listed(main)));
    }

    private static void open(EgcfFragmentActivity main, String uri) {
        main.openUri(Uri.parse(uri));
        AppRunner.settle();
    }

    /** Halfway between now and midnight: later today, whenever the test runs. */
    private static Date beforeMidnight() {
        // Midnight is the start of tomorrow, built by adding a day and zeroing hour, minute and
        // second; milliseconds are left as they are.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long now = System.currentTimeMillis();
        // Half the distance to midnight is added to now, and /1000*1000 cuts the offset to whole
        // seconds; at 20:00 this gives 22:00.
        return new Date(now + (midnight.getTimeInMillis() - now) / 2 / 1000 * 1000);
    }

    private static int positionOf(ListView list, String id) {
        // Returns the adapter position of the talk, header rows included, or -1 when it is absent;
        // the row just above it is its day header.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof de.teldatix.android.eyeguidecf.appointments.Lecture
                    && id.equals(((de.teldatix.android.eyeguidecf.appointments.Lecture) item).getKey())) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> sorted(List<String> ids) {
        // The list is sorted in place and the same object is returned.
        Collections.sort(ids);
        return ids;
    }
}
