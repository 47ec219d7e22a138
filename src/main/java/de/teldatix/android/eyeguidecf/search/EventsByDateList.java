/*
 * Groups lecture rows into calendar days for a theme search. In NOW_NEXT mode, onSectionChanged
 * rebuilds dates and eventsByDate on every refresh: it collects the Lecture rows, splits multi-day
 * lectures into one piece per day, sorts the pieces by day and files them under yyyyMMdd keys,
 * then narrows the visible list to the selected day. selectIndex picks that day by its position in
 * dates. The sort mode is NOW_NEXT when no alpha filter text is set and CUSTOM otherwise, and
 * initFilters keeps activeFilter matched to that mode.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.SimpleItem;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionProvider;
import de.teldatix.android.eyeguidecf.sort.SeparatorComparator;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.sort.TimeSlotComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Collects a sequence of Item instances into day sections.
 */
public class EventsByDateList extends ThemeSearchList {
    /**
     * Locale.ROOT keeps the day keys in plain digits on any device locale, and formatting uses the
     * default time zone, as the Calendar arithmetic below also does.
     */
    private static final SimpleDateFormat DATE_KEY_FORMAT =
            new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
    /**
     * Holds one begin date per day, in ascending day order after sorting; an index into this list
     * is what selectIndex takes.
     */
    private ArrayList<Date> dates;
    /**
     * Maps each yyyyMMdd key to the lecture pieces of that day.
     */
    private HashMap<String, ArrayList<Item>> eventsByDate;
    /**
     * 0 selects the earliest day until another index is chosen.
     */
    private int selectedIndex = 0;
    private final String cacheKey;
    /**
     * Once set, this key survives refreshes, so onSectionChanged keeps showing the same day even
     * when the dates list changes.
     */
    private String selectedDateKey;

    private SeparatorComparator nowNextFilter;
    private TimeSlotComparator customFilter;
    /**
     * Points at either nowNextFilter or customFilter, depending on sortMode, and is what
     * getSectionProvider hands out.
     */
    private SectionProvider activeFilter;

    public EventsByDateList(ThemeRecord database, String[] searchKeys, Uri initialUri,
                            ViewControllerHost host, String description) {
        // The page starts in NOW_NEXT, and initFilters runs right after the superclass
        // constructor, so both comparators and activeFilter are set before the constructor
        // returns.
        super(database, searchKeys, initialUri, host, SortOrder.NOW_NEXT);
        initFilters();
        // A null or empty description falls back to a fixed key, and createDefaultFilter stamps
        // this key onto the default filter.
        this.cacheKey = (description == null || description.isEmpty()) ? "EVENTS_BY_DATE" : description;
    }

    private void updateFilterMode() {
        // A null or empty search text gives the day-grouped NOW_NEXT view; any text switches to
        // CUSTOM, where onSectionChanged skips day grouping.
        if (alphaFilter == null || alphaFilter.isEmpty()) {
            setSortOrder(SortOrder.NOW_NEXT);
        } else {
            setSortOrder(SortOrder.CUSTOM);
        }
    }

    @Override
    protected SectionProvider getSectionProvider() {
        return activeFilter;
    }

    public ArrayList<Date> getDates() {
        return dates;
    }

    /**
     * Each comparator is created only once, and every later call, including those from
     * setSortOrder, just re-points activeFilter at the one that matches sortMode.
     */
    protected void initFilters() {
        if (nowNextFilter == null) {
            nowNextFilter = new SeparatorComparator();
        }
        if (customFilter == null) {
            customFilter = new TimeSlotComparator(false);
        }
        if (sortMode == SortOrder.CUSTOM) {
            activeFilter = customFilter;
        } else {
            activeFilter = nowNextFilter;
        }
    }

    @Override
    protected void readExtras(JSONObject data) {
        super.readExtras(data);
        // After saved state is restored, the sort mode is derived again from the restored alpha
        // filter.
        updateFilterMode();
    }

    /**
     * Returns the index of the first SimpleItem in the list. If there is none, it uses
     * DateSearchList.findTodayIndex, and a null or empty list gives 0.
     */
    protected int findStartIndex(final List<Item> list2) {
        if (list2 != null && list2.size() > 0) {
            int i = 0;
            while (i < list2.size()) {
                if (list2.get(i) instanceof SimpleItem) {
                    return i;
                }
                i++;
            }
            return DateSearchList.findTodayIndex(list2);
        }
        return 0;
    }

    public void setQueryText(String query) {
        // Only the text is stored: the sort mode does not change until updateFilterMode runs,
        // which here happens in readExtras.
        this.alphaFilter = query;
    }

    @Override
    protected Filter createDefaultFilter() {
        Filter f = super.createDefaultFilter();
        if (f != null && this.cacheKey != null) {
            f.setKey(this.cacheKey);
        }
        return f;
    }

    private String formatDateKey(Date date) {
        // Gives eight digits, year then month then day, so all lectures beginning on the same
        // local day share one key whatever their clock time.
        return DATE_KEY_FORMAT != null ? DATE_KEY_FORMAT.format(date) : null;
    }

    public void selectIndex(int index) {
        // The index is stored even when it is out of range, but the key changes only if index is
        // below dates.size(); before the first refresh dates is null, so the index is applied
        // later in onSectionChanged.
        selectedIndex = index;
        if (dates != null && dates.size() > index) {
            selectedDateKey = formatDateKey(dates.get(index));
        }
    }

    @Override
    public void onSectionChanged(ItemRepository source, List<Item> uiList) {
        super.onSectionChanged(source, uiList);
        // Both collections are replaced before the mode check, so in CUSTOM mode they stay empty
        // and getDates returns an empty list.
        dates = new ArrayList<Date>();
        this.eventsByDate = new HashMap<String, ArrayList<Item>>();
        if (sortMode != SortOrder.NOW_NEXT) {
            return;
        }
        ArrayList<Lecture> lecturesByDay = new ArrayList<Lecture>();
        // Only Lecture rows take part in grouping; other rows are dropped from the day lists.
        for (int i = 0; i < uiList.size(); i++) {
            Item row = uiList.get(i);
            if (row instanceof Lecture) {
                lecturesByDay.add((Lecture) row);
            }
        }
        // c1 and c2 are scratch calendars: splitLecturesByDay uses them first, and the comparator
        // below then captures and reuses the same two instances.
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        ArrayList<Lecture> lectureByDay = this.splitLecturesByDay(lecturesByDay, c1, c2);
        if (!lectureByDay.isEmpty()) {
            // Only year and day of year are compared, so two pieces on the same day compare equal,
            // and because Collections.sort is stable they keep the order they had in uiList.
            Collections.sort(lectureByDay, new Comparator<Lecture>() {
                @Override
                public int compare(Lecture arg0, Lecture arg1) {
                    c1.setTime(arg0.getBeginDate());
                    c2.setTime(arg1.getBeginDate());
                    if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
                        if (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR))
                            return 0;
                        // This line is reached only when the days differ, so the <= acts as a
                        // strict less-than.
                        if (c1.get(Calendar.DAY_OF_YEAR) <= c2.get(Calendar.DAY_OF_YEAR))
                            return -1;
                        else
                            return 1;
                    } else if (c1.get(Calendar.YEAR) < c2.get(Calendar.YEAR))
                        return -1;
                    else
                        return 1;
                }
            });

            // The pieces arrive in ascending day order, so addLectureToDay appends each new day to
            // dates in ascending order.
            for (int i = 0; i < lectureByDay.size(); i++) {
                this.addLectureToDay(lectureByDay.get(i));
            }
            // Only the first refresh turns selectedIndex into a key; later refreshes reuse the
            // stored key.
            if (selectedDateKey == null) {
                selectIndex(selectedIndex);
            }
            if (selectedDateKey != null) {
                // If the selected day has no lectures in this refresh, uiList is left as it is and
                // the full list stays visible.
                ArrayList<Item> filtered = eventsByDate.get(selectedDateKey);
                if (filtered != null) {
                    // uiList is changed in place after super.onSectionChanged has already run with
                    // the full list.
                    uiList.clear();
                    uiList.addAll(filtered);
                }
            }
        }
    }

    // In now/next mode, scroll to the entry just before the start index.
    @Override
    public void onItemsAdded(final List<Item> list2) {
        if (sortMode == SortOrder.NOW_NEXT) {
            if (callback != null) {
                // For example, a start index of 5 scrolls to 4, while 0 stays 0; without a
                // callback nothing scrolls.
                int index = this.findStartIndex(list2);
                if (index > 0) {
                    index--;
                }
                callback.scrollToPosition(index);
            }
        } else {
            super.onItemsAdded(list2);
        }
    }

    public void setSortOrder(SortOrder sortOrder) {
        // Nothing is reloaded here: only sortMode and activeFilter change, and the grouping
        // follows on the next onSectionChanged.
        sortMode = sortOrder;
        initFilters();
    }

    private void addLectureToDay(Lecture lecture) {
        // This guard covers calls made before onSectionChanged has created the collections.
        if (dates == null || eventsByDate == null)
            return;
        String dateKey = formatDateKey(lecture.getBeginDate());
        ArrayList<Item> dayList = eventsByDate.get(dateKey);
        if (dayList == null) {
            // The first piece filed for a day provides that day's entry in dates, so for a split
            // lecture the entry can be a midnight time.
            dates.add(lecture.getBeginDate());
            dayList = new ArrayList<Item>();
            eventsByDate.put(dateKey, dayList);
        }
        dayList.add(lecture);
    }

    /**
     * A lecture that begins and ends on the same day is passed through as is. Otherwise it is
     * copied into one Lecture per day: every piece except the last ends at 23:59:59 of its day,
     * and the last keeps the original end. For example, 22:00 on one day to 02:00 on the next
     * gives a piece from 22:00 to 23:59:59 and a piece from 00:00 to 02:00.
     */
    private ArrayList<Lecture> splitLecturesByDay(ArrayList<Lecture> lectures, Calendar c1, Calendar c2) {
        ArrayList<Lecture> input = lectures;
        ArrayList<Lecture> lecturesByDay = new ArrayList<Lecture>();

        for (Lecture l : input) {
            boolean continueToNextDay;
            boolean beforeMidnight;
            c1.setTime(l.getBeginDate());
            c2.setTime(l.getEndDate());
            if (!(c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR))) {
                // The test is false only when the begin time of day (hour, minute, second) is
                // strictly earlier than the end time of day, so beforeMidnight becomes true when
                // the begin clock time is the same as or later than the end clock time.
                if (c1.get(Calendar.HOUR_OF_DAY) <= c2.get(Calendar.HOUR_OF_DAY) &&
                        (((c1.get(Calendar.HOUR_OF_DAY) != c2.get(Calendar.HOUR_OF_DAY)) ||
                                (c1.get(Calendar.MINUTE) <= c2.get(Calendar.MINUTE))) &&
                                ((c1.get(Calendar.HOUR_OF_DAY) != c2.get(Calendar.HOUR_OF_DAY) ||
                                        c1.get(Calendar.MINUTE) != c2.get(Calendar.MINUTE) ||
                                        c1.get(Calendar.SECOND) < c2.get(Calendar.SECOND)))
                                )
                        ) {
                    beforeMidnight = false;
                } else {
                    beforeMidnight = true;
                }

                // Starts at one second before the midnight that follows the begin day and moves
                // forward one day per piece.
                Calendar endOfDay = Calendar.getInstance();
                endOfDay.setTime(l.getBeginDate());
                endOfDay.add(Calendar.DAY_OF_YEAR, 1);
                endOfDay.set(Calendar.HOUR_OF_DAY, 0);
                endOfDay.set(Calendar.MINUTE, 0);
                endOfDay.set(Calendar.SECOND, 0);
                endOfDay.add(Calendar.SECOND, -1);

                do {
                    Lecture current = new Lecture(l);
                    current.setBeginDate(c1.getTime());
                    // When the piece's day is the end's day, the loop finishes after this piece
                    // and the piece keeps the original end date.
                    if ((c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR))) {
                        continueToNextDay = true;
                    } else {
                        continueToNextDay = false;
                        current.setEndDate(endOfDay.getTime());
                    }
                    // If the next begin lands exactly on the end instant, a zero-length piece
                    // would result, so it is skipped.
                    if (c1.equals(c2)) {
                        break;
                    }
                    lecturesByDay.add(current);

                    c1.add(Calendar.DAY_OF_YEAR, 1);
                    // Later pieces keep the original clock time when it is earlier than the end's.
                    // Otherwise they start at midnight, because keeping 22:00 on a last day that
                    // ends at 02:00 would put the begin after the end.
                    if (beforeMidnight) {
                        c1.set(Calendar.HOUR_OF_DAY, 0);
                        c1.set(Calendar.MINUTE, 0);
                        c1.set(Calendar.SECOND, 0);
                    }

                    endOfDay.add(Calendar.DAY_OF_YEAR, 1);
                } while (!continueToNextDay);
            } else {
                lecturesByDay.add(l);
            }
        }
        return lecturesByDay;
    }

}
