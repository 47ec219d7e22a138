/*
 * Lists the vehicles that belong to one company. The constructor passes the company id to
 * CompanySearchViewController, and createLoader builds a single section from a VehicleSubQuery for
 * that id. Each tapped vehicle opens its vehicle URI, and the list cannot be edited.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.vehicle.VehicleSubQuery;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

public class ContentList extends CompanySearchViewController {
    public ContentList(String companyId, Uri initialUri, ViewControllerHost host) {
        super(companyId, false, initialUri, host);
    }

    @Override
    public Class getLoaderClass() {
        return Vehicle.class;
    }

    @Override
    protected SectionBuilder
    createLoader(Filter filter, SortOrder sortOrder, String description) throws Exception {
        // Only the company id narrows the query: the filter and description arguments are ignored,
        // and only the caller's sort order is applied to the one section.
        SectionSortAdapter groups = new SectionSortAdapter(true);
        groups.addSection(new VehicleSubQuery(this.companyId), sortOrder, true, this);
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
