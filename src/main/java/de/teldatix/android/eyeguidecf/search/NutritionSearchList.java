/*
 * Shows favourite press information entries. The favourite sort that SyncManager stores for
 * PressInfo is used both as the default sort in the constructor and as the loader's sort.
 * createLoader groups the entries with a DateHeaderComparator, and getUriFor opens a press-info
 * screen for PressInfo items only.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.press.PressInfoLoader;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.sort.DateHeaderComparator;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

class NutritionSearchList extends FavoritesPage {

	public NutritionSearchList(Uri uri, ViewControllerHost host) {
		super(uri, host, SyncManager.getInstance().getFavoriteSort(
				PressInfo.class));

	}

	@Override
	protected SectionBuilder createLoader(Filter filter, SortOrder sort,
			String query) throws Exception {
		// The filter, sort and query arguments are ignored; ordering comes from the stored
		// favourite sort and the date-header comparator.
		return loadItems(new PressInfoLoader(), SyncManager.getInstance()
				.getFavoriteSort(PressInfo.class),
				SectionBuilder.sortIndex, null,
				new DateHeaderComparator());
	}

	@Override
	public Class getLoaderClass() {
		return PressInfo.class;
	}

	@Override
	public Uri getUriFor(Item item) {
		if (item instanceof PressInfo)
			return AppUriBuilder.uriForPressInfo(item.getId());

		return null;
	}
}
