/*
 * Shows favourite products. The constructor and createLoader both read the favourite sort for
 * Product from SyncManager, and createLoader runs a ProductLoader through the inherited loadItems
 * with the section sort index and no comparator. Each tapped product opens its product URI.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductLoader;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

class RootCategoryList extends FavoritesPage {

    public RootCategoryList(Uri initialUri, ViewControllerHost host) {
        super(initialUri, host, SyncManager.getInstance().getFavoriteSort(Product.class));
    }

    @Override
    protected SectionBuilder createLoader(
            Filter filter, SortOrder sortOrder, String description) throws Exception {
        // The filter, sortOrder and description arguments are not used, and the stored favourite
        // sort for Product decides the ordering.
        return loadItems(new ProductLoader(),
                SyncManager.getInstance().getFavoriteSort(Product.class), Integer
                        .valueOf(SectionBuilder.sortIndex), null, null);
    }

    @Override
    public Class getLoaderClass() {
        return Product.class;
    }

    @Override
    public Uri getUriFor(Item item) {
        // Any item that is not a Product yields null.
        if (item instanceof Product) {
            return AppUriBuilder.uriForProduct(item.getKey());
        }
        return null;
    }
}
