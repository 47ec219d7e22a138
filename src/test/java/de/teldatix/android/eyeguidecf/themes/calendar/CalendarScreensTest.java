/*
 * Tests the talk timeline and the favourite-talks calendar, opened through app URIs. draw()
 * renders the CalendarView onto a recording Canvas that maps each drawn text to the rounded box
 * drawn just before it, in view coordinates. find() then picks a box by part of its text, tap()
 * sends a touch down and up inside it, and assertShowsTalk() checks which talk's detail page
 * opened.
 */
package de.teldatix.android.eyeguidecf.themes.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.appointments.SampleTalks;
import de.teldatix.android.eyeguidecf.detail.TalkDetailsFragment;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session timeline (calendarHost) and the calendar of favourite talks (favCalendarHost). */
@RunWith(RobolectricTestRunner.class)
public class CalendarScreensTest {

    @Test
    public void timelineShowsADayOfTheEventsThemesAndATapOpensTheTalk() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://calendar?id=T1");
        // A calendar URI with id T1 shows the timeline fragment.
        assertTrue(SampleTalks.shown(main) instanceof CalendarTimelineFragment);
        RadioGroup days = SampleTalks.shown(main).getView().findViewById(R.id.fragment_talks_themes_calendar_timeline_group);
        // One radio button per day with talks, and the first day is selected at start.
        assertEquals(2, days.getChildCount());
        assertTrue(((RadioButton) days.getChildAt(0)).isChecked());
        Map<String, RectF> drawn = draw(main);
        // one column a sub-theme: the talks of liquid and of powder coatings on the first day
        assertTrue(drawn.keySet().toString(), drawn.containsKey("Liquid coatings") && drawn.containsKey("Powder coatings"));
        // The message lists every text drawn, so a failure shows what was there instead.
        assertNotNull(drawn.keySet().toString(), find(drawn, "Opening"));

        // Switching to the second day redraws the calendar, so its boxes are read only after the
        // settle.
        days.getChildAt(1).performClick();
        AppRunner.settle();
        // the whole box of a talk answers, up to its corners
        RectF box = find(draw(main), "Water-based");
        // Two pixels inside the top-left corner of the talk's box.
        tap(main, box.left + 2, box.top + 2);
        assertShowsTalk(main, "TK05");
        // Back returns to the timeline, so the second tap hits the same calendar and the box
        // measured earlier.
        main.navigateBack();
        AppRunner.settle();
        // Two pixels inside the opposite corner.
        tap(main, box.right - 2, box.bottom - 2);
        assertShowsTalk(main, "TK05");
    }

    @Test
    public void favouriteTalksCalendarShowsTheirDaysAndATapOpensTheTalk() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://talks?id=TK04");
        // The title is clicked before the favourites calendar is opened, and that calendar must
        // then hold TK04's box.
        main.findViewById(R.id.talk_details_title).performClick();
        AppRunner.settle();

        main.openUri(Uri.parse("paintexpo://favcalendar"));
        AppRunner.settle();
        assertTrue(SampleTalks.shown(main) instanceof FavouritesCalendarFragment);
        Map<String, RectF> drawn = draw(main);
        // A day heading must be among the drawn texts.
        assertTrue(drawn.keySet().toString(), find(drawn, "17, 2027") != null);
        RectF box = find(drawn, "Robots");
        // The tap lands at the middle of the talk's box.
        tap(main, box.centerX(), box.centerY());
        assertShowsTalk(main, "TK04");
    }

    @Test
    public void timelineOfAThemeWithoutTalksShowsNoDays() {
        // The theme SEGMENTE has no talks, so the day group gets no buttons.
        EgcfFragmentActivity main = AppRunner.start("paintexpo://calendar?id=SEGMENTE");
        assertTrue(SampleTalks.shown(main) instanceof CalendarTimelineFragment);
        RadioGroup days = SampleTalks.shown(main).getView().findViewById(R.id.fragment_talks_themes_calendar_timeline_group);
        assertEquals(0, days.getChildCount());
    }

    /**
     * Settles first, so the detail page opened by the tap is the one shown; the failure message
     * names whatever fragment is shown instead.
     */
    private static void assertShowsTalk(EgcfFragmentActivity main, String id) {
        AppRunner.settle();
        Fragment shown = SampleTalks.shown(main);
        assertTrue(String.valueOf(shown), shown instanceof TalkDetailsFragment);
        assertEquals(Uri.parse(shown.getArguments().getString("uri")).getQueryParameter("id"), id);
    }

    /**
     * Read from the shown fragment on each call, since navigation replaces it.
     */
    private static CalendarView calendar(EgcfFragmentActivity main) {
        return SampleTalks.shown(main).getView().findViewById(R.id.static_ui_element_calendar_view);
    }

    /** Draws the calendar and returns for each text line the box drawn around it, where it lands in the view. */
    private static Map<String, RectF> draw(EgcfFragmentActivity main) {
        // A LinkedHashMap keeps drawing order, so find() returns the first matching text drawn; a
        // text drawn twice keeps its first position but gets the later box.
        final Map<String, RectF> texts = new LinkedHashMap<>();
        calendar(main).draw(new Canvas() {
            // Stack of offsets pushed by save() and popped by restore().
            private final Deque<PointF> saved = new ArrayDeque<>();
            // Sum of all translations since the last restore; after translate(10, 5) and
            // translate(3, 0) it is (13, 5).
            private PointF offset = new PointF();
            // The last rounded box drawn, already moved into view coordinates.
            private RectF box;

            @Override
            public int save() {
                // Pushes a copy of the offset, so later translations do not change the saved
                // value; the depth is returned as the save count.
                saved.push(new PointF(offset.x, offset.y));
                return saved.size();
            }

            @Override
            public void restore() {
                offset = saved.pop();
            }

            @Override
            public void translate(float dx, float dy) {
                // Replaces the offset with a new PointF rather than changing it in place.
                offset = new PointF(offset.x + dx, offset.y + dy);
            }

            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                // Copies the rect before moving it, so the caller's rect is left as it was.
                box = new RectF(rect);
                box.offset(offset.x, offset.y);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // The position of the text is ignored; it is tied to the most recent box, or to
                // null if no box has been drawn yet.
                texts.put(text, box);
            }
        });
        return texts;
    }

    /**
     * Matches by substring in drawing order; null if no text contains the part.
     */
    private static RectF find(Map<String, RectF> drawn, String part) {
        for (Map.Entry<String, RectF> text : drawn.entrySet()) {
            if (text.getKey().contains(part)) {
                return text.getValue();
            }
        }
        return null;
    }

    /** A finger down and up at the given point of the calendar. */
    private static void tap(EgcfFragmentActivity main, float x, float y) {
        CalendarView view = calendar(main);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.settle();
    }
}
