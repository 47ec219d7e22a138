/*
 * Lists lectures, optionally narrowed to stands and path ids or to one date mode taken from the
 * list's URI. The constructor reads the URI once into fields. createLoader wraps the lecture
 * repository in an UpcomingFilter when a date mode is active, and that filter reports back through
 * onNextDate to build the empty-list title. In the plain mode, onItemsAdded stores the index of
 * today's first lecture and getResultLimit hands it out. Section callbacks decide whether the
 * filter editor is offered.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.appointments.LectureFilterQuery;
import de.teldatix.android.eyeguidecf.appointments.LectureQuery;
import de.teldatix.android.eyeguidecf.appointments.UpcomingFilter;
import de.teldatix.android.eyeguidecf.appointments.UpcomingFilter.UpcomingCallback;
import de.teldatix.android.eyeguidecf.appointments.UpcomingFilter.UpcomingMode;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.TitledItem;
import de.teldatix.android.eyeguidecf.util.holder.ConsumableValue;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionEntry;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.sort.TimeSlotComparator;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import app.text.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

class DateSearchList extends BaseSearch implements UpcomingCallback,
		SectionCallback {

	final String[] pathSegments;
	private String title;
	private Date date;
	private boolean upcoming;
	private boolean onNow;
	private final TimeSlotComparator filterState;
	private final ConsumableValue<Integer> selectedPosition;
	private final String[] atStands;
	private boolean filterEnabled;

	/**
	 * Pattern for the "date" query parameter, parsed with Locale.ROOT so the device locale does
	 * not change how it is read.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.ROOT);

	public DateSearchList(Uri uri, ViewControllerHost host) {
		super(uri, host, SortOrder.NONE);

		pathSegments = AppUriBuilder.idsFromUri(uri);

		// The "date" parameter selects the mode: "upcoming", "onnow", or a yyyy-MM-dd day; a
		// missing or empty value leaves all three unset.
		String dateStr = uri.getQueryParameter("date");
		if (!StringUtils.isEmpty(dateStr)) {
			if ("upcoming".equals(dateStr)) {
				date = null;
				upcoming = true;
			} else if ("onnow".equals(dateStr)) {
				date = null;
				onNow = true;
			} else {
				try {
					date = DATE_FORMAT.parse(dateStr);
				} catch (ParseException e) {
					// On a parse error the failure is only logged; date stays null and both flags
					// are false, so the list behaves like the plain, undated list.
					AppLogger.logSourceException(DateSearchList.class, e);
				}

				upcoming = onNow = false;
			}
		}

		// The comparator gets true whenever any date mode is active (a parsed date, upcoming or
		// on-now).
		filterState = new TimeSlotComparator(date != null || upcoming || onNow);

		selectedPosition = new ConsumableValue<Integer>(-1);

		String atStandsStr = uri.getQueryParameter("atStand");
		// Several stands can be passed in one parameter, split on the U+2028 line separator; null
		// means no stand restriction.
		if (!StringUtils.isEmpty(atStandsStr))
			atStands = atStandsStr.split("\u2028");
		else
			atStands = null;

		filterEnabled = false;
	}

	// Position of the first lecture of today, or of the section header right before it.
	public static int findTodayIndex(List<Item> items) {
		// Compares year and day-of-year with the current date. For example, with items [header,
		// lecture yesterday, header, lecture today] the match is at position 3; position 2 is a
		// TitledItem, so 2 is returned. It returns -1 if no lecture starts today, and non-lecture
		// items only advance the position.
		Calendar today = Calendar.getInstance();
		Calendar probe = Calendar.getInstance();

		today.setTime(new Date());

		int pos = 0;

		for (Item item : items) {
			if (item instanceof Lecture) {
				Lecture lecture = (Lecture) item;

				probe.setTime(lecture.getBeginDate());

				if (today.get(Calendar.YEAR) == probe.get(Calendar.YEAR)
						&& today.get(Calendar.DAY_OF_YEAR) == probe
						.get(Calendar.DAY_OF_YEAR)) {
					if (pos >= 1 && items.get(pos - 1) instanceof TitledItem)
						return pos - 1;

					return pos;
				}
			}

			pos++;
		}

		return -1;
	}

	@Override
	public void onItemsAdded(List<Item> items) {
		// The today index is recorded only in the plain mode and only until getResultLimit has
		// consumed it, so later loads do not overwrite it.
		if (!upcoming && !onNow && (date == null) && !selectedPosition.isConsumed())
			selectedPosition.setValue(findTodayIndex(items));
	}

	@Override
	public boolean isEditable() {
		// Both the section result (see onSectionChanged) and the app config flag "filterEnabled",
		// which defaults to false, must allow editing.
		return filterEnabled
				&& EyeGuideCFApp.getInstance().getMainConfig()
				.optBoolean("filterEnabled", false);
	}

	@Override
	public SortOrder[] getSortModes() {
		return new SortOrder[] { SortOrder.NONE };
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getSearchPrefix() {
		return "";
	}

	@Override
	public void onSearchDone() {
		// A list-view event is tracked only for the unrestricted list: no date mode, no path
		// segments and no stands.
		if (!upcoming && !onNow && (date == null) && pathSegments == null
				&& atStands == null)
			AnalyticsTracker.getInstance().trackListView(getLoaderClass());
	}

	@Override
	public String getEmptyText() {
		// Returns the title built in onNextDate once it exists; while title is null it falls back
		// to the inherited empty text.
		return isTitleOverridden() ? super.getEmptyText() : title;
	}

	private boolean isTitleOverridden() {
		return title == null;
	}

	@Override
	public String getSearchHint() {
		return EyeGuideCFApp.getInstance().getString(R.string.search_text);
	}

	@Override
	public Class getLoaderClass() {
		return Lecture.class;
	}

	@Override
	public int getResultLimit() {
		// In the plain mode this returns the stored today position through consume() while it is
		// unconsumed, otherwise -1; in the date modes it is always -1.
		return !upcoming && !onNow && (date == null)
				&& !selectedPosition.isConsumed()
				&& !selectedPosition.isConsumed()
				? selectedPosition.consume() : -1;
	}

	@Override
	protected void readExtras(JSONObject object) {

	}

	@Override
	protected void writeExtras(JSONObject object) {

	}

	@Override
	protected Filter createDefaultFilter() {
		return new Filter();
	}

	@Override
	protected SectionSortAdapter createLoader(Filter filter, SortOrder sort,
			String query) throws Exception {
		// An empty filter means the plain query over the stands and path ids; otherwise the filter
		// supplies its own lecture repository.
		ItemRepository base = Filter.isEmpty(filter) ? new LectureQuery(
				atStands, pathSegments) : filter.repositoryFor(Lecture.class);

		// Upcoming and on-now pass a null date with their mode; a fixed day passes the date with
		// MODE_NONE. Each of these gets this object as callback, and with no date mode the base
		// repository is used unwrapped.
		ItemRepository dateFilter = upcoming || onNow ? new UpcomingFilter(
				null, upcoming ? UpcomingMode.MODE_UPCOMING : UpcomingMode.MODE_ON_NOW, base,
				this) : (date != null ? new UpcomingFilter(date, UpcomingMode.MODE_NONE, base, this)
				: base);

		SectionSortAdapter loader = new SectionSortAdapter(false);
		// Upcoming and on-now force CUSTOM order and ignore the requested sort; filterState
		// supplies the sections.
		loader.addSection(dateFilter, upcoming || onNow ? SortOrder.CUSTOM
				: sort, 0, this, filterState);

		return loader;

	}

	@Override
	public Uri getUriFor(Item item) {
		return item instanceof Lecture ? AppUriBuilder.talkUri(item.getKey())
				: null;
	}

	@Override
	public void onNextDate(Date date) {
		if (upcoming || onNow || (this.date != null)) {
			// On-now starts from an empty string, so its title begins with the space added below.
			title = !onNow ? EyeGuideCFApp.getInstance().getString(
					R.string.whats_next_top) : "";

			// A null date yields the "over" text; otherwise the "exist" text has its $(DATE)
			// placeholder replaced with the date in local format.
			if (date == null)
				title += " "
						+ EyeGuideCFApp.getInstance().getString(
								R.string.whats_next_over);
			else {
				title += " "
						+ EyeGuideCFApp.getInstance().getString(
								R.string.whats_next_exist);
				title = title.replace("$(DATE)",
						CommonUtils.localDateFormat().format(date));
			}
		} else
			title = super.getEmptyText();
	}

	@Override
	public void onSectionChanged(ItemRepository loader, List<Item> items) {
		// Editing is possible only without a stand restriction, and only for a filter query result
		// or a section of at least 10 items.
		filterEnabled = (atStands == null)
				&& (loader instanceof LectureFilterQuery || items.size() >= 10);
	}

	@Override
	public void onEntriesSorted(List<SectionEntry> itemsSorted) {

	}

	@Override
	protected boolean isAlphaFilterLocked() {
		return false;
	}
}
