/*
 * Builds queries for the products linked to one theme through PRODUKTE_THEMEN_REL. buildIdSubquery
 * produces the shared FROM/WHERE/ORDER part. buildQuery puts the selected columns in front of that
 * part, and createQuery puts a row count in front of the same part, so list and count apply the
 * same filter. appendThemeSubquery is reused by subclasses that combine the theme filter with
 * other conditions.
 */
package de.teldatix.android.eyeguidecf.product;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.QueryProvider;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

/**
 * Loads all products of a theme.
 */
public class ProductsByThemeQuery
    extends ProductQueryBase
    implements QueryProvider {
    
    protected final String themeId;

    /**
     * Erzeugt Abfrage fuer ein Thema
     * 
     * @param themeId Thema
     */
    public ProductsByThemeQuery(String themeId) {
        this.themeId = themeId;
    }
    
    // from/where/order part shared by the list query and the count query
    private BuiltQuery buildIdSubquery() {
        QueryBuilder builder = new QueryBuilder("from");
        builder.appendToken(getTableName());
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify(getTableName(), "ID"));
        builder.appendToken("in");
        builder.appendRaw("(");
        // appendThemeSubquery returns the same builder it was given, so subquery and builder are
        // one object. The closing parenthesis and ORDER BY therefore land after the IN list.
        QueryBuilder subquery = appendThemeSubquery(builder);
        subquery.appendRaw(")");
        subquery.appendToken("order by");
        subquery.appendToken(CursorValues.qualify(getTableName(), "S_ORDER"));
        return builder.build();
    }

    protected QueryBuilder appendThemeSubquery(QueryBuilder builder) {
        // appendRaw follows the "(" directly. The subquery binds themeId as a parameter, so the
        // caller's bound arguments must come before it in text order.
        builder.appendRaw("select");
        builder.appendToken(CursorValues.qualify("PRODUKTE_THEMEN_REL", "PRODUKT_ID"));
        builder.appendToken("from");
        builder.appendToken("PRODUKTE_THEMEN_REL");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("PRODUKTE_THEMEN_REL", "THEMA_ID"));
        builder.appendToken("=");
        builder.bindArg(themeId);
        return builder;
    }
    
    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(getColumns(mode));
        // Yields "select <columns> from <table> where ID in (select ... THEMA_ID = ?) order by
        // S_ORDER".
        builder.appendQuery(buildIdSubquery());
        return builder.build();
    }

    @Override
    public BuiltQuery createQuery() {
        // Yields "select count (*) as count from ..." with the same filter, returning the number
        // of theme products in a column named count.
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken("count");
        builder.appendToken("(*) as count ");
        builder.appendQuery(buildIdSubquery());
        return builder.build();
    }
}
