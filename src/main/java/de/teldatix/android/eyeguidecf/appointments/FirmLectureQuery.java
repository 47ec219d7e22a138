/*
 * Selects the lectures linked to one firm. buildQuery wraps the subquery from appendFirmFilter in
 * an "ID in (...)" clause over VORTRAEGE, takes list or detail columns from the inherited
 * getColumns, and ends with the inherited BEGINN, S_ORDER ordering. Unlike the base query, it adds
 * no FLAGS condition in either mode.
 */
package de.teldatix.android.eyeguidecf.appointments;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class FirmLectureQuery extends LectureQuery {
    final String firmId;

    /**
     * The implicit super() call leaves standIds and lectureIds null, so only firmId shapes this
     * query.
     */
    public FirmLectureQuery(String firmId) {
        this.firmId = firmId;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder qb = new QueryBuilder("select");
        qb.appendToken(getColumns(mode));
        qb.appendToken("from");
        qb.appendToken("VORTRAEGE");
        qb.appendToken("where");
        qb.appendToken(CursorValues.qualify("VORTRAEGE", "ID"));
        qb.appendToken("in");
        qb.appendRaw("(");
        appendFirmFilter(qb);
        qb.appendRaw(")");
        appendOrder(qb);
        return qb.build();
    }

    /**
     * Emits only the inner select of lecture IDs from FIRMEN_VORTRAEGE_REL for firmId; buildQuery
     * supplies the enclosing parentheses.
     */
    protected QueryBuilder appendFirmFilter(QueryBuilder qb) {
        qb.appendRaw("select");
        qb.appendToken(CursorValues.qualify("FIRMEN_VORTRAEGE_REL","VORTRAG_ID"));
        qb.appendToken("from");
        qb.appendToken("FIRMEN_VORTRAEGE_REL");
        qb.appendToken("where");
        qb.qualifiedEquals("FIRMEN_VORTRAEGE_REL","FIRMA_ID",firmId);

        return qb;
    }
}
