/*
 * Reads maps from the KARTEN table as MapElement items, returning all of them, the children of one
 * parent map, or those whose PARENT_ELEMENT_ID refers to any of a set of map element ids.
 * buildBaseQuery assembles the SELECT with whichever filter the constructor arguments select, and
 * buildQueryById and buildQuery both reuse it. A non-empty parentId takes precedence, so
 * elementIds is ignored when both are given.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class MapQuery extends CursorItemRepository
{
    protected final String parentId;
    protected final String elementIds;

    protected QueryBuilder buildBaseQuery() {
        QueryBuilder query = new QueryBuilder();
        query.selectRaw("*");
        query.fromTable("KARTEN");

        if (!TextUtils.isEmpty(parentId)) {
            query.where();
            query.qualifiedEquals("KARTEN", "PARENT_ID", parentId);
        } else if (!TextUtils.isEmpty(elementIds)) {
            if (!TextUtils.isEmpty(parentId)) {
                query.and();
            } else {
                query.where();
            }

            // elementIds is split on the pipe character, and PARENT_ELEMENT_ID may itself hold a
            // pipe-separated list. Each id is therefore matched as the whole value, or in the
            // middle, at the start or at the end of such a list. For "7|9" the parenthesised group
            // holds four OR-ed tests for 7, then OR, then four for 9.
            final String[] elementIdsSplit = elementIds.split("\\|");
            query.appendToken("(");
            for (int i = 0; i < elementIdsSplit.length; ++i) {
                final String value = elementIdsSplit[i];
                query.qualifiedEquals("KARTEN", "PARENT_ELEMENT_ID", value);
                query.or();
                query.qualifiedLike("KARTEN", "PARENT_ELEMENT_ID", "%|" + value + "|%");
                query.or();
                query.qualifiedLike("KARTEN", "PARENT_ELEMENT_ID", value + "|%");
                query.or();
                query.qualifiedLike("KARTEN", "PARENT_ELEMENT_ID", "%|" + value);

                // OR goes only between ids, so the group never ends with a dangling OR before the
                // closing parenthesis.
                if (i < elementIdsSplit.length - 1) {
                    query.or();
                }
            }
            query.appendToken(")");
        }

        return query;
    }

    public MapQuery(String parentKey, String mapElementIds) {
        this.parentId = parentKey;
        this.elementIds = mapElementIds;
    }

    /**
     * With both values null no filter is added, and buildQuery reads every map row.
     */
    public MapQuery() {
        this(null, null);
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String key) {
        QueryBuilder query = buildBaseQuery();
        // Joined with and() after the parent or element-id condition. Otherwise the ID condition
        // starts the WHERE clause.
        if (!TextUtils.isEmpty(parentId) || !TextUtils.isEmpty(elementIds)) {
            query.and();
        } else {
            query.where();
        }

        query.qualifiedEquals("KARTEN", "ID", key);
        return query.build();
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        return buildBaseQuery().build();
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        MapElement item = new MapElement();
        item.loadFrom(cursor);
        return item;
    }

    @Override
    public Class<? extends Item> getItemClass() {
        return MapElement.class;
    }
}
