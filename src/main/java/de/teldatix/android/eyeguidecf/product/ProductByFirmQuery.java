/*
 * Builds the product query for one firm, with an optional filter on FLAGS bit 1, sorted by
 * S_ORDER. The SQL is assembled token by token with firmId as a bound argument.
 */
package de.teldatix.android.eyeguidecf.product;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class ProductByFirmQuery extends ProductQueryBase {

    final String firmId;
    /**
     * Three-way filter: null applies no flag filter, true keeps rows that pass the FLAGS bit-mask
     * test for 1, and false keeps rows where that masked value equals 0.
     */
    Boolean flag;
    
    public ProductByFirmQuery(String firmId, Boolean flag) {
        this.firmId = firmId;
        this.flag = flag;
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
        if (flag != null) {
            // The true branch uses the bare bit-mask expression as the condition; the false branch
            // wraps it in parentheses and compares it with 0.
            if (flag) {
                builder.and();
                builder.qualifiedBitMask(getTableName(), "FLAGS", 1);
            } else {
                builder.and();
                builder.appendToken("(");
                builder.qualifiedBitMask(getTableName(), "FLAGS", 1);
                builder.appendToken(")");
                builder.appendToken("= 0");
            }
        }
        builder.appendToken("order by");
        builder.appendToken(CursorValues.qualify(getTableName(), "S_ORDER"));
        return builder.build();
    }
    
}
