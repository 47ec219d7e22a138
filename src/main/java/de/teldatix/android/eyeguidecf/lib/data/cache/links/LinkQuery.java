/*
 * Loads Link items through the favourites table: buildQuery passes the Link class and the single
 * state value 4 to FavouriteDb. Each row goes through Link.fillBasicFromCursor, so every link
 * comes back with an empty key. Lookup by id throws.
 */
package de.teldatix.android.eyeguidecf.lib.data.cache.links;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb;

public class LinkQuery extends CursorItemRepository {
    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        Link link = new Link();
        link.fillBasicFromCursor(cursor);
        return link;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String key) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getItemClass() {
        return Link.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        return FavouriteDb.FavouritesTable.selectFavouritesByStates(getItemClass(), new Integer[]{4});
    }
}
