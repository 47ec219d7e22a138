/*
 * Selects lectures from VORTRAEGE whose id appears in a sub-select of VORTRAEGE_THEMEN_REL rows
 * for the given theme ids, then adds the ordering from LectureQuery.
 */
package de.teldatix.android.eyeguidecf.appointments;

import java.util.Arrays;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class LecturesByThemeQuery extends LectureQuery {

    final String[] themeIds;
    
    /**
     * The array is kept as given; the single-id constructor wraps its id in a one-element array.
     */
    public LecturesByThemeQuery(String[] themeId) {
        this.themeIds = themeId;
    }

    public LecturesByThemeQuery(String themeId) {
        this(new String[]{themeId});
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(getColumns(mode));
        builder.appendToken("from");
        builder.appendToken("VORTRAEGE");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("VORTRAEGE", "ID"));
        builder.appendToken("in");
        // The parentheses wrap the sub-select from addThemeFilter, so the id test covers its whole
        // result.
        builder.append2("(");
        addThemeFilter(builder);
        builder.append2(")");
        appendOrder(builder);
        return builder.build();
    }

    // sub-select of the lecture ids linked to the given themes
    protected QueryBuilder addThemeFilter(QueryBuilder builder) {
        builder.append2("select");
        builder.appendToken(CursorValues.qualify("VORTRAEGE_THEMEN_REL", "VORTRAG_ID"));
        builder.appendToken("from");
        builder.appendToken("VORTRAEGE_THEMEN_REL");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("VORTRAEGE_THEMEN_REL", "THEMA_ID"));
        // One id is compared with = and a single bound value, while two or more go into an in
        // list; for example, ids 3 and 8 give THEMA_ID in (…) with both values listed.
        if (themeIds.length == 1) {
            builder.appendToken("=");
            builder.bindArg(themeIds[0]);
        } else {
            builder.in();
            builder.appendToken("(");
            builder.appendValueList(Arrays.asList(themeIds));
            builder.appendToken(")");
        }
        return builder;
    }

}
