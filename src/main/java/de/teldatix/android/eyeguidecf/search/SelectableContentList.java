/*
 * Lists vehicles to choose from. createLoader loads every vehicle through VehicleLoader when the
 * filter is empty and otherwise uses the filter's own query for Vehicle, building one section with
 * the given sort order in both cases. Each tapped vehicle opens its vehicle URI, and the list
 * cannot be edited.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.vehicle.VehicleLoader;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

public class SelectableContentList extends SearchViewController {
    public SelectableContentList(Uri initialUri, ViewControllerHost host) {
        super(initialUri, host);
    }

    @Override
    public Class getLoaderClass() {
        return Vehicle.class;
    }

    @Override
    protected SectionSortAdapter createLoader(Filter filter, SortOrder sortOrder, String description)
            throws Exception {
        SectionSortAdapter groups = new SectionSortAdapter(false);
        // The filter decides only where the rows come from, and the same sortOrder applies in both
        // branches.
        if (Filter.isEmpty(filter))
            groups.addSection(new VehicleLoader(), sortOrder, true, this);
        else
            groups.addSection(filter.getQuery(Vehicle.class), sortOrder, true, this);
        return groups;
    }

    @Override
    public Uri getUriFor(Item item) {
        // Any item that is not a Vehicle yields null.
        if (item instanceof Vehicle) {
            return AppUriBuilder.vehicleUri(item.getKey());
        }
        return null;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

}
