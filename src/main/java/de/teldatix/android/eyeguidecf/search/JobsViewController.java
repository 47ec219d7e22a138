/*
 * Shows job entries as favorites in one fixed sort order with a sort index, and opens each job by
 * its id.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.JobQuery;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

class JobsViewController extends FavoritesPage {
    public JobsViewController(Uri uri, ViewControllerHost host) {
        super(uri, host);
    }

    @Override
    protected SectionBuilder createLoader(Filter filter, SortOrder sortOrder, String query) throws Exception {
        // The sortOrder argument is ignored. Jobs always load numerics-first with
        // SectionBuilder.sortIndex, matching the single mode in getSortModes.
        return loadItems(new JobQuery(), SortOrder.S_ORDER_NUMERICS_FIRST, SectionBuilder.sortIndex, null, null);
    }

    @Override
    public SortOrder[] getSortModes() {
        return new SortOrder[]{SortOrder.S_ORDER_NUMERICS_FIRST};
    }

    @Override
    public Class getLoaderClass() {
        return Job.class;
    }

    @Override
    public Uri getUriFor(Item entry) {
        // Builds the job URI from the entry's id. Entries that are not jobs get null.
        return entry instanceof Job ? AppUriBuilder.jobItemUri(entry.getId()) : null;
    }

}
