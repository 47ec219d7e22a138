/*
 * Queries the LIZENZEN table and maps each row to a License. buildQuery returns all licenses
 * ordered by S_ORDER and buildQueryById returns a single one; both take their column list from
 * selectColumns. The SQL is assembled token by token on a builder started with "select".
 */
package de.teldatix.android.eyeguidecf.licenses;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class LicenseQuery extends CursorItemRepository {

    /**
     * Table-qualified list of the six columns that License.readFrom reads, joined by commas.
     */
    public static final String COLUMNS =
            CursorValues.qualify("LIZENZEN", "ID") + ","
            + CursorValues.qualify("LIZENZEN", "NAME") + ","
            + CursorValues.qualify("LIZENZEN", "INFO") + ","
            + CursorValues.qualify("LIZENZEN", "LOGO") + ","
            + CursorValues.qualify("LIZENZEN", "S_ORDER") + ","
            + CursorValues.qualify("LIZENZEN", "FLAGS");

    /**
     * Same string as COLUMNS, so selectColumns returns identical columns for every mode.
     */
    public static final String DEFAULT_COLUMNS
            = COLUMNS;

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        Item result;

        // Both branches produce the same License, since loadFrom only calls readFrom.
        if (mode == LoadMode.LIST) {
            License item = new License();
            item.readFrom(cursor);
            result = item;
        } else {
            License item = new License();
            item.loadFrom(cursor);
            result = item;
        }
        return result;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(selectColumns(mode));
        builder.appendToken("from");
        builder.appendToken("LIZENZEN");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("LIZENZEN", "ID"));
        builder.appendToken("=");
        // The id is passed through bindArg instead of being written into the SQL text.
        builder.bindArg(id);
        return builder.build();
    }

    protected String selectColumns(LoadMode mode) {
        return mode == LoadMode.LIST ? COLUMNS : DEFAULT_COLUMNS;
    }

    @Override
    public Class getItemClass() {
        return License.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder("select");

        builder.appendToken(selectColumns(mode));
        builder.appendToken("from");
        builder.appendToken("LIZENZEN");
        builder.appendToken("order by");
        // Sorting by S_ORDER matches the value getName exposes on each License.
        builder.appendToken(CursorValues.qualify("LIZENZEN", "S_ORDER"));

        return builder.build();
    }

}
