/*
 * Maps rows of the KANTEN table to Edge objects for the cursor-based repository. buildQuery
 * selects every row, buildQueryById restricts the select to one ID, and mapCursor turns each
 * resulting row into a fresh Edge.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class EdgeLoader extends CursorItemRepository {

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        // A blank Edge is created per row and filled by loadFrom, so no instance is shared between
        // rows; the load mode is ignored.
        Edge result = new Edge();
        result.loadFrom(cursor);
        return result;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        QueryBuilder builder = new QueryBuilder();
        builder.selectRaw("*");
        builder.fromTable("KANTEN");
        builder.where();
        builder.qualifiedEquals("KANTEN", "ID", id);
        return builder.build();
    }

    @Override
    public Class getItemClass() {
        return Edge.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder();
        builder.selectRaw("*");
        builder.fromTable("KANTEN");
        return builder.build();
    }
}
