/*
 * Lists the companies linked to one theme through FIRMEN_THEMEN_REL, and counts them for
 * QueryProvider. buildThemeSubquery writes the shared from/where/order part; buildQuery puts
 * columns in front of it and createQuery a count. The relation table is joined only for LIST
 * loads. The inherited no-argument CompanyQuery constructor leaves the card, stand and category
 * inputs null, so the stand marking in mapCursor never applies.
 */
package de.teldatix.android.eyeguidecf.company.query;

import static de.teldatix.android.eyeguidecf.data.db.CursorValues.qualify;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.QueryProvider;

public final class ThemeCompanyQuery extends CompanyQuery implements QueryProvider
{
    final String themeId;

    public ThemeCompanyQuery(String themeId)
    {
        this.themeId = themeId;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode)
    {
        QueryBuilder builder = new QueryBuilder("select");
        // In LIST mode, FLAGS is the bitwise OR of company and theme-relation flags (1 and 4 give
        // 5). S_ORDER is the relation's order text followed by the company's, so theme ordering
        // comes first. Other modes use the plain columns.
        builder.appendToken(mode == LoadMode.LIST ? buildColumnList("(" + qualify("FIRMEN", "FLAGS") + " | "
                + qualify("FIRMEN_THEMEN_REL", "FLAGS") + ") AS FLAGS",   "(" + qualify("FIRMEN_THEMEN_REL", "S_ORDER") + " || "
                + qualify("FIRMEN", "S_ORDER") + ") AS S_ORDER")
                : selectColumns(mode));
        builder.appendQuery(buildThemeSubquery(mode == LoadMode.LIST ? "FIRMEN_THEMEN_REL" : null));
        return builder.build();
    }

    protected QueryBuilder addThemeFilter(QueryBuilder builder)
    {
        builder.append2("select")
               .appendToken(qualify("FIRMEN_THEMEN_REL", "FIRMA_ID"))
               .appendToken("from")
               .appendToken("FIRMEN_THEMEN_REL")
               .appendToken("where")
               .appendToken(qualify("FIRMEN_THEMEN_REL", "THEMA_ID"))
               .appendToken("=")
               .bindArg( themeId );
        return builder;
    }

    /**
     * A non-empty joinedTable adds that table to the from list, limited to relation rows for the
     * same company and this theme. Null leaves FIRMEN alone, as the count needs.
     */
    private BuiltQuery buildThemeSubquery(String joinedTable)
    {
        QueryBuilder builder = new QueryBuilder("from");
        builder.appendToken("FIRMEN");
        if (!TextUtils.isEmpty(joinedTable))
            builder.appendToken(", " + joinedTable);

        builder.appendToken("where");
        builder.appendToken(qualify("FIRMEN", "ID"));
        builder.appendToken("in");
        builder.append2("(");
        addThemeFilter( builder );
        builder.append2(")");

        if (!TextUtils.isEmpty(joinedTable))
        {
            builder.and();
            builder.appendToken(qualify("FIRMEN", "ID")).appendToken("=").appendToken(qualify("FIRMEN_THEMEN_REL", "FIRMA_ID"));
            builder.and().qualifiedEquals("FIRMEN_THEMEN_REL", "THEMA_ID", themeId);
        }

        builder.appendToken("order by").appendToken("S_ORDER");
        return builder.build();
    }

    @Override
    public BuiltQuery createQuery()
    {
        QueryBuilder builder = new QueryBuilder("select");
        builder.selectCount().appendQuery(buildThemeSubquery(null));
        return builder.build();
    }
}
