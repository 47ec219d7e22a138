/*
 * Builds the query for products that pass the FLAGS bit-mask test for 1, optionally limited to one
 * hall, sorted by S_ORDER.
 */
package de.teldatix.android.eyeguidecf.product;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

/**
 * Loads the products of a certain hall.
 */
public class ProductByHallQuery extends ProductQueryBase {

    final String hall;
    
    /**
     * Erzeugt Abfrage fuer eine Halle
     * 
     * @param hall Halle
     */
    public ProductByHallQuery(String hall) {
        this.hall = hall;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(getColumns(mode));
        builder.appendToken("from");
        builder.appendToken(getTableName());
        builder.appendToken("where");
        // The flag test is applied for every hall value, including "*".
        builder.qualifiedBitMask(getTableName(), "FLAGS", 1);
        // "*" acts as a wildcard: no HALLE filter is added, so products of all halls are returned.
        if (!hall.equals("*")) {
            builder.and();
            builder.qualifiedEquals(getTableName(), "HALLE", hall);
        }
        builder.appendToken("order by");
        builder.appendToken(CursorValues.qualify(getTableName(), "S_ORDER"));
        return builder.build();
    }
    
}
