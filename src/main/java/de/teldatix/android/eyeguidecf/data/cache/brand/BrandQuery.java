/*
 * Builds queries over the MARKEN table and maps the rows to Brand, either for all brands or for
 * one brand by ID, both ordered by S_ORDER. LIST_COLUMNS matches what Brand.loadSummary reads, and
 * DETAIL_COLUMNS adds what loadDetail reads. BrandLoader reuses both column lists.
 */
package de.teldatix.android.eyeguidecf.data.cache.brand;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class BrandQuery extends CursorItemRepository {

    /**
     * Keep this list in step with Brand.loadSummary, which reads each of these columns by name.
     */
    public static final String LIST_COLUMNS =
            CursorValues.qualify("MARKEN", "ID") + ","
                    + CursorValues.qualify("MARKEN", "LOGO") + ","
                    + CursorValues.qualify("MARKEN", "NAME") + ","
                    + CursorValues.qualify("MARKEN", "S_ORDER") + ","
                    + CursorValues.qualify("MARKEN", "FIRMA_ID") + ","
                    + CursorValues.qualify("MARKEN", "FIRMA") + ","
                    + CursorValues.qualify("MARKEN", "FLAGS");

    /**
     * Starts with every list column because Brand.loadDetail calls loadSummary first.
     */
    public static final String DETAIL_COLUMNS =
            LIST_COLUMNS + ","
                    + CursorValues.qualify("MARKEN", "ADRESSE") + ","
                    + CursorValues.qualify("MARKEN", "STADT") + ","
                    + CursorValues.qualify("MARKEN", "LAND") + ","
                    + CursorValues.qualify("MARKEN", "FAX") + ","
                    + CursorValues.qualify("MARKEN", "INFO") + ","
                    + CursorValues.qualify("MARKEN", "TELEFON") + ","
                    + CursorValues.qualify("MARKEN", "MOBILTELEFON") + ","
                    + CursorValues.qualify("MARKEN", "SPLASH_ID") + ","
                    + CursorValues.qualify("MARKEN", "WEB") + ","
                    + CursorValues.qualify("MARKEN", "EMAIL") + ","
                    + CursorValues.qualify("MARKEN", "PLZ");

    @Override
    protected Item mapCursor(LoadMode mode, Cursor c) {
        Item s;
        // Only DETAIL maps through loadDetail, and every other mode maps to the summary.
        // selectColumns, in contrast, picks DETAIL_COLUMNS for any mode other than LIST.
        if (mode == LoadMode.DETAIL) {
            s = new Brand().loadDetail(c);
        } else {
            s = new Brand().loadSummary(c);
        }
        return s;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        QueryBuilder query = new QueryBuilder("select");
        query.appendToken(selectColumns(mode));
        query.appendToken("from");
        query.appendToken("MARKEN");
        query.appendToken("where");
        query.appendToken(CursorValues.qualify("MARKEN", "ID"));
        query.appendToken("=");
        // The id goes in as a bound argument, not as text spliced into the SQL.
        query.bindArg(id);
        // An ID match normally yields at most one row, so this ordering only matters if IDs
        // repeat.
        query.appendToken("order by");
        query.appendToken(CursorValues.qualify("MARKEN", "S_ORDER"));
        return query.build();
    }

    protected String selectColumns(LoadMode mode) {
        // LIST selects the short column set; every other mode selects the detail set.
        return mode == LoadMode.LIST ? LIST_COLUMNS : DETAIL_COLUMNS;
    }

    @Override
    public Class getItemClass() {
        return Brand.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder query = new QueryBuilder("select");
        query.appendToken(selectColumns(mode));
        query.appendToken("from");
        query.appendToken("MARKEN");
        query.appendToken("order by");
        query.appendToken(CursorValues.qualify("MARKEN", "S_ORDER"));
        return query.build();
    }
}
