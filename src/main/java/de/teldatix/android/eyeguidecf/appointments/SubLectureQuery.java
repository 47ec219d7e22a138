/*
 * Selects the lectures whose PARENT_ID equals the given parent's ID, sorted by start time and then
 * by sort order. Rows are included in every load mode, since no FLAGS condition is added.
 */
package de.teldatix.android.eyeguidecf.appointments;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class SubLectureQuery extends LectureQuery {
    final String parentId;

    public SubLectureQuery(String parentId) {
        this.parentId = parentId;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder qb = new QueryBuilder("select");
        qb.appendToken(getColumns(mode));
        qb.appendToken("from");
        qb.appendToken("VORTRAEGE");
        qb.appendToken("where");
        qb.qualifiedEquals("VORTRAEGE", "PARENT_ID", parentId);

        appendOrder(qb);

        return qb.build();
    }
}
