/*
 * Loads theme records through the favourites repository base, using ThemeQuery.COLUMNS on THEMEN
 * keyed by ID, and narrows the favourite-state condition to one root theme when rootId is set.
 */
package de.teldatix.android.eyeguidecf.l.d.c.themequery;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.FavouritesRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class RootThemeQuery extends FavouritesRepository {

    protected final String rootId;

    public RootThemeQuery(String rootId) {
        this.rootId = rootId;
    }
    
    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        ThemeRecord record = new ThemeRecord();
        record.populate(cursor);
        return record;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        // Lookups by a single id are not offered here and always throw.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getItemClass() {
        return ThemeRecord.class;
    }

    @Override
    protected QueryBuilder appendFavouriteStates(QueryBuilder builder, String table, String idColumn, int[] idList) {
        // With a root id, the ROOT_ID test and its and come before the base class conditions, so
        // rows must match both; with null, nothing is added.
        if (rootId != null) {
            builder.qualifiedEquals("THEMEN", "ROOT_ID", rootId);
            builder.and();
        }
        super.appendFavouriteStates(builder, table, idColumn, idList);
        return builder;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        return buildDefaultFavouriteQuery(ThemeQuery.COLUMNS, "THEMEN", "ID").build();
    }
}
