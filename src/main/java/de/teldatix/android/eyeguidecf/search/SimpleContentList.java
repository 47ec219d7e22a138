/*
 * Shows favourite vehicles. The constructor and createLoader both read the favourite sort for
 * Vehicle from SyncManager, and createLoader runs a VehicleQuery through the inherited loadItems
 * with the section sort index and no comparator. Each tapped vehicle opens its vehicle URI.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.vehicle.VehicleQuery;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

class SimpleContentList extends FavoritesPage {
    public SimpleContentList(Uri initialUri, ViewControllerHost host) {
        super(initialUri, host, SyncManager.getInstance().getFavoriteSort(Vehicle.class));
    }

    @Override
    protected SectionBuilder createLoader(Filter filter, SortOrder sortOrder, String description)
            throws Exception {
        // The filter, sortOrder and description arguments are not used, and the stored favourite
        // sort for Vehicle decides the ordering.
        return loadItems(new VehicleQuery(),
                SyncManager.getInstance().getFavoriteSort(Vehicle.class), Integer
                        .valueOf(SectionBuilder.sortIndex), null, null);
    }

    @Override
    public Class getLoaderClass() {
        return Vehicle.class;
    }

    @Override
    public Uri getUriFor(Item item) {
        // Any item that is not a Vehicle yields null.
        if (item instanceof Vehicle) {
            return AppUriBuilder.vehicleUri(item.getKey());
        }
        return null;
    }
}
