/*
 * Template for resource queries linked through a relation table. buildQuery always writes the
 * SELECT, FROM and WHERE keywords, then calls the subclass hooks for the condition and the
 * ordering. Each row becomes a plain ExternalResource, and lookup by id is not offered.
 */
package de.teldatix.android.eyeguidecf.resources;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

abstract class ResourceQuery extends CursorItemRepository {
    /**
     * Must append ORDER BY content. It is called after applyWhere, so it ends the statement.
     */
    protected abstract void applyOrder(QueryBuilder builder);
    /**
     * Must append a complete condition, because the WHERE keyword is already written when it is
     * called.
     */
    protected abstract void applyWhere(QueryBuilder builder);
    protected abstract String[] getTableNames();
    protected abstract String[] getColumnNames();

    @Override
    protected Item mapCursor(final LoadMode loadMode, final Cursor cursor) {
        return new ExternalResource().loadFromCursor(cursor);
    }

    @Override
    protected BuiltQuery buildQueryById(final LoadMode loadMode, final String id) {
        // Returns null: these repositories have no single-row query.
        return null;
    }

    @Override
    protected BuiltQuery buildQuery(final LoadMode loadMode) {
        final QueryBuilder builder = new QueryBuilder();
        builder.selectColumns(getColumnNames());
        builder.fromTables(getTableNames());
        // The fixed call order (select, from, where, condition, order) keeps ORDER BY after the
        // WHERE clause.
        builder.where();
        applyWhere(builder);
        applyOrder(builder);
        return builder.build();
    }

    @Override
    public Class getItemClass() {
        return ExternalResource.class;
    }
}
