/*
 * Shows the user's favourite people. createLoader builds its sections from a FavouritesLoader,
 * sorted by the favourite sort that SyncManager holds for PersonItem. getUriFor sends Contact
 * entries to the matchmaking screen and other person items to the person screen.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.person.loader.FavouritesLoader;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

class CalendarSearchList extends FavoritesPage {

	public CalendarSearchList(Uri uri, ViewControllerHost host) {
		super(uri, host);

	}

	@Override
	protected SectionBuilder createLoader(Filter filter, SortOrder sort,
			String query) throws Exception {
		// The filter, sort and query arguments are ignored: the list content and order come only
		// from the favourites loader and the stored favourite sort.
		return loadItems(new FavouritesLoader(), SyncManager.getInstance()
				.getFavoriteSort(PersonItem.class),
				SectionBuilder.sortIndex, null, null);
	}

	@Override
	public Class getLoaderClass() {
		return PersonItem.class;
	}

	@Override
	public Uri getUriFor(Item item) {
		// Contact is tested first, so an item that is both a Contact and a PersonItem opens the
		// matchmaking URI; any other item gets no URI.
		if (item instanceof Contact)
			return AppUriBuilder.matchmakingUri(item.getId());
		else if (item instanceof PersonItem)
			return AppUriBuilder.personUri(item.getId());

		return null;
	}

}
