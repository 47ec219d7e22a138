/*
 * Loads Stand items from STAENDE for the cursor repository, restricted to stands linked to
 * favourite companies. The filtering subselect is shared with StandFilters, and loading by id is
 * not supported.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class StandLoader extends CursorItemRepository {

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        // Each row gets a new Stand filled by loadFromCursor; the load mode plays no part.
        Stand result = new Stand();
        result.loadFromCursor(cursor);
        return result;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getItemClass() {
        return Stand.class;
    }

    /**
     * Loads the stands of the favourite companies.
     */
    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder();
        builder.selectRaw("*");
        builder.fromTable("STAENDE");
        builder.where();
        builder.appendToken(CursorValues.qualify("STAENDE", "ID"));
        builder.in();
        // appendFirmStandFilter writes its subselect without parentheses, so they are added here
        // around it.
        builder.appendToken("(");
        StandFilters.appendFirmStandFilter(builder);
        builder.appendToken(")");
        return builder.build();
    }
}
