/*
 * Loads the answers attached to one rating. buildQuery writes a join over ANTWORTEN and the
 * relation table BEWERTUNGEN_ANTWORTEN_REL, filtered by the rating id given to the constructor and
 * sorted by the relation's S_ORDER column. mapCursor turns each result row into an Answer. Neither
 * method reads the LoadMode, so both modes give the same query.
 */
package de.teldatix.android.eyeguidecf.data.store.repository.answer;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

/**
 * Loads answers for a given rating
 */
public class AnswerLoader extends CursorItemRepository {

    /**
     * Fixed per instance. A different rating needs a new AnswerLoader.
     */
    private final String ratingId;

    /**
     * Construct new instance.
     *
     * @param ratingId  The id of the rating whose answers should be loaded
     */
    public AnswerLoader(String ratingId) {
        this.ratingId = ratingId;
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        // Builds a new Answer per row, so each returned item is a separate object.
        Answer answer = new Answer();
        answer.load(cursor);
        return answer;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {

        QueryBuilder query = new QueryBuilder();

        query.select();
        query.appendToken(CursorValues.qualify("ANTWORTEN", "ID"));
        query.appendToken(",");
        query.appendToken(CursorValues.qualify("ANTWORTEN", "BESCHREIBUNG"));

        // The comma-separated tables form an implicit join. The ID = ANTWORT_ID condition below
        // links them, and without it every answer would pair with every relation row of the
        // rating.
        query.from();
        query.appendToken("ANTWORTEN");
        query.appendToken(",");
        query.appendToken("BEWERTUNGEN_ANTWORTEN_REL");

        query.where();
        query.qualifiedEquals("BEWERTUNGEN_ANTWORTEN_REL", "BEWERTUNG_ID", ratingId);
        query.and();
        query.appendToken(CursorValues.qualify("ANTWORTEN", "ID"));
        query.appendToken("=");
        query.appendToken(CursorValues.qualify("BEWERTUNGEN_ANTWORTEN_REL", "ANTWORT_ID"));

        // Sorts by the position stored on the relation row, so the same answer can sit in a
        // different place under each rating.
        query.orderByColumn("BEWERTUNGEN_ANTWORTEN_REL", "S_ORDER");

        return query.build();
    }

    @Override
    public Class getItemClass() {
        return Answer.class;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String key) {
        return null;
    }
}
