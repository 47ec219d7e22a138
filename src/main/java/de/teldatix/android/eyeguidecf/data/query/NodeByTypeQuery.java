/*
 * Loads all KNOTEN rows of one numeric type, sorted by NAME. Unlike the NodeQuery defaults, it
 * always selects the name columns and always fills elements through loadFromCursor, so every mode
 * gets the name and element ID.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class NodeByTypeQuery extends NodeQuery {

    final int nodeType;

    public NodeByTypeQuery(final int nodeType) {
        super();
        this.nodeType = nodeType;
    }

    @Override
    protected Item mapCursor(final LoadMode mode, final Cursor cursor) {
        final PositionedElement element = new PositionedElement();
        element.loadFromCursor(cursor);

        return element;
    }

    @Override
    protected BuiltQuery buildQueryById(final LoadMode mode, final String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected String getColumns(final LoadMode mode) {
        return NodeQuery.nameColumns;
    }

    @Override
    protected BuiltQuery buildQuery(final LoadMode mode) {
        final QueryBuilder qb = createBuilder(mode);

        // The int is compared as its decimal string, e.g. 97 becomes "97"; the ORDER BY follows
        // this single condition.
        qb.qualifiedEquals("KNOTEN", "TYPE", Integer.toString(nodeType));
        qb.orderByColumn("KNOTEN", "NAME");

        return qb.build();
    }
}
