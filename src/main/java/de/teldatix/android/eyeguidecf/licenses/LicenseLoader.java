/*
 * Maps license rows through FavouritesRepository's default favourite query on LIZENZEN, keyed by
 * ID. Loading by id is not supported.
 */
package de.teldatix.android.eyeguidecf.licenses;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.FavouritesRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;

public final class LicenseLoader extends FavouritesRepository {

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        License item;
        // Both branches build a blank License and fill it. readFrom and loadFrom read the same
        // columns, so the mode does not change the result.
        if (mode == LoadMode.LIST) {
            item = new License();
            item.readFrom(cursor);
        } else {
            item = new License();
            item.loadFrom(cursor);
        }
        return item;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getItemClass() {
        return License.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        // COLUMNS and DEFAULT_COLUMNS hold the same string, so either mode selects the same six
        // columns.
        return buildDefaultFavouriteQuery(mode == LoadMode.LIST ? LicenseQuery.COLUMNS : LicenseQuery.DEFAULT_COLUMNS, "LIZENZEN", "ID").build();
    }
}
