/*
 * Base repository that reads rows of the KNOTEN table into PositionedElement items. Subclasses
 * call createBuilder, which selects the mode-dependent columns and leaves an open WHERE, then
 * append their own condition; mapCursor turns each row into an element and reads the name only
 * outside LIST mode.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public abstract class NodeQuery extends CursorItemRepository {

    /**
     * Comma-separated, table-qualified list of the seven columns loadBase reads, plus
     * KARTENELEMENT_ID.
     */
    public static final String idColumns = CursorValues.qualify("KNOTEN", "ID")
            + ","
            + CursorValues.qualify("KNOTEN", "ORIGIN_X")
            + ","
            + CursorValues.qualify("KNOTEN", "ORIGIN_Y")
            + ","
            + CursorValues.qualify("KNOTEN", "X")
            + ","
            + CursorValues.qualify("KNOTEN", "Y")
            + ","
            + CursorValues.qualify("KNOTEN", "ORIGIN_MAP_ID")
            + ","
            + CursorValues.qualify("KNOTEN", "KARTENELEMENT_ID")
            + ","
            + CursorValues.qualify("KNOTEN", "TYPE");
    /**
     * Adds NAME so that loadFromCursor, which reads both KARTENELEMENT_ID and NAME, finds every
     * column it needs.
     */
    public static final String nameColumns = idColumns + ","
            + CursorValues.qualify("KNOTEN", "NAME");

    protected NodeQuery() {
    }

    @Override
    protected Item mapCursor(final LoadMode mode, final Cursor cursor) {
        PositionedElement node;
        // LIST rows come from idColumns, which lack NAME, so only the base fields are read; any
        // other mode selects nameColumns and also loads the name and element ID. getColumns and
        // this method must stay in step.
        if (mode == LoadMode.LIST) {
            node = new PositionedElement();
            node.loadBase(cursor);
        } else {
            node = new PositionedElement();
            node.loadFromCursor(cursor);
        }
        return node;
    }

    protected QueryBuilder createBuilder(final LoadMode mode) {
        final QueryBuilder qb = new QueryBuilder();

        qb.selectRaw(getColumns(mode));
        qb.fromTable("KNOTEN");
        // The builder is returned right after WHERE, so every subclass must append at least one
        // condition before calling build.
        qb.where();
        return qb;
    }

    protected String getColumns(final LoadMode mode) {
        return mode == LoadMode.LIST ? idColumns : nameColumns;
    }

    @Override
    public Class getItemClass() {
        return PositionedElement.class;
    }

}
