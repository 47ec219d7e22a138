/*
 * Lists only the jobs of one company. The inherited columns and row mapping stay, and buildQuery
 * adds the condition that FIRMA_ID equals the id given to the constructor, with rows ordered by
 * S_ORDER.
 */
package de.teldatix.android.eyeguidecf.lib.data.cache.jobs;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class CompanyJobQuery extends BaseJobQuery {

    final String companyId;

    public CompanyJobQuery(String id) {
        this.companyId = id;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder();
        builder.select();
        builder.appendToken(columnsFor(mode));
        builder.from();
        builder.appendToken("JOBS");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("JOBS", "FIRMA_ID"));
        builder.appendToken("=");
        // Bound as an argument; lookups by id still go through the inherited buildQueryById, which
        // does not use companyId.
        builder.bindArg(companyId);
        builder.orderByColumn("JOBS", "S_ORDER");
        return builder.build();
    }

}
