/*
 * Lists the jobs of one theme and can widen the search when that theme has none. createLoader
 * combines a theme query section with a job section. onSectionChanged inspects each job result and
 * sets both the inherited useCustomAlphaFilter flag and filterEnabled. The next createLoader call
 * reads that flag, so the wider search only takes effect on a reload after an empty result has
 * been reported.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionEntry;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.ThemeJobQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.util.List;

final class ThemeSearchPage extends SearchableList implements SectionCallback {

	public ThemeSearchPage(ThemeRecord database, Uri uri,
			ViewControllerHost loaderHost) {
		super(database, uri, loaderHost);
	}

	/**
	 * Written only by onSectionChanged and returned by isEditable, so filtering stays off until a
	 * result arrives.
	 */
	private boolean filterEnabled = false;

	@Override
	public boolean isEditable() {
		return filterEnabled;
	}

	@Override
	public Class getLoaderClass() {
		return Job.class;
	}

	@Override
	protected Filter createDefaultFilter() {

		Filter filter = new Filter();
		// The filter is always scoped to the current theme id before any parent value is added.
		filter.setThemeId(database.getId());

		// A parent theme contributes its filter id, or its own id if it has none
		if (!"-1".equals(database.getParentId())) {
			ThemeRecord p = (ThemeRecord) new ThemeQuery().findOne(
					LoadMode.LIST, database.getParentId());
			if (p != null)
				if (TextUtils.isEmpty(p.getFilterId()))
					filter.addFilterValue(p.getId());
				else
					filter.addFilterValue(p.getFilterId());

		}

		return filter;
	}

	@Override
	protected SectionSortAdapter createLoader(Filter filter,
			SortOrder sortOrder, String orderBy) throws Exception {

		ThemeQuery fastLoader;

		// Once useCustomAlphaFilter is set, the theme section is resolved from the root of the
		// current theme using orderBy, not from this theme's key alone.
		if (useCustomAlphaFilter && !TextUtils.isEmpty(orderBy))
			fastLoader = new ThemeQuery(Job.class, orderBy,
					ThemeQuery.resolveRoot(database));
		else
			fastLoader = new ThemeQuery(database.getKey(), Job.class);

		SectionSortAdapter ssa = new SectionSortAdapter(true);
		ssa.addSection(fastLoader, AppConfig.defaultSortOrder,
				false);

		if (!Filter.isEmpty(filter))
			ssa.addSection(filter.repositoryFor(Job.class), sortOrder, true,
					this);
		else
			ssa.addSection(new ThemeJobQuery(database.getId()), sortOrder,
					true, this);

		return ssa;
	}

	/**
	 * Only the job section passes this page as its callback, so loader is either a ThemeJobQuery
	 * or a filter repository. Example: a ThemeJobQuery with 12 jobs gives en true, and one with 5
	 * jobs gives false; a filter repository gives true at any size. filterEnabled also needs the
	 * config flag "filterEnabled", which defaults to false.
	 */
	@Override
	public void onSectionChanged(ItemRepository loader,
			List<Item> data) {

		boolean en = false;

		// An empty theme result switches to searching all themes
		useCustomAlphaFilter = loader instanceof ThemeJobQuery
				&& data.isEmpty()
				&& EyeGuideCFApp.getInstance().getMainConfig()
						.optBoolean("searchInAllThemes", true);

		en = loader instanceof ThemeJobQuery && data.size() >= 10
				|| !(loader instanceof ThemeJobQuery);

		filterEnabled = EyeGuideCFApp.getInstance().getMainConfig()
				.optBoolean("filterEnabled", false)
				&& en;
	}

	@Override
	public void onEntriesSorted(List<SectionEntry> view) {

	}

	@Override
	public void onItemsAdded(List<Item> data) {

	}

	@Override
	public int getResultLimit() {
		return -1;
	}

	@Override
	public Uri getUriFor(Item item) {
		if (item instanceof Job)
			return AppUriBuilder.jobItemUri(item.getKey());
		else if (item instanceof ThemeRecord) {
			ThemeRecord t = (ThemeRecord) item;
			return AppUriBuilder.titledIdUriForStand(t.getKey(),
					t.getTitleText());
		}
		return null;
	}

}
