/*
 * Finds jobs that pass a list of column filters and belong to several groups of themes at once.
 * buildFromQuery writes the shared from and where part. buildQuery puts the selected columns in
 * front of it, and createQuery puts a row count in front, so the list and its count cover the same
 * rows. Rows are mapped by the inherited mapCursor.
 */
package de.teldatix.android.eyeguidecf.lib.data.cache.jobs;

import de.teldatix.android.eyeguidecf.data.cache.base.FilterCondition;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.QueryProvider;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class MultiThemeJobQuery extends BaseJobQuery implements QueryProvider {
    final Collection<List<String>> themeIdGroups;
    final List<FilterCondition> filters;

    public MultiThemeJobQuery(Collection<List<String>> themeIdGroups,
                              List<FilterCondition> filters) {
        this.themeIdGroups = themeIdGroups;
        this.filters = filters;
    }

    /**
     * Appends a subquery that gives the job ids linked to any theme in themeIds; the ids go in
     * through appendValueList.
     */
    private QueryBuilder appendThemeIdGroup(QueryBuilder builder, List<String> themeIds) {

        builder.appendToken("select");
        builder.appendToken(CursorValues.qualify("JOBS_THEMEN_REL", "JOB_ID"));
        builder.appendToken("from");
        builder.appendToken("JOBS_THEMEN_REL");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("JOBS_THEMEN_REL", "THEMA_ID"));
        builder.appendToken("in");
        builder.appendToken("(");
        builder.appendValueList(themeIds);
        builder.appendToken(")");
        return builder;

    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(columnsFor(mode));
        builder.appendQuery(buildFromQuery());
        return builder.build();
    }

    public BuiltQuery buildFromQuery() {
        QueryBuilder builder = new QueryBuilder("from");
        builder.appendToken("JOBS");
        if (filters != null && filters.size() > 0) {
            // Each filter adds its own SQL fragment and one bound value; the first opens the where
            // clause and the rest join with and.
            for (int i = 0; i < filters.size(); i++) {
                FilterCondition filter = filters.get(i);
                builder.appendToken(i == 0 ? "where" : "and");
                builder.appendToken(filter.toSql());
                builder.bindArg(filter.getSqlValue());
            }
        }
        // A job must match at least one theme of every group, so the groups are intersected
        if (themeIdGroups != null && themeIdGroups.size() > 0) {
            Iterator<List<String>> it = themeIdGroups.iterator();
            // Continues a where clause already opened by the filters, or opens one when there are
            // none.
            builder.appendToken(filters == null || filters.isEmpty() ? "where" : "and");
            builder.appendToken(CursorValues.qualify("JOBS", "ID"));
            builder.appendToken("in");
            builder.appendToken("(");
            appendThemeIdGroup(builder, it.next());
            // Example: the groups [a,b] and [c] give JOBS.ID in (ids for a or b intersect ids for
            // c); a job linked to b and c is kept, and one linked only to a is not.
            while (it.hasNext()) {
                builder.appendToken("intersect");
                appendThemeIdGroup(builder, it.next());
            }
            builder.appendToken(")");
        }

        return builder.build();
    }

    @Override
    public BuiltQuery createQuery() {
        QueryBuilder builder = new QueryBuilder("select");
        builder.selectCount();
        builder.appendQuery(buildFromQuery());
        return builder.build();
    }
}
