/*
 * Maps rows of the POITYPEN table to PoiType items for the cursor-based repository. buildQuery
 * selects all rows and columns of the table, buildQueryById narrows that to one ID, and mapCursor
 * turns each cursor row into a new PoiType through readFields.
 */
package de.teldatix.android.eyeguidecf.poi;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

/**
 * Loads entries of the POITYPEN table.
 */
public class PoiTypeLoader extends CursorItemRepository {
    
    /**
     * Comma-separated, table-qualified list of the five columns that PoiType.readFields reads.
     */
    public static final String columns =
        CursorValues.qualify("POITYPEN", "ID") + "," +
        CursorValues.qualify("POITYPEN", "NAME") + "," +
        CursorValues.qualify("POITYPEN", "ICON") + "," +
        CursorValues.qualify("POITYPEN", "TYPE") + "," +
        CursorValues.qualify("POITYPEN", "SUCHWORTLISTE");

    @Override
    protected Item mapCursor(LoadMode mode, Cursor c) {
        // readFields falls back to "" for missing text columns and -1 for TYPE; order is not read,
        // so it stays 0 until setOrder is called.
        PoiType item = new PoiType();
        item.readFields(c);
        return item;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        QueryBuilder builder = new QueryBuilder();
        builder.selectRaw("*");
        builder.fromTable("POITYPEN");
        builder.where();
        builder.qualifiedEquals("POITYPEN", "ID", id);
        return builder.build();
    }

    @Override
    public Class getItemClass() {
        return PoiType.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder();
        builder.selectRaw("*");
        builder.fromTable("POITYPEN");
        return builder.build();
    }

}
