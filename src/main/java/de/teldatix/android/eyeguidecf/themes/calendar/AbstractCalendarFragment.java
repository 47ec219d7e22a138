package de.teldatix.android.eyeguidecf.themes.calendar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.fragments.BaseFragment;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;

/**
 * Base fragment for {@link CalendarView} based UI elements.
 */
public abstract class AbstractCalendarFragment extends BaseFragment implements CalendarView.CalendarEntryClickListener
{
    /**
     * Naive list of colors that is applied to entries without category
     * label.
     */
    protected static final int[/* red, blue, turquoise, violett */] timelineColors = new int[] {
            Color.RED, Color.BLUE, Color.argb(255, 0, 0xFF, 0xFF), Color.argb(255, 255, 0, 255),
            Color.argb(255, 153, 102, 51), Color.GRAY, Color.argb(255, 128, 0, 128)
    };

    private CalendarView calendarView;
    private CalendarView.CalendarDataSource dataSource;

    private Toast toast = null;

    @Override
    protected void refreshLayout()
    {
        // dataSource stays null until loadData runs. Until then, and for subclasses whose
        // createDataSource returns null, the view gets no data here.
        if (dataSource != null) {
            // getCalendarState is called on every refresh, so subclasses can hand out one-shot
            // state through it.
            calendarView.setData(dataSource, getCalendarState());
        }
    }
    
    @Override
    protected void loadData()
    {
        dataSource = createDataSource();
    }

    protected CalendarView getCalenderView()
    {
        return calendarView;
    }
    
    @Override
    public void populateMenu(Menu menu)
    {

    }
    
    @Override
    public void onTabClicked(String date)
    {
        // Cancels the previous toast so that quick successive tab clicks replace the message
        // instead of queueing it.
        if (toast != null)
            toast.cancel();

        toast = Toast.makeText(getActivity(), date, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected boolean needsPreload()
    {
        return true;
    }

    @Override
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        // The subclass layout must contain static_ui_element_calendar_view; otherwise calendarView
        // is null and the next line throws.
        final View view = inflater.inflate(getContentLayoutId(), container, false);
        calendarView = (CalendarView) view.findViewById(R.id.static_ui_element_calendar_view);
        calendarView.setOnTalkEntryClickedListener(this);

        // Runs after the calendar view is wired, so subclasses can use getCalenderView here.
        onContentViewCreated(view, savedInstanceState);

        return view;
    }

    @Override
    public int getContentType()
    {
        return 0;
    }

    /**
     * Creates the data source needed by the CalendarView.
     * 
     * @return data source to be used with CalendarView
     */
    protected abstract CalendarView.CalendarDataSource createDataSource();

    /**
     * Callback to be invoked when the view has been created.
     * 
     * @param view root view
     * @param savedInstanceState restored state if any
     */
    protected abstract void onContentViewCreated(View view, Bundle savedInstanceState);

    /**
     * Resource id for the content view to be created for the CalendarView.
     * 
     * @return layout id to be used for the CalendarView contents
     */
    protected abstract int getContentLayoutId();
    
    /**
     * State to be applied to the CalendarView together with its data.
     */
    protected abstract Bundle getCalendarState();

    @Override
    public boolean isSplashEnabled()
    {
        return false;
    }

    @Override
    protected boolean hasDefaultState()
    {
        return true;
    }
}
