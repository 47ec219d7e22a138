/*
 * Checks the rules behind favourites under Robolectric: each test starts the app on a deep link
 * through Screen, acts on it, and reads back what SyncManager holds. Taps on a detail title step
 * an item's stored state, and a note adds a bit on top; the tests check those numbers directly.
 * They also cover the default sort order per type, the text handed to the share intent, the empty
 * list and export, and the moment the favourite count becomes due again. SyncManager is a
 * singleton, so the tests read through the same instance the screens write to.
 */
package de.teldatix.android.eyeguidecf.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.heidelberg.paintexpo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import de.teldatix.android.eyeguidecf.activities.ManagedDialogShadow;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.favourite.db.DatedEntry;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.sort.SortOrder;

/**
 * The rules the favourites rest on: the state bits a tap sets, the sort orders of the lists, what
 * the text export holds, an empty favourites list, and when the overview page counts again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class FavouriteRulesTest {

    /**
     * Four taps on the same exhibitor record the state after each one; the sequence 4, 8, 2, 4
     * shows a cycle of three values, with the fourth tap back at the first.
     */
    @Test
    public void tapsCycleFavouriteCompletedAndDeletedAndKeepTheNoteBit() {
        Screen s = Screen.start("paintexpo://companies?id=F02");
        List<Integer> states = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            s.click(R.id.exhibitor_details_title);
            states.add(SyncManager.getInstance().getState("F02", Stand.class));
        }
        assertEquals("[4, 8, 2, 4]", states.toString());

        // a note is kept through the taps
        SyncManager.getInstance().setTextState("F02", Stand.class, "Brilliant Paints Ltd", "Ask for samples");
        // setTextState ORs 0x10 onto the current state: after the fourth tap the state was 4, so
        // it reads 4 | 0x10 = 20.
        assertEquals(4 | 0x10, (int) SyncManager.getInstance().getState("F02", Stand.class));
        // syncState steps only the low value, from 4 to 8, and keeps 0x10, giving 24; it returns
        // the new state, so one call both steps and reports.
        assertEquals(8 | 0x10, (int) SyncManager.getInstance().syncState("F02", Stand.class, "Brilliant Paints Ltd"));

        // without talk reminders a talk has no completed state: a second tap takes it off
        SyncManager.getInstance().setTalkReminders(false);
        // With talk reminders off the talk's cycle skips 8: two taps end at 2, where an exhibitor
        // would show 8 after two taps.
        s.open("paintexpo://talks?id=TK02");
        s.click(R.id.talk_details_title);
        s.click(R.id.talk_details_title);
        assertEquals(2, (int) SyncManager.getInstance().getState("TK02", Lecture.class));
    }

    @Test
    public void companyFavouritesAreSortedByHallAndBoothByDefault() {
        // The exhibitors are marked in an order unlike the expected one, so the list order can
        // come only from the sort and not from the order of marking.
        Screen s = Screen.start("paintexpo://companies?id=F05");
        s.click(R.id.exhibitor_details_title);
        s.open("paintexpo://companies?id=F03");
        s.click(R.id.exhibitor_details_title);
        s.open("paintexpo://companies?id=F02");
        s.click(R.id.exhibitor_details_title);

        assertEquals(SortOrder.HALL_AND_BOOTH, SyncManager.getInstance().getFavoriteSort(Stand.class));
        // Press releases keep the order of marking by default, while exhibitors default to hall
        // and booth.
        assertEquals(SortOrder.MANUAL, SyncManager.getInstance().getFavoriteSort(PressInfo.class));
        s.open("paintexpo://favorites?type=companies&title=Exhibitors");
        // listTexts gives one line per row, section headers included: header 1 with two
        // exhibitors, then header 2 with one.
        assertEquals("1\nBrilliant Paints Ltd\nColorado Spray Systems Inc.\n2\nEco Lacquer BV\n", s.listTexts());
    }

    @Test
    public void textExportListsEachTypeWithItsDetailsMarksAndNotes() {
        Screen s = Screen.start("paintexpo://companies?id=F02");
        SyncManager sync = SyncManager.getInstance();
        // Two syncState calls take the exhibitor from no state to 4 and then 8, which the export
        // shows with the trailing ✓.
        sync.syncState("F02", Stand.class, "Brilliant Paints Ltd");
        sync.syncState("F02", Stand.class, "Brilliant Paints Ltd");
        // A note with CRLF inside comes out as one indented line per note line.
        sync.setTextState("F02", Stand.class, "Brilliant Paints Ltd", "Samples\r\nPrices");
        // One syncState per other type is one step, enough to make each a favourite.
        sync.syncState("TK02", Lecture.class, "Powder coating on wood");
        sync.syncState("PI02", PressInfo.class, "Fine Powder shows low-temperature powder");
        sync.syncState("J01", de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job.class, "Coating chemist");
        sync.syncState("P03", de.teldatix.android.eyeguidecf.person.loader.PersonItem.class, "Chiara Rossi");

        s.open("paintexpo://favexport?title=Export");
        s.click(R.id.fragment_favourites_export_share_text_button);
        // The share button starts a chooser that carries the real intent as EXTRA_INTENT, so the
        // text is read from that inner intent.
        String text = shadowOf(s.main).getNextStartedActivity().<android.content.Intent>getParcelableExtra(android.content.Intent.EXTRA_INTENT)
                .getStringExtra(android.content.Intent.EXTRA_TEXT);
        // Each type is a heading, then its items as bullets indented by two tabs and their detail
        // lines by three, closed by two empty CRLF lines.
        assertEquals("Exhibitors:\r\n\t\t• Brilliant Paints Ltd ✓\r\n\t\t\t1 A20\r\n\t\t\tSamples\r\n\t\t\tPrices\r\n\r\n\r\n"
                + "Talks:\r\n\t\t• 3/16/27 11:00 AM - 11:45 AM:\r\n\t\t\tPowder coating on wood\r\n\t\t\tForum Hall 2\r\n\r\n\r\n"
                + "Press releases:\r\n\t\t• 3/1/27:\r\n\t\t\tFine Powder shows low-temperature powder\r\n\r\n\r\n"
                + "Jobs:\r\n\t\t• Coating chemist\r\n\t\t\tACME COATINGS GMBH\r\n\t\t\tHeidelberg\r\n\t\t\thttp://localhost:18082/jobs/j01\r\n\r\n\r\n"
                + "Persons:\r\n\t\t• Chiara Rossi\r\n\t\t\tApplication Engineer\r\n\t\t\tFine Powder Srl\r\n\t\t\tc.rossi@finepowder.example\r\n\r\n\r\n",
                text);
    }

    @Test
    public void anEmptyFavouriteListExplainsHowToAddFavourites() {
        // Nothing is marked in this test, so the list shows only its hint.
        Screen s = Screen.start("paintexpo://favorites?type=companies&title=Exhibitors");
        assertEquals("Tap the star next to an exhibitor to mark it as a favourite.\nTap it again to mark the exhibitor as visited.\n", s.texts());
        // A type with no favourites still gets its count call, with both numbers 0.
        assertTrue(s.overviewCounts().contains("setFavCount('company','0','0')"));
        s.open("paintexpo://favexport?title=Export");
        s.click(R.id.fragment_favourites_export_share_text_button);
        // With nothing marked the export shows a toast instead of starting a share intent.
        assertEquals("There are no favourites to export.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOverviewCountsAgainWhenARunningFavouriteTalkEnds() throws Exception {
        Screen s = Screen.start("paintexpo://talks?id=TK01");
        // a talk that runs now
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        long now = System.currentTimeMillis();
        // 1800000 ms is 30 minutes: the talk began half an hour ago and ends in half an hour, so
        // it is running when counted.
        Database.getInstance().execSqlWithArgs("INSERT INTO VORTRAEGE (ID, TITEL, S_ORDER, PARENT_ID, FLAGS, BEGINN, ENDE) VALUES ('TKNOW', 'Running talk', '99', '-1', 0, ?, ?)",
                new String[]{format.format(new Date(now - 1800000)), format.format(new Date(now + 1800000))});
        SyncManager.getInstance().syncState("TKNOW", Lecture.class, "Running talk");

        // the count of talks changes when it ends: the overview page counts again then, not before
        DatedEntry talks = SyncManager.getInstance().getTypeCount(Lecture.class, null);
        // The count's date is when the talk count next changes, which must be the running talk's
        // end; both sides are cut to whole seconds because the stored text has no milliseconds.
        assertEquals((now + 1800000) / 1000, talks.getDate().getTime() / 1000);
    }
}
