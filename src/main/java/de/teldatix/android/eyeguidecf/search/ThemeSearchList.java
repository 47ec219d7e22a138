/*
 * Lists the lectures belonging to one theme record. createLoader builds a first section of theme
 * results and a second lecture section, taken from the active filter or from LecturesByThemeQuery.
 * onSectionChanged sets three pieces of state from each section result: filterEnabled,
 * useCustomAlphaFilter (read by the next createLoader when a query is given) and showCalendar
 * (read by populateMenu and getUriAt). onItemsAdded stores today's lecture position, and
 * getResultLimit hands it out once.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.appointments.LectureFilterQuery;
import de.teldatix.android.eyeguidecf.appointments.LecturesByThemeQuery;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.util.holder.ConsumableValue;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionEntry;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionProvider;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.sort.TimeSlotComparator;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import app.text.StringUtils;

import java.util.Arrays;
import java.util.List;

class ThemeSearchList extends SearchableList implements SectionCallback {

	private boolean filterEnabled = false;
	protected final TimeSlotComparator sectionComparator = new TimeSlotComparator(
			false);
	protected final ConsumableValue<Integer> selectedPosition = new ConsumableValue<Integer>(
			-1);
	/**
	 * Read from the "expandable" URI parameter; when false, onSectionChanged never touches
	 * showCalendar.
	 */
	boolean expandable;
	/**
	 * Starts false and is set only in onSectionChanged; it controls the calendar menu entry and
	 * its URI.
	 */
	boolean showCalendar;

	public ThemeSearchList(ThemeRecord database, String[] pathSegments,
			Uri uri, ViewControllerHost host, SortOrder defaultSort) {
		super(database, pathSegments, uri, host, defaultSort);

		expandable = uri.getBooleanQueryParameter("expandable", false);
		showCalendar = false;
	}

	public ThemeSearchList(ThemeRecord database, String[] pathSegments,
			Uri uri, ViewControllerHost host) {
		this(database, pathSegments, uri, host, SortOrder.CUSTOM);
	}

	protected SectionProvider getSectionProvider() {
		return sectionComparator;
	}

	@Override
	public void onItemsAdded(List<Item> items) {
		// Unlike the dated list, every added batch overwrites the stored today position.
		selectedPosition.setValue(DateSearchList.findTodayIndex(items));
	}

	@Override
	public boolean isEditable() {
		return filterEnabled;
	}

	@Override
	public SortOrder[] getSortModes() {
		return new SortOrder[] { SortOrder.CUSTOM };
	}

	@Override
	public Class getLoaderClass() {
		return Lecture.class;
	}

	@Override
	public int getResultLimit() {
		// Returns the stored position through consume() while it is unconsumed, otherwise -1.
		return !selectedPosition.isConsumed() ? selectedPosition.consume() : -1;
	}

	@Override
	protected Filter createDefaultFilter() {
		// Without a theme record there is no default filter, and null is returned.
		if (database != null) {
			Filter filter = new Filter();
			filter.setRootKey(database.getKey());

			// A parent id of "-1" means no parent; otherwise the parent is looked up in LIST mode
			// and its filter id, or its key when the filter id is empty, becomes the filter value.
			if (!"-1".equals(database.getParentId())){
				ThemeRecord parentRecord = (ThemeRecord) new ThemeQuery().findOne(LoadMode.LIST, database.getParentId());

				if(parentRecord != null){
					if (StringUtils.isEmpty(parentRecord.getFilterId()))
						filter.setFilterValue(parentRecord.getKey());
					else
						filter.setFilterValue(parentRecord.getFilterId());
				}
			}

			return filter;
		}

		return null;

	}

	@Override
	protected SectionSortAdapter createLoader(Filter filter, SortOrder sort,
			String query) throws Exception {
		ItemRepository lectures = null;
		ItemRepository lectureFilter = null;

		// Priority: explicit search keys, then the theme's own lectures when custom alpha
		// filtering is off or the query is empty, else a text search rooted at
		// ThemeQuery.resolveRoot(database).
		if (searchKeys != null)
			lectures = new ThemeQuery(Arrays.asList(searchKeys));
		else if (!useCustomAlphaFilter || StringUtils.isEmpty(query))
			lectures = new ThemeQuery(database.getKey(), Lecture.class);
		else
			lectures = new ThemeQuery(Lecture.class, query,
					ThemeQuery.resolveRoot(database));

		SectionSortAdapter loader = new SectionSortAdapter(true);
		loader.addSection(lectures, AppConfig.defaultSortOrder, false, this);

		// The second section is either the filter's lecture repository or, without a filter, all
		// lectures of the theme; with neither a filter nor a record only the first section exists.
		if (!Filter.isEmpty(filter)) {
			lectureFilter = filter.repositoryFor(Lecture.class);
			loader.addSection(lectureFilter, sort, 0, this,
					getSectionProvider());
		} else if (database != null) {
			lectureFilter = new LecturesByThemeQuery(database.getKey());
			loader.addSection(lectureFilter, sort, 0, this,
					getSectionProvider());
		}
		return loader;

	}

	@Override
	public Uri getUriFor(Item item) {
		if (item instanceof Lecture) {
			// Lectures for which hasFlag(2) is true open nothing.
			if (((Lecture) item).hasFlag(2))
				return null;

			return AppUriBuilder.talkUri(item.getId());
		}

		if (item instanceof ThemeRecord) {
			ThemeRecord theme = (ThemeRecord) item;
			return AppUriBuilder.detailUri(theme.getId(), theme.getTitleText());
		}

		return null;
	}

	@Override
	public void onSectionChanged(ItemRepository loader, List<Item> items) {
		// A non-empty theme lecture section or any filter query result enables the filter editor
		// when the config "filterEnabled" is true. For LecturesByThemeQuery it also needs at least
		// 10 items; a filter query result needs no minimum.
		if ((loader instanceof LecturesByThemeQuery && !items.isEmpty())
				|| loader instanceof LectureFilterQuery) {
			filterEnabled = EyeGuideCFApp.getInstance().getMainConfig()
					.optBoolean("filterEnabled", false)
					&& (!(loader instanceof LecturesByThemeQuery) || items
							.size() >= 10);
			useCustomAlphaFilter = false;
		} else {
			filterEnabled = false;
			// Custom alpha filtering is switched on only when the theme's own lecture section came
			// back empty, no search keys are set and "searchInAllThemes" (default true) allows it,
			// so the next query searches from the resolved root.
			useCustomAlphaFilter = searchKeys == null
					&& (loader instanceof LecturesByThemeQuery)
					&& items.isEmpty()
					&& EyeGuideCFApp.getInstance().getMainConfig()
							.optBoolean("searchInAllThemes", true);
		}

		if (!expandable)
			return;

		// Each item in turn overwrites showCalendar, and the loop stops at the first record
		// holding lectures but neither companies nor products. Otherwise the last item leaves it
		// false, and an empty list leaves it unchanged.
		if (loader instanceof ThemeQuery) {
			for (Item item : items) {
				boolean expandOn = false;

				if (item instanceof ThemeRecord) {
					ThemeRecord record = (ThemeRecord) item;
					expandOn = (record.isHatLectures() && !record
							.isHatCompanies() && !record.isHatProducts());
				}

				showCalendar = expandOn;

				if (expandOn)
					break;

			}
		} else if (!items.isEmpty()) {
			// Any other non-empty section clears the flag, so the section that reports last
			// decides.
			showCalendar = false;
		}
	}

	@Override
	public void onEntriesSorted(List<SectionEntry> itemsSorted) {

	}

	@Override
	public Uri getUriAt(int index) {
		// The calendar menu id maps to the calendar URI for this theme only while showCalendar is
		// set; every other index goes to the inherited lookup.
		return showCalendar
				&& index == R.id.custom_menu_show_calendar ? AppUriBuilder
				.calendarUri(database.getId()) : super.getUriAt(index);
	}

	@Override
	public void populateMenu(Menu menu) {
		super.populateMenu(menu);

		if (!showCalendar)
			return;

		// populateMenu can run repeatedly, so the calendar entry is added only if it is not
		// already present.
		if (menu.findItem(R.id.custom_menu_show_calendar) != null)
			return;

		MenuItem calendarItem = menu.add(0, R.id.custom_menu_show_calendar, 0,
				R.string.calendar_text);

		// setShowAsAction exists only from API level 11 (Honeycomb), so older devices keep the
		// item in the normal menu.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			calendarItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		calendarItem.setIcon(R.drawable.navbarchart);
		calendarItem.setVisible(true);
	}

}
