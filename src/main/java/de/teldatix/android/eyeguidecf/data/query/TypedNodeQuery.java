/*
 * Loads KNOTEN rows that match any of several node conditions, using NodeQuery's mode-dependent
 * columns and row mapping.
 */
package de.teldatix.android.eyeguidecf.data.query;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class TypedNodeQuery extends NodeQuery {

    @Override
    protected BuiltQuery buildQueryById(final LoadMode mode, final String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected BuiltQuery buildQuery(final LoadMode mode) {
        final QueryBuilder qb = createBuilder(mode);

        // The OR chain has no parentheses and stays correct only because it is the whole WHERE
        // clause. A row matches if it has no element ID, has ORIGIN_MAP_ID "0", or has one of the
        // listed types, which are 96 plus every type PolygonElement.TypeChecks.isSelectableType
        // accepts.
        qb.qualifiedIsNull("KNOTEN", "KARTENELEMENT_ID");
        qb.or();
        qb.qualifiedEquals("KNOTEN", "ORIGIN_MAP_ID", "0");
        qb.or();
        qb.qualifiedEquals("KNOTEN", "TYPE", Integer.toString(96));
        qb.or();
        qb.qualifiedEquals("KNOTEN", "TYPE", Integer.toString(98));
        qb.or();
        qb.qualifiedEquals("KNOTEN", "TYPE", Integer.toString(99));
        qb.or();
        qb.qualifiedEquals("KNOTEN", "TYPE", Integer.toString(97));
        qb.or();
        qb.qualifiedEquals("KNOTEN", "TYPE", Integer.toString(95));
        qb.or();
        qb.qualifiedEquals("KNOTEN", "TYPE", Integer.toString(94));

        return qb.build();
    }

}
