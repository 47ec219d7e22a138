/*
 * Reads jobs from the JOBS table as Job items. Each query takes its column list from
 * columnsFor(mode), and mapCursor picks the Job fill method for the same mode. In LIST mode that
 * is the short column set, and every other mode gets the full set. buildQuery lists every job
 * ordered by S_ORDER, and buildQueryById matches one ID. Subclasses override buildQuery to narrow
 * the rows but keep columnsFor and mapCursor.
 */
package de.teldatix.android.eyeguidecf.lib.data.cache.jobs;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

import java.util.ArrayList;

public class BaseJobQuery extends CursorItemRepository {

    public BaseJobQuery() {
    }

    /**
     * Holds the six columns Job.fillBasicFromCursor reads, so the two must change together.
     */
    public static final String LIST_COLUMNS = CursorValues.qualify("JOBS", "ID") + "," + CursorValues.qualify("JOBS", "FIRMA_ID") + "," + CursorValues.qualify("JOBS", "TITEL") + "," + CursorValues.qualify("JOBS", "LOGO") + "," + CursorValues.qualify("JOBS", "S_ORDER") + "," + CursorValues.qualify("JOBS", "FLAGS");
    /**
     * Adds the six columns that only Job.fillFullFromCursor reads on top of the list set.
     */
    public static final String DETAIL_COLUMNS = LIST_COLUMNS + "," + CursorValues.qualify("JOBS", "INFO") + "," + CursorValues.qualify("JOBS", "ORT") + "," + CursorValues.qualify("JOBS", "GEHALT") + "," + CursorValues.qualify("JOBS", "VDATUM") + "," + CursorValues.qualify("JOBS", "SDATUM") + "," + CursorValues.qualify("JOBS", "URL");

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        Job item;
        // LIST rows carry only LIST_COLUMNS, so only the basic fill suits them; every other mode
        // gets the full fill.
        if (mode == LoadMode.LIST) {
            item = new Job().fillBasicFromCursor(cursor);
        } else {
            item = new Job().fillFullFromCursor(cursor);
        }
        return item;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String key) {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(columnsFor(mode));
        builder.appendToken("from");
        builder.appendToken("JOBS");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("JOBS", "ID"));
        builder.appendToken("=");
        // The key goes in as a bound argument, not as text inside the SQL.
        builder.bindArg(key);
        return builder.build();
    }

    protected String columnsFor(LoadMode mode) {
        return mode == LoadMode.LIST ? LIST_COLUMNS : DETAIL_COLUMNS;
    }

    /**
     * Passes the theme id and the JOBS table name to the inherited selectDistinct.
     */
    public final ArrayList<String> getIdsByTheme(String themeId) {
        return selectDistinct(themeId, "JOBS");

    }

    @Override
    public Class getItemClass() {
        return Job.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(columnsFor(mode));
        builder.appendToken("from");
        builder.appendToken("JOBS");
        builder.appendToken("order by");
        builder.appendToken(CursorValues.qualify("JOBS", "S_ORDER"));
        return builder.build();
    }
}
