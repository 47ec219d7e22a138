/*
 * Shows favourite lectures and company appointments in one list. The constructor and createLoader
 * both read the favourite sort for Lecture from the SyncManager singleton, and createLoader passes
 * a FavouritesLoader through the inherited loadItems together with a TimeSlotComparator. Each
 * tapped item gets a URI according to its runtime type. The options menu gains a calendar entry,
 * and getUriAt turns that entry's menu id into the calendar URI.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.appointments.CompanyAppointment;
import de.teldatix.android.eyeguidecf.appointments.FavouritesLoader;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.sort.TimeSlotComparator;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

class CalendarEventList extends FavoritesPage {
    public CalendarEventList(Uri initialUri, ViewControllerHost host) {
        super(initialUri, host, SyncManager.getInstance().getFavoriteSort(Lecture.class));
    }

    @Override
    protected SectionBuilder createLoader(
            Filter filter, SortOrder sortOrder, String description) throws Exception {
        // The filter, sortOrder and description arguments are not used: the stored favourite sort
        // for Lecture is read again, so ordering always follows the saved favourite setting.
        return loadItems(createCalendarGroup(),
                SyncManager.getInstance().getFavoriteSort(Lecture.class), Integer
                        .valueOf(SectionBuilder.sortIndex), null,
                new TimeSlotComparator(false));
    }

    @Override
    public Class getLoaderClass() {
        return Lecture.class;
    }

    @Override
    public Uri getUriFor(Item item) {
        // CompanyAppointment is tested before Lecture, and any other item type yields null, so
        // callers must handle a missing URI.
        if (item instanceof CompanyAppointment) {
            return AppUriBuilder.uriForOther(item.getKey());
        } else if (item instanceof Lecture) {
            return AppUriBuilder.talkUri(item.getKey());
        }
        return null;
    }


    private ItemRepository createCalendarGroup() {
        return new FavouritesLoader();
    }

    @Override
    public Uri getUriAt(int pos) {
        // pos is compared with a menu item id, so a calendar menu selection and a list position
        // arrive through the same method, and any other value is left to the superclass.
        if (pos == R.id.custom_menu_show_calendar) {
            return AppUriBuilder.calendarTitleUri();
        }
        return super.getUriAt(pos);
    }

    @Override
    public void populateMenu(Menu menu) {
        super.populateMenu(menu);
        // The superclass fills the menu first, and this check stops a second calendar entry from
        // being added when populateMenu runs again on the same menu.
        if (menu.findItem(R.id.custom_menu_show_calendar) != null) {
            return;
        }
        // add custom menu items
        MenuItem item = menu.add(0, R.id.custom_menu_show_calendar, 0, R.string.calendar_text);
        // setShowAsAction exists only from API level 11 (Honeycomb), so older devices get the
        // entry as a plain overflow item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        item.setIcon(R.drawable.navbarchart);
        item.setVisible(true);
    }
}
