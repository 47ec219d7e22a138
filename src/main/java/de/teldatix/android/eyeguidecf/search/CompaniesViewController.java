/*
 * Shows the favourite companies in the same way as the brand page. The constructor and
 * createLoader read the favourite sort that SyncManager stores for Stand, and createLoader loads
 * through CompanyFavouritesQuery via the inherited loadItems. getUriFor links each Stand to its
 * company page by id.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.company.query.CompanyFavouritesQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

/**
 * The favourite companies, in the favourite sort stored for Stand.
 */
class CompaniesViewController extends FavoritesPage {

    public CompaniesViewController(Uri initialUri, ViewControllerHost host) {
        super(initialUri, host, SyncManager.getInstance().getFavoriteSort(Stand.class));
    }

    @Override
    protected SectionBuilder createLoader(
            Filter filter, SortOrder sortOrder, String description) throws Exception {
        // As with brands, the sort is read from SyncManager on each load instead of coming from
        // sortOrder; it is stored under Stand, the same class getLoaderClass reports.
        return loadItems(new CompanyFavouritesQuery(),
                SyncManager.getInstance().getFavoriteSort(Stand.class), Integer
                        .valueOf(SectionBuilder.sortIndex), null, null);
    }

    @Override
    public Class getLoaderClass() {
        return Stand.class;
    }

    @Override
    public Uri getUriFor(Item item) {
        if (item instanceof Stand) {
            return AppUriBuilder.companyUri(item.getId());
        }
        // Anything that is not a Stand gets null, so such rows carry no link.
        return null;
    }
}
