/*
 * Exercises the talk detail: the fields it shows, the calendar export, the voting link, the way
 * between a session and its talks, the rating and the registration. The rating tests move a talk
 * relative to the current clock with SampleTalks.move before opening its detail by uri, because
 * the window for rating depends on how much of the talk has passed. Two local servers, one for
 * ratings and one for registrations, are made for each test, started only by the tests that need
 * them and stopped after every test. AppRunner.settle follows every action so queued work and
 * server calls are done before anything is asserted.
 */
package de.teldatix.android.eyeguidecf.detail;

import static de.teldatix.android.eyeguidecf.appointments.SampleTalks.minutesFromNow;
import static de.teldatix.android.eyeguidecf.appointments.SampleTalks.move;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.Screens;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.appointments.SampleTalks;
import de.teldatix.android.eyeguidecf.fragments.WebPages;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.EventRegistrationServer;
import standin.server.ReviewServer;

/**
 * The talk detail (talksHost?id=) on the sample fair: what it shows, the rating of a talk and the registration for
 * it. A rating may only be sent once half the talk (at most 30 minutes) is over, so those tests move a talk to now.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkDetailsFragmentTest {

    /**
     * JUnit makes a new instance for each test, so each test gets fresh servers with no ratings or
     * registrations left over.
     */
    private final ReviewServer reviews = new ReviewServer(18087);
    /**
     * Loaded with the sample events, so the registration tests find their talks on the server.
     */
    private final EventRegistrationServer registrations = new EventRegistrationServer(18084).addSampleEvents();

    @After
    public void stopServers() {
        reviews.stop();
        registrations.stop();
    }

    @Test
    public void detailShowsTimePlacePeopleHostsAndFilesAndGoesToTheCalendar() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?id=TK01");
        // All visible texts of the window are read at once; each expected field is then checked as
        // a substring.
        String texts = AppRunner.visibleTexts(main.getWindow().getDecorView());
        for (String shown : new String[]{"Opening keynote: the future of coatings", "Welcome to the fair", "Keynote",
                "3/16/27 9:30 AM - 10:30 AM", "Forum Hall 1", "Anna Berger", "Daniel Meier", "Acme Coatings GmbH",
                "Keynote slides"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }

        // The export starts a calendar intent, identified here by its event type and the title
        // extra.
        main.findViewById(R.id.talk_details_export_talk).performClick();
        Intent calendar = shadowOf(main).getNextStartedActivity();
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals("Opening keynote: the future of coatings", calendar.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void keynoteOnItsDayOpensTheVotingSiteOfItsCategory() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?date=2027-03-16");
        // The keynote is moved to run from now for an hour before its detail opens, so the detail
        // sees it running now.
        move("TK01", minutesFromNow(0), minutesFromNow(60));
        main.openUri(Uri.parse("paintexpo://talks?id=TK01"));
        AppRunner.settle();
        main.findViewById(R.id.talk_details_voting).performClick();
        AppRunner.settle();
        // The voting page is loaded into the web view of the fragment now shown, and its address
        // ends in the keynote's category.
        assertEquals("http://localhost:18082/voting/keynote", WebPages.lastLoaded(SampleTalks.shown(main)));
    }

    @Test
    public void sessionLeadsToItsTalksAndBack() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?id=TK03");
        // The sub-talks container lists the talks of the session; clicking one replaces the detail
        // with that talk.
        View subTalks = main.findViewById(R.id.talk_details_sub_talks_container);
        assertTrue(AppRunner.visibleTexts(subTalks).contains("Pressure and flow"));

        clickText(subTalks, "Nozzles and air caps");
        // shownTalk reads the id out of the shown fragment's uri argument.
        assertEquals("TK03.1", shownTalk(main));
        TextView session = main.findViewById(R.id.talk_details_parent_talk);
        assertEquals("Session: Workshop: spray gun set-up", session.getText().toString());
        session.performClick();
        AppRunner.settle();
        assertEquals("TK03", shownTalk(main));
    }

    @Test
    public void ratingGoesToTheReviewServerWhenItCan() throws Exception {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?date=2027-03-17");
        // Started 40 minutes ago and ending in 5: 40 of 45 minutes have passed, more than half and
        // more than 30, so a rating may be sent.
        move("TK02", minutesFromNow(-40), minutesFromNow(5));
        main.openUri(Uri.parse("paintexpo://talks?id=TK02"));
        AppRunner.settle();

        View sendButton = main.findViewById(R.id.talk_details_reviews_button);
        // Sending stays disabled until a star and an answer are chosen.
        assertFalse(sendButton.isEnabled());
        // The third star gives the first answer 3 and the "Good" option the second answer 2, as
        // the answers the server receives show.
        tapStar(main, R.id.detail_view_review_star3);
        clickText(main.findViewById(R.id.talk_details_reviews_container), "Good");
        ((EditText) main.findViewById(R.id.talk_details_reviews_comment_edit_text)).setText("Clear and useful");
        assertTrue(sendButton.isEnabled());
        // no server yet: the rating waits in the queue
        sendButton.performClick();
        AppRunner.settle();
        // The thanks appear although nothing was sent, as the rating waits in the queue.
        assertEquals("Thank you for your rating", ((TextView) sendButton).getText().toString());

        // the next start of the app sends it
        reviews.start();
        main = AppRunner.start("paintexpo://talks?date=2027-03-16");
        // Polls up to 50 times with 100 ms pauses, about 5 seconds, for the queued rating to
        // arrive.
        for (int i = 0; i < 50 && reviews.getReviews().isEmpty(); i++) {
            Thread.sleep(100);
        }
        List<JSONObject> received = reviews.getReviews();
        assertEquals(1, received.size());
        assertEquals("TK02", received.get(0).getString("talk"));
        assertEquals("[3,2]", received.get(0).getJSONArray("answers").toString());
        assertEquals("Clear and useful", received.get(0).getString("comment"));
        // a talk is rated once
        main.openUri(Uri.parse("paintexpo://talks?id=TK02"));
        AppRunner.settle();
        // Once sent, the rating section is hidden for that talk.
        assertEquals(View.GONE, main.findViewById(R.id.talk_details_reviews_container).getVisibility());
    }

    @Test
    public void ratingWithAnalyticsOffReachesNoAnalyticsService() throws Exception {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?date=2027-03-17");
        move("TK02", minutesFromNow(-40), minutesFromNow(5));
        main.openUri(Uri.parse("paintexpo://talks?id=TK02"));
        AppRunner.settle();

        tapStar(main, R.id.detail_view_review_star3);
        clickText(main.findViewById(R.id.talk_details_reviews_container), "Good");
        ((EditText) main.findViewById(R.id.talk_details_reviews_comment_edit_text)).setText("Clear and useful");
        main.findViewById(R.id.talk_details_reviews_button).performClick();
        AppRunner.settle();
        // the trackers are built on the first hit sent
        Field matomo = AnalyticsTracker.class.getDeclaredField("matomoTracker");
        matomo.setAccessible(true);
        assertNull(matomo.get(AnalyticsTracker.getInstance()));
    }

    @Test
    public void ratingBeforeHalfOfTheTalkIsRefused() throws Exception {
        reviews.start();
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?date=2027-03-17");
        // a talk of an hour: ratings open after 30 minutes
        move("TK02", minutesFromNow(-25), minutesFromNow(35));
        main.openUri(Uri.parse("paintexpo://talks?id=TK02"));
        AppRunner.settle();

        tapStar(main, R.id.detail_view_review_star5);
        clickText(main.findViewById(R.id.talk_details_reviews_container), "Fair");
        main.findViewById(R.id.talk_details_reviews_button).performClick();
        AppRunner.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal is a dialog, and the button stays enabled so the rating can be sent later.
        assertEquals("Too early", shadowOf(dialog).getTitle().toString());
        assertTrue(main.findViewById(R.id.talk_details_reviews_button).isEnabled());
        // The pause gives a send time to reach the running server before checking it got nothing.
        Thread.sleep(300);
        assertTrue(reviews.getReviews().toString(), reviews.getReviews().isEmpty());
    }

    @Test
    public void registrationForATalkAndItsCancellation() throws Exception {
        registrations.start();
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?date=2027-03-17");
        main.openUri(Uri.parse("paintexpo://talks?id=TK04"));
        AppRunner.settle();
        TextView button = main.findViewById(R.id.talk_details_reservation_button);
        TextView text = main.findViewById(R.id.talk_details_reservation_text);
        assertEquals("Register", button.getText().toString());

        button.performClick();
        enterName("Ida", "Lang");
        // The server keeps registrations per event, keyed by the device's id, with first and last
        // name joined by a space.
        assertEquals("Ida Lang", registrations.getRegistrations("samplefair", "TK04").get("0123456789abcdef"));
        assertEquals("Cancel registration", button.getText().toString());
        assertEquals("You are registered for this event.", text.getText().toString());

        // A second click on the same button cancels, which removes the entry from the server.
        button.performClick();
        AppRunner.settle();
        assertTrue(registrations.getRegistrations("samplefair", "TK04").isEmpty());
        assertEquals("Register", button.getText().toString());
    }

    @Test
    public void registrationWithoutAFirstNameKeepsTheNameDialogOpen() throws Exception {
        registrations.start();
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?date=2027-03-17");
        main.openUri(Uri.parse("paintexpo://talks?id=TK04"));
        AppRunner.settle();
        main.findViewById(R.id.talk_details_reservation_button).performClick();
        AlertDialog names = ShadowAlertDialog.getLatestAlertDialog();

        enterName("", "Lang");
        // An empty first name keeps the dialog open, so enterName fills the same dialog again
        // below.
        assertTrue(names.isShowing());
        enterName("Ida", "Lang");
        assertEquals("Ida Lang", registrations.getRegistrations("samplefair", "TK04").get("0123456789abcdef"));
    }

    @Test
    public void registrationForATalkThatFilledUpMeanwhileShowsTheServersAnswer() throws Exception {
        // TK06 gets one place only, so one registration from another device fills it.
        registrations.addEvent("samplefair", "TK06", 1).start();
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?date=2027-03-17");
        main.openUri(Uri.parse("paintexpo://talks?id=TK06"));
        AppRunner.settle();
        TextView button = main.findViewById(R.id.talk_details_reservation_button);
        assertEquals("Register", button.getText().toString());
        // another visitor takes the last place
        registrations.register("samplefair", "TK06", "another-device", "Max", "Muster");

        button.performClick();
        enterName("Ida", "Lang");
        // The server's refusal shows in an error dialog, and the detail switches its text and its
        // button to the fully booked state.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The event is fully booked.", shadowOf(error).getMessage().toString());
        assertEquals("This event is fully booked.",
                ((TextView) main.findViewById(R.id.talk_details_reservation_text)).getText().toString());
        assertEquals("Check status", button.getText().toString());
        // One entry left shows only the other visitor's registration stands.
        assertEquals(1, registrations.getRegistrations("samplefair", "TK06").size());
    }

    private static void enterName(String first, String last) {
        // Fills the newest alert dialog, which is the name dialog still open from the registration
        // click.
        AlertDialog names = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) names.findViewById(R.id.et_dialog_reservation_first_name)).setText(first);
        ((EditText) names.findViewById(R.id.et_dialog_reservation_last_name)).setText(last);
        names.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the registration call to the server finish before the caller asserts on
        // it.
        AppRunner.settle();
    }

    private static String shownTalk(EgcfFragmentActivity main) {
        // The talk id is the id query parameter of the fragment's uri argument, e.g. TK03.1 after
        // opening the first sub-talk.
        return Uri.parse(SampleTalks.shown(main).getArguments().getString("uri")).getQueryParameter("id");
    }

    /** Clicks the text view below the view whose text is the given one. */
    private static void clickText(View view, String text) {
        View found = Screens.find(view, text);
        // Fails with the searched text as message when no view below carries it.
        assertTrue(text, found != null);
        found.performClick();
        AppRunner.settle();
    }

    /** A finger on the middle of a star of the first rating. */
    private static void tapStar(EgcfFragmentActivity main, int starId) {
        View star = main.findViewById(starId);
        int[] at = new int[2];
        star.getLocationOnScreen(at);
        // x is the star's horizontal middle; y lies one pixel below its top edge, so the touch
        // falls inside the star.
        float x = at[0] + star.getWidth() / 2f;
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, which the star's rating view
        // turns into its value.
        star.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, at[1] + 1, 0));
        star.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, at[1] + 1, 0));
    }
}
