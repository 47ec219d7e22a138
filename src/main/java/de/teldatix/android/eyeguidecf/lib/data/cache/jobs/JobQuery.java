/*
 * Loads favourite jobs. buildQuery hands BaseJobQuery's column lists, the JOBS table and its ID
 * column to the inherited buildDefaultFavouriteQuery. mapCursor fills Job items the same way
 * BaseJobQuery does, and lookup by id throws.
 */
package de.teldatix.android.eyeguidecf.lib.data.cache.jobs;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.FavouritesRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;

public final class JobQuery extends FavouritesRepository {

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        Job item;
        // LIST mode pairs with LIST_COLUMNS in buildQuery, so the basic fill reads only columns
        // the query returns.
        if (mode == LoadMode.LIST) {
            item = new Job().fillBasicFromCursor(cursor);
        } else {
            item = new Job().fillFullFromCursor(cursor);
        }
        return item;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String key) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getItemClass() {
        return Job.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        String columns = mode == LoadMode.LIST ? BaseJobQuery.LIST_COLUMNS : BaseJobQuery.DETAIL_COLUMNS;
        return buildDefaultFavouriteQuery(columns, "JOBS", "ID").build();
    }
}
