/*
 * Shows license entries from a LicenseLoader in a fixed numerics-first order with a sort index.
 * Asking for a license's URI also records a model view with the analytics tracker.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.licenses.License;
import de.teldatix.android.eyeguidecf.licenses.LicenseLoader;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

class LicensesViewController extends FavoritesPage {
    public LicensesViewController(Uri uri, ViewControllerHost host) {
        super(uri, host);
    }

    @Override
    protected SectionBuilder createLoader(Filter filter, SortOrder sortOrder, String query) throws Exception {
        // The sortOrder, filter and query arguments are ignored, so the single mode in
        // getSortModes is the only order that can apply.
        return loadItems(new LicenseLoader(), SortOrder.S_ORDER_NUMERICS_FIRST, SectionBuilder.sortIndex, null, null);
    }

    @Override
    public SortOrder[] getSortModes() {
        return new SortOrder[]{SortOrder.S_ORDER_NUMERICS_FIRST};
    }

    @Override
    public Class getLoaderClass() {
        return License.class;
    }

    @Override
    public Uri getUriFor(Item entry) {
        if (entry instanceof License) {
            // Analytics are recorded every time a URI is requested for a license, before the URI
            // is built. Requesting the URI therefore has a side effect.
            AnalyticsTracker.getInstance().trackModelView((AbstractItem) entry);
            return AppUriBuilder.uriForLicense((License) entry);
        }
        return null;
    }

}
