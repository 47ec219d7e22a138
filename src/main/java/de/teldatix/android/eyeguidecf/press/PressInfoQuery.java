/*
 * Cursor repository for the PRESSEINFOS table. It owns the two column lists that the press classes
 * share: listColumns for the summary fields and detailColumns for the full record. buildQuery
 * loads all entries, newest first. buildQueryById loads one entry by ID. mapCursor turns each row
 * into a PressInfo at summary or detail level.
 */
package de.teldatix.android.eyeguidecf.press;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

/**
 * Loading of press-info items.
 */
public class PressInfoQuery
    extends CursorItemRepository {

    /**
     * Exactly the columns read by PressInfo.readSummary; adding a field there needs a column here,
     * or the getter falls back to "".
     */
    public static final String listColumns =
        CursorValues.qualify("PRESSEINFOS", "ID") + "," +
        CursorValues.qualify("PRESSEINFOS", "LOGO") + "," +
        CursorValues.qualify("PRESSEINFOS", "BILDER") + "," +
        CursorValues.qualify("PRESSEINFOS", "UNTERTITEL") + "," +
        CursorValues.qualify("PRESSEINFOS", "TITEL") + "," +
        CursorValues.qualify("PRESSEINFOS", "FIRMA_ID") + "," +
        CursorValues.qualify("PRESSEINFOS", "DATUMZEIT");

    /**
     * Superset of listColumns, so readDetails (which calls readSummary first) finds every column
     * it reads.
     */
    public static final String detailColumns = listColumns + "," +
        CursorValues.qualify("PRESSEINFOS", "LOGO_VERSION") + "," +
        CursorValues.qualify("PRESSEINFOS", "BILDER_TEXTE") + "," +
        CursorValues.qualify("PRESSEINFOS", "BILDER_VERSIONEN") + "," +
        CursorValues.qualify("PRESSEINFOS", "PERSON_ID") + "," +
        CursorValues.qualify("PRESSEINFOS", "ROLLE") + "," +
        CursorValues.qualify("PRESSEINFOS", "INFO");    

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        PressInfo result;
        // Only DETAIL reads details. A mode that is neither LIST nor DETAIL gets the detail
        // columns from the query builders below but is mapped at summary level.
        if (mode == LoadMode.DETAIL) {
            result = new PressInfo();
            result.readDetails(cursor);
        } else {
            result = new PressInfo();
            result.readSummary(cursor);            
        }
        return result;
    }
    
    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        QueryBuilder builder = new QueryBuilder();
        builder.selectRaw(mode == LoadMode.LIST ? listColumns: detailColumns);
        builder.fromTable("PRESSEINFOS");
        builder.where();
        // Binds id as an equality filter on PRESSEINFOS.ID, giving at most the rows with that ID.
        builder.qualifiedEquals("PRESSEINFOS", "ID", id);
        return builder.build();
    }
    
    @Override
    public Class getItemClass() {
        return PressInfo.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder();
        builder.selectRaw(mode == LoadMode.LIST ? listColumns: detailColumns);
        builder.fromTable("PRESSEINFOS");
        // Sorts by DATUMZEIT descending, then by title for entries with the same date text.
        builder.orderByColumns("PRESSEINFOS", new String[]{"DATUMZEIT DESC", "TITEL"});
        return builder.build();
    }
    
}
