/*
 * Builds the SQL that selects lectures from VORTRAEGE under a list of filter conditions and a
 * collection of theme-id lists, plus a count query for the same rows. buildWhereClause holds all
 * the shared logic. buildQuery puts it after the mode's column list and createQuery puts it after
 * a count, so both see identical conditions and bound values.
 */
package de.teldatix.android.eyeguidecf.appointments;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import de.teldatix.android.eyeguidecf.data.cache.base.FilterCondition;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.QueryProvider;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public final class LectureFilterQuery extends LectureQuery implements QueryProvider {

    /**
     * Each list holds values matched against VORTRAEGE_THEMEN_REL.THEMA_ID; null or empty adds no
     * relation clause.
     */
    final Collection<List<String>> lectureIdSets;
    /**
     * Must not be null, since buildWhereClause calls isEmpty on it; an empty list adds no
     * conditions.
     */
    final List<FilterCondition> filters;

    public LectureFilterQuery(Collection<List<String>> lectureIdSets, List<FilterCondition> filters) {
        this.lectureIdSets = lectureIdSets;
        this.filters = filters;
    }
    
    /**
     * Appends a sub-select of the lecture ids linked to any theme in idSet, used once per set so
     * the sets can be joined with intersect.
     */
    private QueryBuilder appendIdSet(QueryBuilder builder, List<String> idSet) {
        builder.appendToken("select");
        builder.appendToken(CursorValues.qualify("VORTRAEGE_THEMEN_REL", "VORTRAG_ID"));
        builder.appendToken("from");
        builder.appendToken("VORTRAEGE_THEMEN_REL");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("VORTRAEGE_THEMEN_REL", "THEMA_ID"));
        builder.appendToken("in");
        builder.appendToken("(");
        builder.appendValueList(idSet);
        builder.appendToken(")");
        return builder;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(getColumns(mode));
        builder.appendToken("from");
        builder.appendToken("VORTRAEGE");
        builder.appendQuery(buildWhereClause());
        return builder.build();
    }

    /**
     * Filters come first: the first opens with where and the rest with and, each binding its own
     * value in list order. For id sets [A,B] and [C], the intersected sub-selects let a lecture
     * pass only if it links to A or B and also to C.
     */
    public BuiltQuery buildWhereClause() {
        QueryBuilder builder = new QueryBuilder();
        if (!filters.isEmpty()) {
            for (int i=0;i<filters.size();i++) {
                FilterCondition cond = filters.get(i);
                builder.appendToken((i==0)?"where":"and");
                builder.appendToken(cond.toSql());
                builder.bindArg(cond.getSqlValue());
            }
        }
        if ((lectureIdSets != null) && (lectureIdSets.size() > 0)) {
            // lectures that are in every id set
            Iterator<List<String>> iter = lectureIdSets.iterator();
            // Opens the where clause only when no filter already did, by the same rule the filter
            // loop uses.
            builder.appendToken(filters.isEmpty() ? "where" : "and");
            builder.appendToken(CursorValues.qualify("VORTRAEGE", "ID"));
            builder.appendToken("in");
            builder.appendToken("(");
            appendIdSet(builder, iter.next());
            while (iter.hasNext()) {
                List<String> idSet = iter.next();
                builder.appendToken("intersect");
                appendIdSet(builder, idSet);
            }
            builder.appendToken(")");

        }
        appendOrder(builder);
        return builder.build();
    }

    /**
     * Counts the rows the list query would return by reusing the same where clause and bound
     * values.
     */
    @Override
    public BuiltQuery createQuery() {
        QueryBuilder builder = new QueryBuilder("select");
        builder.selectCount();
        builder.appendToken("from");
        builder.appendToken("VORTRAEGE");
        builder.appendQuery(buildWhereClause());
        return builder.build();
    }

}
