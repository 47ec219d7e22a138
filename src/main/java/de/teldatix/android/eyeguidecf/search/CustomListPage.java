/*
 * Lists press-info items for the id given at construction, as one section with date headers in the
 * CUSTOM order. It fills the BaseSearchPage hooks. Each reload builds a SectionSortAdapter around
 * PressInfoByFirmQuery for that id. There is no default filter and no extra state, and text
 * filtering is never locked. Its SectionCallback methods all have empty bodies.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionEntry;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.press.PressInfoByFirmQuery;
import de.teldatix.android.eyeguidecf.sort.DateHeaderComparator;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import org.json.JSONObject;

import java.util.List;

final class CustomListPage extends BaseSearchPage implements SectionCallback {
	/**
	 * Passed to PressInfoByFirmQuery on every reload; it is fixed for the page's lifetime.
	 */
	private final String customId;

	public CustomListPage(String id, Uri uri, ViewControllerHost callback) {
		super(uri, callback, SortOrder.CUSTOM);
		customId = id;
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
	public void onSectionChanged(ItemRepository repository, List<Item> items) {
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
	protected SectionBuilder createLoader(Filter filter, SortOrder sortMode, String filterText) throws Exception {
		SectionSortAdapter result = new SectionSortAdapter(false);
		// The filter and text arguments are not used; only customId and the sort mode shape the
		// section.
		result.addSection(new PressInfoByFirmQuery(customId), sortMode, Integer.valueOf(10), null, new DateHeaderComparator());
		return result;
	}

	@Override
	public SortOrder[] getSortModes() {
		// With a single mode, nextSortMode returns the current one, so cycleSortMode never reloads
		// this page.
		return new SortOrder[] { SortOrder.CUSTOM, };
	}

	@Override
	public void onItemsAdded(List<Item> items) {
	}

	@Override
	public void onEntriesSorted(List<SectionEntry> inputs) {
	}
}
