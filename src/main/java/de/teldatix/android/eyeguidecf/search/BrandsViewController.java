/*
 * Shows the favourite brands. The constructor and createLoader both read the favourite sort that
 * SyncManager stores for Brand. createLoader hands that sort, with a BrandLoader, to the inherited
 * loadItems. getUriFor turns each listed Brand into a brand page link by its id.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.brand.Brand;
import de.teldatix.android.eyeguidecf.data.cache.brand.BrandLoader;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

/**
 * The favourite brands, in the favourite sort stored for Brand.
 */
class BrandsViewController extends FavoritesPage {

    public BrandsViewController(Uri initialUri, ViewControllerHost host) {
        super(initialUri, host, SyncManager.getInstance().getFavoriteSort(Brand.class));
    }

    @Override
    protected SectionBuilder createLoader(
            Filter filter, SortOrder sortOrder, String description) throws Exception {
        // The sort is fetched from SyncManager again on each call rather than taken from
        // sortOrder, so the stored Brand sort in force at load time decides the order.
        return loadItems(new BrandLoader(),
                SyncManager.getInstance().getFavoriteSort(Brand.class), Integer
                        .valueOf(SectionBuilder.sortIndex), null, null);
    }

    @Override
    public Class getLoaderClass() {
        return Brand.class;
    }

    @Override
    public Uri getUriFor(Item item) {
        if (item instanceof Brand) {
            return AppUriBuilder.brandUri(item.getId());
        }
        return null;
    }
}
