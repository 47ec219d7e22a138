/*
 * Lists the user's saved links as favorites, sorted by the favorite sort the sync manager holds
 * for links, and maps each link to the URI that opens it.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.lib.data.cache.links.Link;
import de.teldatix.android.eyeguidecf.lib.data.cache.links.LinkQuery;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

public class BookmarksViewController extends FavoritesPage {

	public BookmarksViewController(Uri uri, ViewControllerHost host) {
		// The sort is read from the sync manager once, when the page is built, so a later change
		// there only applies to pages built afterwards.
		super(uri, host, SyncManager.getInstance().getFavoriteSort(Link.class));
	}

	@Override
	protected SectionBuilder createLoader(Filter filter, SortOrder sortOrder, String query) throws Exception {
		// The filter and query arguments are ignored. Every load returns all links in the given
		// order with no section index.
		return loadItems(new LinkQuery(), sortOrder, SectionBuilder.NO_INDEX, null, null);
	}

	@Override
	public Class getLoaderClass() {
		return Link.class;
	}

	@Override
	public Uri getUriFor(Item entry) {
		// Any item that is not a Link gets no URI.
		if (entry instanceof Link)
			return AppUriBuilder.uriForLink((Link) entry);
		return null;
	}

}
