/*
 * Builds SQL for product rows and maps each row to a Product item. Two static helpers produce
 * comma-separated, table-qualified column lists: a short one for LoadMode.LIST and a full one that
 * extends it. getColumns picks between the two lists by mode. buildQuery selects all rows and
 * buildQueryById a single ID, both ordered by S_ORDER. mapCursor reads either a summary or the
 * full details to match the column set that was selected. The table comes from getTableName, which
 * subclasses can override.
 */
package de.teldatix.android.eyeguidecf.product;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class ProductQueryBase extends CursorItemRepository {

    /**
     * Returns the nine list columns followed by six more, fifteen in all, which keeps the list
     * columns at cursor indexes 0 to 8 in both modes.
     */
    public static String getFullColumns(String tableName)
    {
        StringBuilder sb = new StringBuilder();

        // columns of the list mode first
        sb.append(ProductQueryBase.getListColumns(tableName));


        // Each added column is preceded by a comma, because the list part ends with a column and
        // no trailing separator.
        sb.append(',');
        sb.append(CursorValues.qualify(tableName,"INFO"));

        sb.append(',');
        sb.append(CursorValues.qualify(tableName,"SPLASH_ID"));

        sb.append(',');
        sb.append(CursorValues.qualify(tableName,"WEB"));

        sb.append(',');
        sb.append(CursorValues.qualify(tableName,"BILDER_TEXTE"));

        sb.append(',');
        sb.append(CursorValues.qualify(tableName,"SCAN_ID"));

        sb.append(',');
        sb.append(CursorValues.qualify(tableName,"FIRMA_ID"));


        return sb.toString();
    }

    /**
     * The order here fixes cursor positions, so inserting a column shifts the index of every later
     * one, including the detail columns that getFullColumns appends.
     */
    public static String getListColumns(String tableName)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(CursorValues.qualify(tableName,"ID"));  // 0

        sb.append(',');
        sb.append(CursorValues.qualify(tableName,"HALLE")); // 1

        sb.append(',');
        sb.append(CursorValues.qualify(tableName,"TITEL")); // 2

        sb.append(',');
        sb.append(CursorValues.qualify(tableName,"LOGO")); // 3
        sb.append(',');
        sb.append(CursorValues.qualify(tableName,"BILDER"));  // 4
        sb.append(',');
        sb.append(CursorValues.qualify(tableName,"STAND")); // 5
        sb.append(',');
        sb.append(CursorValues.qualify(tableName,"UNTERTITEL")); // 6
        sb.append(',');
        sb.append(CursorValues.qualify(tableName,"S_ORDER")); // 7


        sb.append(',');
        sb.append(CursorValues.qualify(tableName, "FLAGS")); // 8

        return sb.toString();
    }


    /**
     * @return a comma-separated list of fully qualified columns
     */
    protected String getColumns(LoadMode mode) {
        return (mode == LoadMode.LIST) ? getListColumns(getTableName()) : getFullColumns(getTableName());
    }

    @Override
    public Class getItemClass() {
        return Product.class;
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        // The mode must be the one passed to getColumns for the same query: readSummary goes with
        // the list columns and readDetails with the full set.
        if (mode == LoadMode.LIST)
        {
            Product product = new Product();
            product.readSummary(cursor);
            return product;
        }

        Product details = new Product();
        details.readDetails(cursor);
        return details;
    }


    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {

        final QueryBuilder qb = new QueryBuilder("select");

        qb.appendToken(getColumns(mode));
        qb.appendToken("from");
        qb.appendToken(getTableName());
        qb.appendToken("where");
        qb.appendToken(CursorValues.qualify(getTableName(), "ID"));
        qb.appendToken("=");
        // The id is passed as a bound argument, not pasted into the SQL text; the S_ORDER ordering
        // is kept even though at most the matching IDs remain.
        qb.bindArg(id);
        qb.appendToken("order by");
        qb.appendToken(CursorValues.qualify(getTableName(), "S_ORDER"));

        return qb.build();
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        final QueryBuilder qb = new QueryBuilder("select");

        qb.appendToken(getColumns(mode));
        qb.appendToken("from");
        qb.appendToken(getTableName());
        qb.appendToken("order by");
        qb.appendToken(CursorValues.qualify(getTableName(), "S_ORDER"));

        return qb.build();
    }


    /**
     * Both queries and getColumns read the table name from here, so a subclass that overrides it
     * redirects all of them.
     */
    public String getTableName()
    {
        return "PRODUKTE";
    }
}
