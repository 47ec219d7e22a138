/*
 * Builds SQL over the VORTRAEGE table and maps each cursor row to a Lecture. The constructor's ID
 * arrays pick the filter: lecture IDs take precedence over stand IDs, and neither means all
 * lectures. LIST mode fetches listColumns, excludes rows whose FLAGS has bit 4 set, and reads with
 * readListFields. Other modes fetch detailColumns and read with readDetails. Subclasses override
 * buildQuery and reuse getColumns and appendOrder.
 */
package de.teldatix.android.eyeguidecf.appointments;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

import java.util.Arrays;

public class LectureQuery extends CursorItemRepository {
    protected final String[] standIds;
    protected final String[] lectureIds;

    /**
     * These columns match what Lecture.readListFields reads; adding a field there means adding its
     * column here.
     */
    public static final String listColumns = CursorValues.qualify("VORTRAEGE", "ID") + ","
                                             + CursorValues.qualify("VORTRAEGE", "HALLE")
                                             + ","
                                             + CursorValues.qualify("VORTRAEGE", "TITEL")
                                             + ","
                                             + CursorValues.qualify("VORTRAEGE", "STAND")
                                             + ","
                                             + CursorValues.qualify("VORTRAEGE", "S_ORDER")
                                             + ","
                                             + CursorValues.qualify("VORTRAEGE", "FLAGS")
                                             + ","
                                             + CursorValues.qualify("VORTRAEGE", "BEGINN")
                                             + ","
                                             + CursorValues.qualify("VORTRAEGE", "ENDE")
                                             + ","
                                             + CursorValues.qualify("VORTRAEGE", "KATEGORIE")
                                             + ","
                                             + CursorValues.qualify("VORTRAEGE", "FARBE")
                                             + ","
                                             + CursorValues.qualify("VORTRAEGE", "ORT")
                                             + ","
                                             + CursorValues.qualify("VORTRAEGE", "LOGO")
                                             + ","
                                             + CursorValues.qualify("VORTRAEGE", "MAX_TEILNEHMER")
                                             + ","
                                             + CursorValues.qualify("VORTRAEGE",
                                                                    "SUCHWORTLISTE");

    /**
     * Adds the columns read only by Lecture.readDetails on top of the list columns.
     */
    public static final String detailColumns = listColumns + ","
                                                + CursorValues.qualify("VORTRAEGE", "ADRESSE")
                                                + ","
                                                + CursorValues.qualify("VORTRAEGE", "PLZ")
                                                + ","
                                                + CursorValues.qualify("VORTRAEGE", "STADT")
                                                + ","
                                                + CursorValues.qualify("VORTRAEGE", "LAND")
                                                + ","
                                                + CursorValues.qualify("VORTRAEGE", "INFO")
                                                + ","
                                                + CursorValues.qualify("VORTRAEGE", "SPLASH_ID")
                                                + ","
                                                + CursorValues.qualify("VORTRAEGE", "PARENT_ID")
                                                + ","
                                                + CursorValues.qualify("VORTRAEGE", "INFO_LANG")
                                                + ","
                                                + CursorValues.qualify("VORTRAEGE",
                                                                       "UNTERTITEL");

    public LectureQuery() {
        this(null,null);
    }

    public LectureQuery(String[] standIds,String[] lectureIds) {
        this.standIds = standIds;
        this.lectureIds = lectureIds;
    }

    /**
     * The mode must agree with the one passed to getColumns, so the reader only asks for columns
     * that were selected.
     */
    @Override
    protected Item mapCursor(LoadMode mode,Cursor cursor) {
        if (mode == LoadMode.LIST) {
            return new Lecture().readListFields(cursor);
        } else {
            return new Lecture().readDetails(cursor);
        }
    }

    /**
     * Orders by start time, then by the sort order string for lectures starting together.
     */
    protected QueryBuilder appendOrder(QueryBuilder builder) {
        builder.appendToken("order by");
        builder.appendToken(CursorValues.qualify("VORTRAEGE", "BEGINN"));
        builder.appendToken(",");
        builder.appendToken(CursorValues.qualify("VORTRAEGE", "S_ORDER"));
        return builder;
    }

    @Override
    public Class getItemClass() {
        return Lecture.class;
    }

    /**
     * Emits an inner select of lecture IDs linked to any of standIds. standIds must be non-null;
     * buildQuery calls this only when it holds at least one entry.
     */
    protected QueryBuilder appendStandFilter(QueryBuilder builder) {
        builder.appendRaw("select");
        builder.appendToken(CursorValues.qualify("VORTRAEGE_STAENDE_REL","VORTRAG_ID"));
        builder.appendToken("from");
        builder.appendToken("VORTRAEGE_STAENDE_REL");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("VORTRAEGE_STAENDE_REL","STAND_ID"));
        builder.in();
        builder.appendToken("(");
        builder.appendValueList(Arrays.asList(standIds));
        builder.appendToken(")");
        return builder;
    }


    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder qb = new QueryBuilder("select");
        qb.appendToken(getColumns(mode));
        qb.appendToken("from");
        qb.appendToken("VORTRAEGE");

        // Explicit lecture IDs restrict the query to exactly those rows, whether or not they have
        // a parent.
        if (lectureIds != null && lectureIds.length >0 ) {
            qb.appendToken("where");
            qb.qualifiedInList("VORTRAEGE", "ID", Arrays.asList(lectureIds));
        } else if (standIds != null && standIds.length > 0) {
            qb.appendToken("where");
            qb.appendToken("(");
            qb.qualifiedIsNull("VORTRAEGE", "PARENT_ID");
            qb.or();
            qb.qualifiedEquals("VORTRAEGE", "PARENT_ID", "-1");
            qb.appendToken(")");
            qb.and();
            qb.appendToken(CursorValues.qualify("VORTRAEGE","ID"));
            qb.appendToken("in");
            qb.appendToken("(");
            appendStandFilter(qb);
            qb.appendToken(")");
        }

        // The connector repeats the branch tests above, so "and" is used exactly when a where
        // clause is already open. Otherwise this condition opens it.
        if (mode == LoadMode.LIST) {
            if (lectureIds != null && lectureIds.length >0) {
                qb.appendToken("and");
            } else if (standIds != null && standIds.length >0 ) {
                qb.appendToken("and");
            } else {
                qb.appendToken("where");
            }

            qb.appendToken(CursorValues.qualify("VORTRAEGE", "FLAGS"));
            qb.appendToken("&");
            qb.appendToken(Integer.toString(4));
            qb.appendToken("= 0");
        }

        appendOrder(qb);

        return qb.build();
    }

    protected String getColumns(LoadMode mode) {
        if (mode == LoadMode.LIST) {
            return listColumns;
        } else {
            return detailColumns;
        }
    }

    /**
     * Fetches one lecture by its bound id. In LIST mode, a row with FLAGS bit 4 set returns
     * nothing, while the same id in detail mode still returns the row.
     */
    @Override
    protected BuiltQuery buildQueryById(LoadMode mode,String id) {
        QueryBuilder qb = new QueryBuilder("select");
        qb.appendToken(getColumns(mode));
        qb.appendToken("from");
        qb.appendToken("VORTRAEGE");
        qb.appendToken("where");
        qb.appendToken(CursorValues.qualify("VORTRAEGE", "ID"));
        qb.appendToken("=");
        qb.bindArg(id);

        if (mode == LoadMode.LIST) {
            qb.appendToken("and");
            qb.appendToken(CursorValues.qualify("VORTRAEGE", "FLAGS"));
            qb.appendToken("&");
            qb.appendToken(Integer.toString(4));
            qb.appendToken("= 0");
        }

        return qb.build();
    }
}
