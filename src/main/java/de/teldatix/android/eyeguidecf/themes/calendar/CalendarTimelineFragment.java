/*
 * Builds a day-by-day calendar of the talks under each theme of one event. loadDays queries the
 * themes for the event id taken from the fragment's uri and splits each theme's talks at day
 * boundaries. It then groups the talks per theme and calendar day under a yyyyMMdd key and
 * collects the sorted list of distinct days. refreshLayout turns those days into radio buttons;
 * checking one feeds that day's theme groups to the CalendarView through GroupedDaySource, one tab
 * per theme. The selected day index and the CalendarView's saved state survive recreation, and the
 * state is applied once, on the first check after a restore.
 */
package de.teldatix.android.eyeguidecf.themes.calendar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.appointments.LecturesByThemeQuery;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class CalendarTimelineFragment extends AbstractCalendarFragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * Key format for groupsByDay uses year, month and day only, so all times on one day share a
     * key. Locale.ROOT keeps the digits independent of the device locale.
     */
    private static final SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
    
    private RadioGroup dayGroup;
    /**
     * Index into days. Null or -1 means refreshLayout checks today's button.
     */
    private Integer selectedDay;

    private String eventId;
    /**
     * Maps a day key to the groups held on that day, one DayGroup per theme.
     */
    private HashMap<String, ArrayList<DayGroup>> groupsByDay;
    /**
     * Distinct days in ascending order. Each button's tag indexes this list.
     */
    private ArrayList<Date> days;
    
    /**
     * Restored instance state, handed to the CalendarView on the first check after a restore and
     * then dropped.
     */
    private Bundle pendingState;
    
    /**
     * Returns the items, with each item that spans several calendar days replaced by one copy per
     * day. start and end are scratch calendars owned by the caller and are overwritten for every
     * item. Example: 22:00 on day 1 to 02:00 on day 2 becomes two parts, 22:00 to 23:59:59 on day
     * 1 and 00:00 to 02:00 on day 2.
     */
    private ArrayList<Lecture> splitAcrossDays(ArrayList<Lecture> items, Calendar start, Calendar end) {
        ArrayList<Lecture> arrayListe = new ArrayList<Lecture>();
        for (Lecture item : items) {
            start.setTime(item.getBeginDate());
            end.setTime(item.getEndDate());
            
            if (!(start.get(Calendar.YEAR) == end.get(Calendar.YEAR)) || !(start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR))) {
                // if start time is less then end time this item lasts more then 24 hours  
                boolean lastsMoreThanDay = false;
                // Compares only the times of day. When the start's time is earlier than the end's,
                // every daily copy keeps the original start time instead of midnight; for example,
                // 10:00 on day 1 to 12:00 on day 3 gives copies starting at 10:00 on each of the
                // three days.
                if (start.get(Calendar.HOUR_OF_DAY) < end.get(Calendar.HOUR_OF_DAY)) {
                    lastsMoreThanDay = true;
                } else if (start.get(Calendar.HOUR_OF_DAY) == end.get(Calendar.HOUR_OF_DAY)) {
                    if (start.get(Calendar.MINUTE) < end.get(Calendar.MINUTE)) {
                        lastsMoreThanDay = true;
                    } else if (start.get(Calendar.MINUTE) == end.get(Calendar.MINUTE)) {
                        if (start.get(Calendar.SECOND) < end.get(Calendar.SECOND)) {
                            lastsMoreThanDay = true;
                        }
                    }
                }
                
                // next begins one second before the midnight after the begin day, i.e. 23:59:59 on
                // that day. It advances a day per copy and closes each part that is not the last.
                Calendar next = Calendar.getInstance();
                next.setTime(item.getBeginDate());
                next.add(Calendar.DAY_OF_YEAR, 1);
                next.set(Calendar.HOUR_OF_DAY, 0);
                next.set(Calendar.MINUTE, 0);
                next.set(Calendar.SECOND, 0);
                next.add(Calendar.SECOND, -1);
                boolean end_day = false;
                do {
                    final Lecture itemCp = new Lecture(item);
                    itemCp.setBeginDate(start.getTime());

                    // On the last day the copy keeps the end date set by the copy constructor, and
                    // the loop ends after this part is added.
                    if (!((start.get(Calendar.YEAR) == end.get(Calendar.YEAR)) && ((start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR)))) ) {
                        itemCp.setEndDate(next.getTime());
                    } else {
                        end_day = true;
                    }

                    // A part that would start exactly at the end moment is dropped, which also
                    // ends the loop. For example, an item from 22:00 to exactly midnight, with
                    // matching milliseconds, yields only its first-day part.
                    if (start.equals(end)) {
                        break;                        
                    }
                    arrayListe.add(itemCp);

                    // next part starts on the following day, at midnight unless the item lasts more than a day
                    start.add(Calendar.DAY_OF_YEAR, 1);
                    if (!lastsMoreThanDay) {
                        start.set(Calendar.HOUR_OF_DAY, 0);
                        start.set(Calendar.MINUTE, 0);
                        start.set(Calendar.SECOND, 0);
                    } 
                    next.add(Calendar.DAY_OF_YEAR, 1);
                    
                } while (!end_day);
            } else {
                // Items that begin and end on the same day are added as they are, not copied.
                arrayListe.add(item);
            }
        }
        
        return arrayListe;
    }
    
    /**
     * Rebuilds groupsByDay and days from scratch on each call; createDataSource triggers it when
     * the base loadData runs.
     */
    private void loadDays() {
        final Calendar startCal = Calendar.getInstance();
        final Calendar endCal = Calendar.getInstance();
        groupsByDay = new HashMap<String, ArrayList<DayGroup>>();
        days = new ArrayList<Date>();
        
        // Each result is a theme. Its id drives the talk query below, and later it is cast to
        // ThemeRecord.
        final List<Item> list = new ThemeQuery(eventId, Lecture.class).findAll(LoadMode.LIST);
        for (Item item : list) {
            List<Lecture> talksList = splitAcrossDays((ArrayList<Lecture>) (ArrayList) new LecturesByThemeQuery(item.getId()).findAll(LoadMode.LIST), startCal, endCal); 
            if (!talksList.isEmpty()) {
                // sort by date
                Collections.sort(talksList, new Comparator<Lecture>() {
                    @Override
                    public int compare(Lecture lhs, Lecture rhs) {
                        startCal.setTime(lhs.getBeginDate());
                        endCal.setTime(rhs.getBeginDate());
        
                        if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)) {
                            // day
                            if (startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) {
                                return 0;
                            } else if (startCal.get(Calendar.DAY_OF_YEAR) > endCal.get(Calendar.DAY_OF_YEAR)) {
                                return 1;
                            } else {
                                return -1;
                            }
                            
                        } else if (startCal.get(Calendar.YEAR) < endCal.get(Calendar.YEAR)) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                });
                
                final ThemeRecord theme = ((ThemeRecord) item);

                // group list by same day
                DayGroup dayGroup = addDayGroup(theme, talksList.get(0), days);
                
                for (int i = 1; i <talksList.size(); i++) {
                    ArrayList<Lecture> talks = dayGroup.talks;
                    Lecture oldEntry = talks.get(talks.size() - 1);
                    Lecture newEntry = talksList.get(i);
                    startCal.setTime(oldEntry.getBeginDate());
                    endCal.setTime(newEntry.getBeginDate());
                    
                    if ((startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)) &&
                        (startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) ) {
    
                        dayGroup.talks.add(newEntry);
                    } else {
                        dayGroup = addDayGroup(theme, newEntry, days);
                    }
                }
            }
        }
        // Days arrive theme by theme in no overall order, so they are sorted once all themes are
        // done. Each date holds the begin time of the first part seen for that day.
        sortDates(days);
    }
    
    @Override
    protected void refreshLayout() {
        // Replaces the base implementation, which is why the calendar gets its data only from
        // onCheckedChanged once a button is checked.
        dayGroup.removeAllViews();
        
        final int defaultIndex;
        defaultIndex = addDayButtons(getActivity(), days, dayGroup, 175, 0, 0);
        // Checking a button fires onCheckedChanged, which loads that day into the calendar. With
        // no days, getChildAt returns null and nothing is checked.
        if ((selectedDay == null) || (selectedDay == -1)) {
             RadioButton tab = (RadioButton) dayGroup.getChildAt(defaultIndex);
             if (tab != null) {
                 tab.setChecked(true);
             }
        } else {
             // A restored index beyond the current buttons gives null, and nothing is checked.
             CompoundButton tab = (CompoundButton) dayGroup.getChildAt(selectedDay);
             if (tab != null) {
                 tab.setChecked(true);
             }
        }
    }
    
    @Override
    protected Bundle getCalendarState() {
        // Captures the calendar's current state, so switching days in onCheckedChanged hands the
        // same state back to the view.
        Bundle bundle = new Bundle();
        getCalenderView().saveState(bundle);
        return bundle;
    }
    
    @Override
    protected CalendarView.CalendarDataSource createDataSource()
    {
        // Fills groupsByDay and days as a side effect. It returns null because the per-day source
        // is built in onCheckedChanged.
        loadDays(); 
        return null;
    }

    @Override
    protected void onContentViewCreated(View view, Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            pendingState = savedInstanceState;
            // A missing key yields -1, which refreshLayout treats like no selection.
            selectedDay = savedInstanceState.getInt("calDay", -1);
        }
        
        dayGroup = (RadioGroup) view.findViewById(R.id.fragment_talks_themes_calendar_timeline_group);
        dayGroup.setOnCheckedChangeListener(this);
        
        // uri comes from the base fragment. Its "id" query parameter names the event whose themes
        // loadDays queries.
        eventId = uri.getQueryParameter("id");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the calendar state next to calDay. On restore, onContentViewCreated keeps the
        // whole bundle as pendingState.
        getCalenderView().saveState(outState);
        if (selectedDay != null) {
            outState.putInt("calDay", selectedDay);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        View clickedButton = dayGroup.findViewById(checkedId);
        selectedDay = (Integer) clickedButton.getTag();
        // The tag indexes days, and that date is formatted into the key of the day's theme groups.
        // The restored state is used once; otherwise the calendar's current state is carried over.
        getCalenderView().setData(new GroupedDaySource(groupsByDay.get(formatDayKey(days.get((Integer) clickedButton.getTag())))), pendingState == null ? getCalendarState() : pendingState);
        if (pendingState != null) {
            pendingState = null;
        }
    }
    
    private void sortDates(ArrayList<Date> listArray) {
        Collections.sort(listArray, new Comparator<Date>() {
            @Override
            public int compare(Date lhs, Date rhs) {
                return lhs.compareTo(rhs);
            }
        });
    }

    private String formatDayKey(Date date) {
        return dayKeyFormat.format(date);
    }

    /**
     * Adds a new day group to the given data structure.
     *
     * @param theme theme the entry belongs to
     * @param entry first entry of the new group
     * @param days list of days, extended if the day of the entry is new
     * @return the new group
     */
    private DayGroup addDayGroup(ThemeRecord theme, Lecture entry, ArrayList<Date> days) {
        // A DayGroup holds one theme's talks for one day, and is created holding its first entry.
        final DayGroup group = new DayGroup(theme, new ArrayList<Lecture>());
        group.talks.add(entry);

        // add to groups grouped by day
        String key = formatDayKey(entry.getBeginDate());
        // Only the first group for a day appends that day to days, so days holds each day once.
        if (!groupsByDay.containsKey(key)) {
            // day not yet inserted
            days.add(entry.getBeginDate());
            
            ArrayList<DayGroup> groups = new ArrayList<DayGroup>();
            groupsByDay.put(key, groups);
            groups.add(group);
            
        } else {
            groupsByDay.get(key).add(group);
        }
        
        return group;
    }

    @Override
    public void onEntryClicked(Lecture entry)
    {
        listener.openUri(AppUriBuilder.talkUri(entry.getId()));
    }

    /**
     * Adds radio buttons containing the dates of the given list of dates to the
     * provided group.
     * 
     * @param activity parent activity
     * @param loDays list of dates
     * @param radioGroup group receiving the date buttons
     * @param weight width of each button if the buttons are not stretched
     * @param maxCount buttons are not stretched if there are more dates than this (if positive)
     * @param minCount buttons are not stretched if there are fewer dates than this (if positive)
     * @return index of the current day if found, else 0
     */
    public static int addDayButtons(Activity activity, List<Date> loDays, RadioGroup radioGroup, int weight, int maxCount, int minCount) {
        // Stays 0 when today is not in the list or when an exception occurs.
        int currentIndex = 0;
        
        if (activity != null && loDays != null && radioGroup != null) {
            try {
                SimpleDateFormat eeFmt = new SimpleDateFormat("EE");
                // Day-month label that gets a trailing period only when the separator is "."; for
                // example, 5 March gives "5.3." with "." and "5/3" with "/".
                SimpleDateFormat ddMonFmt = new SimpleDateFormat("d" + CommonUtils.dateSeparator() + "M" + (!"." .equals(CommonUtils.dateSeparator()) ? "" : "."));
                LayoutInflater l = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
                RadioGroup.LayoutParams params;
    
                final Date date = new Date();
                final Calendar currentDate = Calendar.getInstance();
                currentDate.setTime(date);
    
                for (int i = 0; i < loDays.size(); i++) {
                    Date curDay = loDays.get(i);
    
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(curDay);
                    
                    // Today is matched by year, month and day, ignoring the time.
                    if ((cal.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) && (cal.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)) && (cal.get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DAY_OF_MONTH))) {
                        currentIndex = i;
                    }
    
                    RadioButton radioButton = (RadioButton) l.inflate(R.layout.view_timeline_button, null);
                    radioButton.setText(eeFmt.format(curDay) + "\n" + ddMonFmt.format(curDay));  //$NON-NLS-1$
                    // The tag is the position in loDays, which both callers read back in their
                    // check listeners to index their date lists.
                    radioButton.setTag(i);
    
                    radioButton.setChecked(false);
    
                    // Example: maxCount 5 with 7 days gives fixed buttons of width weight. With
                    // both counts 0, as both callers pass, buttons always share the width equally
                    // through weight 1.
                    if (((maxCount > 0) && (loDays.size() > maxCount)) || ((minCount > 0) && (loDays.size() < minCount))) {
                        // don't stretch if it exceeds maxCount or is lower then
                        // minCount
                        params = new RadioGroup.LayoutParams(weight, RadioGroup.LayoutParams.MATCH_PARENT);
                    } else {
                        params = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT);
                        params.weight = 1;
                    }
    
                    // add a margin within the themes so they don't touch each other
                    if ((i + 1) < loDays.size()) {
                        params.rightMargin = 10;
                    }
    
                    radioGroup.addView(radioButton, params);
                }
            } catch (Exception e) {
                // Buttons added before the failure stay in the group.
                AppLogger.error("An exception occurred during addTimeLineGroupButtons: " + e.getMessage());//$NON-NLS-1$
            }
        }
        return currentIndex;
    }
    
    @Override
    protected int getContentLayoutId()
    {
        return R.layout.fragment_talks_themes_calendar;
    }
    
    /**
     * Serves one day's theme groups to the CalendarView. Each tab is a theme, labelled with its
     * title, and lists that theme's talks on that day.
     */
    private final class GroupedDaySource implements CalendarView.CalendarDataSource {
        final ArrayList<DayGroup> groups;
        
        public GroupedDaySource(ArrayList<DayGroup> groups) {
            this.groups = groups;
        }
        
        @Override
        public int getCount()
        {
            return groups.size();
        }

        @Override
        public List<Lecture> getEntries(int index)
        {
            return groups.get(index).talks;
        }
        
        @Override
        public final String getTabLabel(int index) {
            return groups.get(index).day.getTitleText();
        }
        
        @Override
        public androidx.core.util.Pair<Integer, Boolean> getEntryData(int index)
        {
            final int cat;
            
            // -1 stands for no category colour, whether it comes from mostCommonColor or because
            // talks data is not available.
            if (EyeGuideCFApp.getInstance().isTalksDataAvailable()) {
                cat = Lecture.mostCommonColor(getEntries(index), true);
            } else {
                cat = -1;
            }
    
            // The Boolean is false for a category colour and true for the fallback palette; for
            // example, index 8 uses 8 % 7 = 1, which is blue.
            if (cat != -1) {
                // Talk with category label
                return new androidx.core.util.Pair<Integer, Boolean>(cat, false);
            } else {
                // talk without color, apply color per day
                return new androidx.core.util.Pair<Integer, Boolean>(timelineColors[index % timelineColors.length], true);
            }
        }
    }
    
    /**
     * day holds the theme, not a date; the date is given by the groupsByDay key the group is
     * stored under.
     */
    private final class DayGroup {
        final ThemeRecord day;
        final ArrayList<Lecture> talks;
        
        public DayGroup(ThemeRecord day, ArrayList<Lecture> talks) {
            this.day = day;
            this.talks = talks;
        }
    }
}
