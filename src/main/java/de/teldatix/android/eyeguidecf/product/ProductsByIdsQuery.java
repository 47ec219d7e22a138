/*
 * Narrows the theme query to one firm: products must both belong to firmId and appear in the theme
 * relation. It also overrides the count query so counts match the filtered list.
 */
package de.teldatix.android.eyeguidecf.product;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

/**
 * Loads all products with a certain firm id and in the passed theme.
 */
public class ProductsByIdsQuery 
    extends ProductsByThemeQuery {

    final String firmId;

    public ProductsByIdsQuery(String themeId, String firmId) {
        super(themeId);
        this.firmId = firmId;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(getColumns(mode));
        builder.appendToken("from");
        builder.appendToken(getTableName());
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify(getTableName(), "FIRMA_ID"));
        builder.appendToken("=");
        builder.bindArg(firmId);
        // Bound arguments follow text order: firmId first, then the themeId bound inside the
        // subquery, giving roughly "... FIRMA_ID = ? and ID in (select PRODUKT_ID ... where
        // THEMA_ID = ?) order by S_ORDER".
        builder.appendToken("and");
        builder.appendToken(CursorValues.qualify(getTableName(), "ID"));
        builder.appendToken("in");
        builder.appendRaw("(");
        appendThemeSubquery(builder);
        builder.appendRaw(")");
        builder.appendToken("order by");
        builder.appendToken(CursorValues.qualify(getTableName(), "S_ORDER"));
        return builder.build();
    }

    /**
     * Counts the rows of the list query, so the count keeps the firm filter too.
     */
    @Override
    public BuiltQuery createQuery() {
        // The count runs over the whole list query, including its bound firmId and themeId.
        QueryBuilder builder = new QueryBuilder("select count(*) as count from (");
        builder.appendQuery(buildQuery(LoadMode.LIST));
        builder.appendRaw(")");
        return builder.build();
    }

}
