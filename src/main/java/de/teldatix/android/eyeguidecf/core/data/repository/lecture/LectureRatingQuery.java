/*
 * Loads rating rows from the BEWERTUNGEN table as Lecture items, scoped to the lecture id fixed at
 * construction. buildQuery selects every rating whose ID appears in VORTRAEGE_BEWERTUNGEN_REL for
 * that lecture, ordered by S_ORDER. buildQueryById fetches a single rating by its own ID.
 * mapCursor turns each cursor row into a Lecture.
 */
package de.teldatix.android.eyeguidecf.core.data.repository.lecture;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class LectureRatingQuery extends CursorItemRepository {

    /**
     * Bound only into the relation subquery of buildQuery; buildQueryById ignores it.
     */
    final String lectureId;

    public LectureRatingQuery(String lectureId) {
        this.lectureId = lectureId;
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        // Both branches end in loadFromCursor, because fromCursor only delegates to it, so LIST
        // and other modes yield the same fully read item.
        if (mode == LoadMode.LIST)
        {
            Lecture lecture = new Lecture();
            lecture.loadFromCursor(cursor);
            return lecture;
        }

        Lecture item = new Lecture();
        item.fromCursor(cursor);
        return item;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {

        QueryBuilder qb = new QueryBuilder("select");
        qb.appendToken("*");
        qb.appendToken("from");
        qb.appendToken("BEWERTUNGEN");
        qb.appendToken("where");
        // Here only the rating id restricts the result, with no check against the lecture id.
        qb.qualifiedEquals("BEWERTUNGEN", "ID", id);


        return qb.build();
    }

    @Override
    public Class getItemClass() {
        return Lecture.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder qb = new QueryBuilder("select");


        qb.appendToken("*");
        qb.from();
        qb.appendToken("BEWERTUNGEN");
        qb.where();

        // only the ratings linked to this lecture
        qb.appendToken(CursorValues.qualify("BEWERTUNGEN","ID"));
        qb.in();
        // The raw parentheses enclose the subquery so that ID in (...) is compared against the
        // BEWERTUNG_ID values selected for the lecture.
        qb.appendRaw("(");
        qb.select();
        qb.appendToken("BEWERTUNG_ID");
        qb.from();
        qb.appendToken("VORTRAEGE_BEWERTUNGEN_REL");
        qb.where();
        qb.qualifiedEquals("VORTRAEGE_BEWERTUNGEN_REL","VORTRAG_ID",lectureId);

        qb.appendRaw(")");

        qb.orderByColumn("BEWERTUNGEN","S_ORDER");

        return qb.build();
    }
}
