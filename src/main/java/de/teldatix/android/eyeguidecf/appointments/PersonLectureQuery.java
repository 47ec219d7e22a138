/*
 * Selects the lectures linked to one person. buildQuery wraps the subquery from appendPersonFilter
 * in an "ID in (...)" clause over VORTRAEGE, takes columns for the given mode from getColumns, and
 * sorts with the inherited appendOrder. No FLAGS condition is added, and the inherited stand and
 * lecture ID arrays stay null.
 */
package de.teldatix.android.eyeguidecf.appointments;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class PersonLectureQuery extends LectureQuery {
    final String personId;

    public PersonLectureQuery(String personId) {
        this.personId = personId;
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
        appendPersonFilter(qb);
        qb.appendRaw(")");
        appendOrder(qb);
        return qb.build();
    }

    /**
     * Emits only the inner select of lecture IDs from VORTRAEGE_PERSONEN_REL for personId;
     * buildQuery adds the surrounding parentheses.
     */
    protected QueryBuilder appendPersonFilter(QueryBuilder qb) {
        qb.appendRaw("select");
        qb.appendToken(CursorValues.qualify("VORTRAEGE_PERSONEN_REL","VORTRAG_ID"));
        qb.appendToken("from");
        qb.appendToken("VORTRAEGE_PERSONEN_REL");
        qb.appendToken("where");
        qb.qualifiedEquals("VORTRAEGE_PERSONEN_REL","PERSON_ID",personId);

        return qb;
    }


}
