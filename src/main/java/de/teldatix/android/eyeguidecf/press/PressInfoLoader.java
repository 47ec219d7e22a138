/*
 * Favourites repository for press infos. buildQuery gets the base class's default favourite query
 * over PRESSEINFOS keyed on its ID column, choosing the short or full column list by load mode.
 * mapCursor then reads each row with the matching readSummary or readDetails.
 */
package de.teldatix.android.eyeguidecf.press;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.FavouritesRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;

/**
 * Repository fuer PressInfo-Infos.
 */
public class PressInfoLoader extends FavouritesRepository {

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        PressInfo result;
        // Only LIST reads the summary; every other mode reads details. This matches buildQuery,
        // which selects detailColumns for any mode other than LIST.
        if (mode == LoadMode.LIST) {
            result = new PressInfo();
            result.readSummary(cursor);
        } else {
            result = new PressInfo();
            result.readDetails(cursor);
        }
        return result;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        // Lookup by a single id is not offered by this repository; any call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getItemClass() {
        return PressInfo.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        return buildDefaultFavouriteQuery(
            mode == LoadMode.LIST ? PressInfoQuery.listColumns
                                  : PressInfoQuery.detailColumns,
            "PRESSEINFOS", "ID")
            .build();
    }
    
}
