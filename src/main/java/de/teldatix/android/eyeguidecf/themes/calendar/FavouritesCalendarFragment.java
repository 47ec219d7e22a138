/*
 * Shows the user's favourite talks in the CalendarView, one tab per calendar day. Each time the
 * base loadData runs, FavouritesDaySource reads the list from Repository.getTalkList, sorts it by
 * day and splits it into same-day groups. The fragment registers with SyncManager when its content
 * view is created and calls onResume when a matching sync response arrives. It hands the saved
 * calendar state to the view once, on the first refresh after a restore.
 */
package de.teldatix.android.eyeguidecf.themes.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.sync.RequestCallback;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment used to host a CalendarView for the favourite talks.
 */
public final class FavouritesCalendarFragment extends AbstractCalendarFragment implements RequestCallback
{
    /**
     * Restored instance state, kept until getCalendarState hands it out once; otherwise null.
     */
    private Bundle pendingState;

    @Override
    protected void refreshLayout()
    {
        // The base passes the source and getCalendarState to the CalendarView, so the restored
        // state reaches the view here.
        super.refreshLayout();
    }

    @Override
    protected Bundle getCalendarState()
    {
        final Bundle bundle;
        // The first call after a restore returns the saved bundle, and every later refresh gets
        // null.
        if (pendingState == null) {
            bundle = null;
        } else {
            bundle = pendingState;
            pendingState = null;
        }

        return bundle;
    }

    @Override
    protected CalendarView.CalendarDataSource createDataSource()
    {
        return new FavouritesDaySource();
    }

    @Override
    public void onEntryClicked(Lecture entry)
    {
        listener.openUri(AppUriBuilder.talkUri(entry.getId()));
    }

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.fragment_favourites_calendar;
    }

    @Override
    protected void onContentViewCreated(View root, Bundle savedInstanceState)
    {
        SyncManager.getInstance().addStateListener(this);
        // Applied by the first refreshLayout through getCalendarState.
        pendingState = savedInstanceState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Writes the calendar state directly into outState, which onContentViewCreated keeps as
        // pendingState on restore.
        getCalenderView().saveState(outState);
    }

    @Override
    public void onDestroy()
    {
        // Removes the listener that onContentViewCreated added, so sync responses stop reaching
        // this fragment.
        SyncManager.getInstance().removeStateListener(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    private final class FavouritesDaySource implements CalendarView.CalendarDataSource
    {
        private ArrayList<ArrayList<Lecture>> dayGroups;

        public FavouritesDaySource()
        {
            final List<Item> favourites = (List) Repository.getTalkList();
            // An empty list leaves dayGroups null, which getCount reports as zero tabs.
            if (!favourites.isEmpty()) {
                final Calendar startCal = Calendar.getInstance();
                final Calendar endCal = Calendar.getInstance();

                // Compares calendar days only. Because Collections.sort is stable, the repository
                // order is kept within a day.
                Collections.sort(favourites, new Comparator<Item>()
                {
                    @Override
                    public int compare(Item lhs, Item rhs)
                    {
                        startCal.setTime(((Lecture) lhs).getBeginDate());
                        endCal.setTime(((Lecture) rhs).getBeginDate());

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

                // group list by same day
                dayGroups = new ArrayList<ArrayList<Lecture>>();

                ArrayList<Lecture> dayGroup;

                dayGroup = new ArrayList<Lecture>();
                dayGroup.add((Lecture) favourites.get(0));

                startCal.setTime(((Lecture) favourites.get(0)).getBeginDate());
                int year = startCal.get(Calendar.YEAR);
                int day = startCal.get(Calendar.DAY_OF_YEAR);

                // Starts a new group whenever the year or day of year changes. For example, talks
                // on Monday 9:00, Monday 14:00 and Tuesday 10:00 give [[Mon 9:00, Mon 14:00], [Tue
                // 10:00]].
                for (int i = 1; i < favourites.size(); i++) {
                    startCal.setTime(((Lecture) favourites.get(i)).getBeginDate());
                    if ((year != startCal.get(Calendar.YEAR)) || (day != startCal.get(Calendar.DAY_OF_YEAR))) {
                        dayGroups.add(dayGroup);
                        dayGroup = new ArrayList<Lecture>();

                        year = startCal.get(Calendar.YEAR);
                        day = startCal.get(Calendar.DAY_OF_YEAR);
                    }

                    dayGroup.add((Lecture) favourites.get(i));
                }

                // dont forget the last group
                dayGroups.add(dayGroup);
            }
        }

        @Override
        public int getCount()
        {
            // dayGroups is null when there were no favourites, so zero tabs are reported.
            return dayGroups == null ? 0 : dayGroups.size();
        }

        @Override
        public List<Lecture> getEntries(int index)
        {
            return dayGroups.get(index);
        }

        @Override
        public final String getTabLabel(int index)
        {
            // Labels each tab with the date of its first talk; each group holds at least one
            // entry, since a group is created only with a talk already in it.
            return CommonUtils.formatLongDateOptionalTime(dayGroups.get(index).get(0).getBeginDate(), false);
        }

        @Override
        public androidx.core.util.Pair<Integer, Boolean> getEntryData(int index)
        {
            final int cat;

            // -1 stands for no category colour, whether from mostCommonColor or because talks data
            // is not yet available.
            if (EyeGuideCFApp.getInstance().isTalksDataAvailable()) {
                cat = Lecture.mostCommonColor(getEntries(index));
            } else {
                cat = -1;
            }

            // Without a category colour, the palette is cycled by day index and flagged true; for
            // example, day 7 wraps to 7 % 7 = 0, which is red.
            if (cat != -1) {
                // Favourites Item with category label
                return new androidx.core.util.Pair<Integer, Boolean>(cat, false);
            }

            // apply color per day instead
            return new androidx.core.util.Pair<Integer, Boolean>(timelineColors[index % timelineColors.length], true);
        }
    }

    @Override
    public void onResponse(String uri, Class clazz, Integer flags)
    {
        // Reacts to Lecture responses with flag bit 4 set, or to any response with bit 2 set. It
        // then re-runs onResume so the favourites are read again.
        if ((clazz.equals(Lecture.class) && ((flags & 4) != 0))
                || (flags & 2) != 0 ) {
           onResume();
        }
    }
    
    @Override
    public void onSortChanged()
    {
    }
    
    @Override
    public void onFinish()
    {
    }
}
