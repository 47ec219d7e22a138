/*
 * Shows the user's saved favorites and keeps their order in sync through the SyncManager
 * singleton. The sort mode comes from SyncManager rather than from saved page state. A
 * "fav_sort_changed" query is the only one this page accepts, and onPause writes the shown order
 * back. The page also adds a settings entry to the menu and maps that entry's id to the favorites
 * settings Uri.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionProvider;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.core.adapter.sorter.ManualSorter;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class FavoritesPage extends BaseSearchViewController {

	public FavoritesPage(Uri uri, ViewControllerHost loaderHost,
			SortOrder sortMode) {
		super(uri, loaderHost, sortMode);
	}

	public FavoritesPage(Uri uri, ViewControllerHost loaderHost) {
		super(uri, loaderHost);
	}

	protected SectionBuilder loadItems(ItemRepository loader,
			SortOrder sortOrder, Integer orderBy, SectionCallback callback,
			SectionProvider section) throws Exception {
		SectionSortAdapter merger;
		// Manual order swaps in a ManualSorter; every other mode uses the adapter's default
		// sorting.
		if (sortOrder == SortOrder.MANUAL)
			merger = new SectionSortAdapter(false, new ManualSorter());
		else
			merger = new SectionSortAdapter(false);

		// Manual order keeps the saved sequence, so no index is used
		merger.addSection(loader, sortOrder,
				sortOrder == SortOrder.MANUAL ? SectionBuilder.NO_INDEX
						: orderBy, callback, section);

		return merger;
	}

	@Override
	public SortOrder[] getSortModes() {
		// Only one mode is offered: the favorite sort stored for this page's item class.
		return new SortOrder[] { SyncManager.getInstance().getFavoriteSort(
				getLoaderClass()) };
	}

	@Override
	protected void writeExtras(JSONObject obj) {
		// Removed so that saved page state never carries a sort mode apart from the one
		// SyncManager holds.
		obj.remove("sortMode");
	}

	@Override
	public boolean acceptsQuery(String query) {
		return "fav_sort_changed".equals(query);
	}

	@Override
	public void onPause() {
		// Collects the rows in display order. Each row must be a FlaggedItem, or the cast throws.
		ArrayList<FlaggedItem> list = new ArrayList<FlaggedItem>();
		SectionedListAdapter wrapper = getLoadedResult();
		for (int i = 0; i < wrapper.getCount(); i++)
			list.add((FlaggedItem) wrapper.getItem(i));

		SyncManager.getInstance().saveOrder(list);
	}

	@Override
	public Uri getUriAt(int itemId) {

		if (itemId == R.id.custom_menu_show_settings) {
			return AppUriBuilder.settingsUri("fav");
		}

		return null;
	}

	@Override
	public void populateMenu(Menu dst) {
		// Returns early so that repeated calls do not add a second settings item.
		if (dst.findItem(R.id.custom_menu_show_settings) != null)
			return;

		MenuItem settings = dst.add(0, R.id.custom_menu_show_settings, 0,
				R.string.settings_text);
		settings.setShowAsAction(2);
		settings.setIcon(R.drawable.navbar_settings);
		settings.setVisible(true);

	}

}
