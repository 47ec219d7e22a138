/*
 * Shows an entity list whose controller, when it is an EventsByDateList, is paired with a row of
 * day buttons above the list. refresh rebuilds the buttons from the controller's dates through
 * CalendarTimelineFragment.addDayButtons. A checked button passes its index to the controller
 * through selectTab and then reloads the list. Search text switches the controller between
 * NOW_NEXT and CUSTOM sorting, and the chosen tab index survives recreation under the "tabIndex"
 * key.
 */
package de.teldatix.android.eyeguidecf.entitylist;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.themes.calendar.CalendarTimelineFragment;
import de.teldatix.android.eyeguidecf.search.EventsByDateList;

import java.util.Date;
import java.util.List;

public class ThemesFragment extends EntityListFragment implements RadioGroup.OnCheckedChangeListener
{
    /**
     * Holds the day buttons. Its visibility also shows whether this fragment is attached as the
     * check listener of themeGroup.
     */
    private LinearLayout timelineWrapper;
    private RadioGroup themeGroup;
    /**
     * False while refresh rebuilds and checks the buttons, so checks made there do not start a
     * reload in onCheckedChanged.
     */
    private boolean dataLoaded = false;

    
    /**
     * Index into the controller's dates. Null or -1 means the next refresh picks today's button.
     */
    private Integer selectedTab;

    /**
     * Hides the timeline and detaches the check listener, but only while it is visible, so a
     * hidden group never reloads the controller. refresh calls this when there are no dates.
     */
    private void startReservationUpdates()
    {
        if (themeGroup != null && timelineWrapper != null && timelineWrapper.getVisibility() == View.VISIBLE) {
            themeGroup.setOnCheckedChangeListener(null);
            timelineWrapper.setVisibility(View.GONE);
        }
    }
    
    /**
     * Counterpart of startReservationUpdates: it attaches the listener and then shows the wrapper.
     * It acts only when the wrapper is GONE, so repeated calls do not re-register.
     */
    private void showTimeline()
    {
        if (themeGroup != null && timelineWrapper != null && timelineWrapper.getVisibility() == View.GONE)
        {
            themeGroup.setOnCheckedChangeListener(this);    
            timelineWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the controller's sort mode, and does nothing unless the controller is an
     * EventsByDateList.
     */
    protected void sortStringRes(final SortOrder sortOrder)
    {
        if (getController() != null && getController() instanceof EventsByDateList) {
            ((EventsByDateList) getController()).setSortMode(sortOrder);    
        }
    }

    @Override
    public void afterTextChanged(Editable words)
    {
        onPreloadFinished();
        // ignoreTextChange swallows exactly one change and is then cleared in the else branch.
        if (!ignoreTextChange) {
            String searchText = getSearchField().getText().toString().trim();
            // A query below the minimum length counts as cleared. For example, with a minimum of
            // 3, "ab" resets the list while "abc" filters it.
            boolean back = (searchText.length() < getMinQueryLength()) || "".equals(searchText);
    
            if (!back) {
                // The first real query leaves NOW_NEXT for CUSTOM and reloads with the query text.
                // Once the sort is no longer NOW_NEXT, further typing only filters the loaded
                // items through applyAlphaFilter.
                if (SortOrder.NOW_NEXT.equals(getSortOrder())) {
                    sortStringRes(SortOrder.CUSTOM);
                    setSearchText(searchText);
                    getController().reload();
                } else {
                    getController().applyAlphaFilter(searchText);
                }
            } 
    
            if (back) {
                setSearchText("");
                sortStringRes(SortOrder.NOW_NEXT);
                getController().reload();
            }
        }  else {
            ignoreTextChange = false;
        }
    }    
    
    @Override
    public void onFilterReset(Filter filter)
    {
        super.onFilterReset(filter);
        // Forgetting the tab makes the next refresh fall back to today's day.
        selectedTab = null;
    }
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedState) throws Exception
    {
        // The saved index is read before super builds the view and is pushed to the controller
        // right after, so the first load uses the saved day.
        if (savedState != null && savedState.containsKey("tabIndex")) {
            selectedTab = savedState.getInt("tabIndex");
        }
        
        View view = super.createContentView(inflater, container, savedState);

        if (selectedTab != null) {
            selectTab(selectedTab);
        }
        
        themeGroup = (RadioGroup) view.findViewById(R.id.fragment_talks_themes_calendar_timeline_group);
        timelineWrapper = (LinearLayout) view.findViewById(R.id.fragment_entity_list_listview_timeline_wrapper);

        // The group must be looked up first, because showTimeline does nothing while either view
        // is null.
        showTimeline();

        if (!AppConfig.isDefaultTalkListDividerEnabled()) {
            getListView().setDivider(null);
        }
        
        if (AppConfig.getTalkListDividerHeight() != 0) {
            try {
                final Resources resources = view.getResources();
                final float dp = AppConfig.getTalkListDividerHeight();
                // Converts the configured height from dp to pixels; for example, 2 dp at density
                // 2.0 gives 4 px.
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
                getListView().setDividerHeight(px);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.error("Error while applying list divider height: " + e.getMessage());
            }
        }
        
        return view;
    }    
    
    protected SortOrder getSortOrder()
    {
        return (getController() != null) ? getController().getSortMode() : null;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null && selectedTab != null) {
            outState.putInt("tabIndex", selectedTab);
        }
    }

    protected List<Date> getTimelineDates()
    {
        return (getController() != null && getController() instanceof EventsByDateList) ? ((EventsByDateList) getController()).getDates() : null;
    }
    
    protected void setSearchText(String searchText)
    {
        if (getController() != null && getController() instanceof EventsByDateList) {
            ((EventsByDateList) getController()).setQueryText(searchText);
        }
    }

    /**
     * Returns false when the controller is not an EventsByDateList, and callers then skip the
     * reload.
     */
    protected boolean selectTab(int index)
    {
        if (getController() != null && getController() instanceof EventsByDateList) {
            EventsByDateList listController = ((EventsByDateList) getController());
            listController.selectIndex(index);
            return true;
        } 
        
        return false;
    }

    @Override
    public void refresh()
    {
           super.refresh();

        if ((themeGroup != null)) {
            try { 
                themeGroup.removeAllViews();
                // Cleared so that the setChecked calls below run onCheckedChanged without
                // reloading. It is set back to true after the block, even when the block throws.
                dataLoaded = false;
    
                if (getTimelineDates() != null && getTimelineDates().size() > 0) {
                    showTimeline();
                    // Width 175 with both counts 0 makes every button stretch equally. The result
                    // is the index of today's date, or 0 if today is not in the list.
                    Integer index = CalendarTimelineFragment.addDayButtons(getActivity(), getTimelineDates(), themeGroup, 175, 0, 0);
    
                    // With no stored tab, today's index becomes selectedTab. Above 0, the
                    // controller selects that index and reloads directly. At index 0 the first
                    // button is checked instead, and because dataLoaded is false the listener only
                    // records its tag.
                    if (selectedTab == null || selectedTab == -1) {
                        // the current day becomes the selected tab
                        if ((selectedTab = index) > 0 && selectTab(index)) {
                            // load complete talk list for selected day
                            getController().reload();
                        } else {
                            RadioButton tab = (RadioButton) themeGroup.getChildAt(index);
                            tab.setChecked(true);
                        } 
                    } else {
                        // A restored index beyond the rebuilt buttons gives null and nothing is
                        // checked.
                        CompoundButton tab = (CompoundButton) themeGroup.getChildAt(selectedTab);
                        if (tab != null) tab.setChecked(true);
                    }
                } else  {
                    startReservationUpdates();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.error("An exception occurred during onDataLoadSuccess in " + instanceId + " " +  e.getMessage());
            }
            dataLoaded = true;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        View button = themeGroup.findViewById(checkedId);
        // Each button's tag is its position in the dates list, set by addDayButtons.
        selectedTab = (Integer) button.getTag();
        
        if (dataLoaded && selectTab(selectedTab)) {
            getController().reload();
        }
    }

    @Override
    public void onFilterResult(Filter filter)
    {
        super.onFilterResult(filter);
        // A new filter result also drops the tab, so the next refresh picks today again.
        selectedTab = null;
    }
}
