/*
 * Lists jobs with optional filtering. createLoader puts one section into a SectionSortAdapter and
 * registers the page as its callback. That section is either a BaseJobQuery or the repository of
 * the active filter. onSectionChanged then sets the filtered field, which decides whether
 * isEditable offers filter editing. The label, description and prefix are empty, and no extras are
 * read or written.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionEntry;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.cache.base.FilterCondition;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.BaseJobQuery;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.MultiThemeJobQuery;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.util.List;

import org.json.JSONObject;

class JobSearchPage extends BaseSearch implements SectionCallback {

	/**
	 * Set by onSectionChanged after each load and read by isEditable; it stays false until the
	 * first result is reported.
	 */
	boolean filtered;

	public JobSearchPage(Uri uri, ViewControllerHost loaderHost) {
		super(uri, loaderHost);
	}

	@Override
	public boolean isEditable() {
		return filtered;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public String getSearchHint() {
		return EyeGuideCFApp.getInstance().getString(R.string.search_text);
	}

	@Override
	public String getSearchPrefix() {
		return "";
	}

	@Override
	public Class getLoaderClass() {
		return Job.class;
	}

	@Override
	public int getResultLimit() {
		return -1;
	}

	@Override
	protected boolean isAlphaFilterLocked() {
		return false;
	}

	@Override
	protected void readExtras(JSONObject obj) {

	}

	@Override
	protected void writeExtras(JSONObject obj) {

	}

	@Override
	protected Filter createDefaultFilter() {
		// The default filter holds one location condition, labelled by a string resource, with an
		// empty value.
		Filter f = new Filter();
		f.addCondition(R.string.job_filter_location_text, new FilterCondition(
				"JOBS", "ORT", "", FilterCondition.CompareType.INNER));

		return f;
	}

	@Override
	public void onItemsAdded(List<Item> data) {

	}

	/**
	 * Example: a BaseJobQuery returning 9 jobs leaves filtering off, and 10 jobs turn it on. A
	 * MultiThemeJobQuery turns it on at any size.
	 */
	@Override
	public void onSectionChanged(ItemRepository loader,
			List<Item> rep) {

		// Filtering is offered for multi-theme results or long lists
		filtered = loader instanceof MultiThemeJobQuery || rep.size() >= 10;

	}

	@Override
	public void onEntriesSorted(List<SectionEntry> view) {

	}

	@Override
	protected SectionSortAdapter createLoader(Filter filter,
			SortOrder sortOrder,
			String orderBy) throws Exception {

		SectionSortAdapter merger = new SectionSortAdapter(false);

		// An empty filter falls back to a plain BaseJobQuery; otherwise the filter builds a Job
		// repository.
		if (Filter.isEmpty(filter))
			merger.addSection(new BaseJobQuery(), sortOrder, true, this);
		else
			merger.addSection(filter.repositoryFor(Job.class), sortOrder, true,
					this);

		return merger;
	}

	@Override
	public Uri getUriFor(Item item) {
		// Jobs link by id rather than key, and any other item yields null.
		if (item instanceof Job)
			return AppUriBuilder.jobItemUri(item.getId());

		return null;
	}
}
