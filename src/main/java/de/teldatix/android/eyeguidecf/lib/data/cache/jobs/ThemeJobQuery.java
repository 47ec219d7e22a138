/*
 * Lists the jobs linked to one theme in JOBS_THEMEN_REL. buildFromQuery holds the from, where and
 * order by parts. buildQuery puts the selected columns in front of it and createQuery a count, so
 * both read the same rows.
 */
package de.teldatix.android.eyeguidecf.lib.data.cache.jobs;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.QueryProvider;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class ThemeJobQuery extends BaseJobQuery implements QueryProvider {

    final String themeId;

    public ThemeJobQuery(String id) {
        this.themeId = id;
    }

    private BuiltQuery buildFromQuery() {
        QueryBuilder builder = new QueryBuilder("from");
        builder.appendToken("JOBS");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("JOBS", "ID"));
        builder.appendToken("in");
        // The theme subquery written by appendThemeSubquery sits between these parentheses.
        builder.appendRaw("(");
        appendThemeSubquery(builder);
        builder.appendRaw(")");
        builder.appendToken("order by");
        builder.appendToken(CursorValues.qualify("JOBS", "S_ORDER"));
        return builder.build();

    }

    /**
     * Protected and returns the same builder, so a subclass can replace the subquery as long as it
     * still selects job ids; the theme id is bound, not written inline.
     */
    protected QueryBuilder appendThemeSubquery(QueryBuilder builder) {
        builder.appendRaw("select");
        builder.appendToken(CursorValues.qualify("JOBS_THEMEN_REL", "JOB_ID"));
        builder.appendToken("from");
        builder.appendToken("JOBS_THEMEN_REL");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("JOBS_THEMEN_REL", "THEMA_ID"));
        builder.appendToken("=");
        builder.bindArg(themeId);
        return builder;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(columnsFor(mode));
        builder.appendQuery(buildFromQuery());
        return builder.build();
    }

    @Override
    public BuiltQuery createQuery() {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken("count");
        // The result column is named count, and the order by inside buildFromQuery is carried into
        // this query too.
        builder.appendToken("(*) as count ");
        builder.appendQuery(buildFromQuery());
        return builder.build();
    }

}
