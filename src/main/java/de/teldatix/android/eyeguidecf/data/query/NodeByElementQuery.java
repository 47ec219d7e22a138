/*
 * Loads the KNOTEN rows that belong to one map element, reusing NodeQuery for the column list and
 * row mapping, so the load mode decides whether names are read.
 */
package de.teldatix.android.eyeguidecf.data.query;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class NodeByElementQuery extends NodeQuery {

    final String elementId;

    public NodeByElementQuery(final String elementId) {
        super();
        this.elementId = elementId;
    }

    @Override
    protected BuiltQuery buildQueryById(final LoadMode mode, final String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected BuiltQuery buildQuery(final LoadMode mode) {
        final QueryBuilder qb = createBuilder(mode);

        // This is the only filter, appended straight after the WHERE that createBuilder leaves
        // open.
        qb.qualifiedEquals("KNOTEN", "KARTENELEMENT_ID", elementId);

        return qb.build();
    }

}
