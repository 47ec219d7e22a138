/*
 * Sets up a search page that lists press-info items as one section with date headers, sorted in
 * the CUSTOM order. It offers only that sort mode. It has no default filter and no extra state to
 * save, and text filtering is never locked. createLoader builds a new SectionSortAdapter around a
 * PressInfoQuery each time it is called. Only PressInfo items resolve to a URI.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.press.PressInfoQuery;
import de.teldatix.android.eyeguidecf.sort.DateHeaderComparator;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import org.json.JSONObject;

final class AllItemsPage extends BaseSearch {
	public AllItemsPage(Uri uri, ViewControllerHost callback) {
		// The starting sort mode matches the single entry that getSortModes offers.
		super(uri, callback, SortOrder.CUSTOM);
	}

	@Override
	public SortOrder[] getSortModes() {
		return new SortOrder[] { SortOrder.CUSTOM, };
	}

	@Override
	protected Filter createDefaultFilter() {
		return null;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	protected void writeExtras(JSONObject state) {
	}

	@Override
	protected void readExtras(JSONObject state) {
	}

	@Override
	public Class getLoaderClass() {
		return PressInfo.class;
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
	public String getSearchHint() {
		return EyeGuideCFApp.getInstance().getString(R.string.search_text);
	}

	@Override
	public String getSearchPrefix() {
		return "";
	}

	@Override
	public int getResultLimit() {
		return -1;
	}

	@Override
	public Uri getUriFor(Item item) {
		// Any other item, including null, fails the instanceof check and gets no URI.
		if (item instanceof PressInfo) {
			return AppUriBuilder.uriForPressInfo(item.getId());
		} else {
			return null;
		}
	}

	@Override
	protected boolean isAlphaFilterLocked() {
		return false;
	}

	@Override
	protected SectionSortAdapter createLoader(Filter filter, SortOrder sortMode, String filterText) throws Exception {
		// The filter and filterText arguments are not passed on, so this loader is built the same
		// way for any filter.
		SectionSortAdapter result = new SectionSortAdapter(false);
		// The section takes its rows from PressInfoQuery and its section headers from
		// DateHeaderComparator.
		result.addSection(new PressInfoQuery(), sortMode, Integer.valueOf(0), null, new DateHeaderComparator());
		return result;
	}
}
