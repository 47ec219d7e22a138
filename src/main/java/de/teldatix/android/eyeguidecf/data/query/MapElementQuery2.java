/*
 * Reads map elements from the KARTENELEMENTE table as PolygonElement items, optionally narrowed to
 * one map id and one type. buildFilter produces the shared condition, and buildBaseQuery,
 * createQuery, buildQueryById and buildQuery each wrap it in their own SELECT. count runs
 * createQuery through CursorValues.countRows. The mapId and type fixed at construction decide
 * which conditions appear: an empty map id or a negative type means no filter on that column.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.QueryProvider;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class MapElementQuery2 extends CursorItemRepository implements QueryProvider
{
    protected final String mapId;
    protected final int type;

    /**
     * Returns only the condition text, without WHERE. It is empty when mapId is empty and type is
     * negative, so callers repeat those two tests before adding WHERE or AND.
     */
    private QueryBuilder buildFilter() {
        QueryBuilder filterQuery = new QueryBuilder();
        if (!TextUtils.isEmpty(mapId)) {
            filterQuery.qualifiedEquals("KARTENELEMENTE", "KARTEN_ID", this.mapId);
        }
        if (type >= 0) {
            if (!TextUtils.isEmpty(mapId)) {
                filterQuery.and();
            }
            // Types 17 to 23 have bit 0x10 cleared and are matched as a bit mask instead of by
            // equality. For example, 18 becomes mask 2 and 23 becomes mask 7.
            if (type >= 17 && type <= 23) {
                filterQuery.qualifiedBitMask("KARTENELEMENTE", "TYPE", type & ~0x10);
            } else {
                filterQuery.qualifiedEquals("KARTENELEMENTE", "TYPE", Integer.toString(type));
            }
        }

        return filterQuery;
    }

    protected QueryBuilder buildBaseQuery() {
        QueryBuilder filterQuery = new QueryBuilder();
        filterQuery.selectRaw("*");
        filterQuery.fromTable("KARTENELEMENTE");
        filterQuery.where();
        filterQuery.appendQuery(buildFilter().build());

        return filterQuery;
    }

    public MapElementQuery2(String mapId) { this(mapId, -1); }
    public MapElementQuery2(int type) { this(null, type); }
    public MapElementQuery2() { this(null, -1); }
    public MapElementQuery2(String mapId, int type) {
        this.mapId = mapId; this.type = type;
    }

    @Override
    public BuiltQuery createQuery() {
        QueryBuilder listQuery = new QueryBuilder();
        listQuery.select();
        listQuery.selectCount();
        listQuery.fromTable("KARTENELEMENTE");
        // WHERE is added only when buildFilter will produce a condition, so an unfiltered count
        // has no empty WHERE.
        if (!TextUtils.isEmpty(mapId) || type >= 0) {
            listQuery.where();
        }
        listQuery.appendQuery(buildFilter().build());
        return listQuery.build();
    }

    public int count() {
        return CursorValues.countRows(createQuery());
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String key) {
        QueryBuilder query = buildBaseQuery();
        // AND is needed only when the filter produced a condition; otherwise the ID test follows
        // the WHERE emitted by buildBaseQuery directly.
        if (!TextUtils.isEmpty(mapId) || type >= 0) {
            query.and();
        }
        query.qualifiedEquals("KARTENELEMENTE", "ID", key);
        return query.build();
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        // With no filter the plain SELECT is built here, because buildBaseQuery always emits WHERE
        // before the filter text.
        if (TextUtils.isEmpty(mapId) && type < 0) {
            return new QueryBuilder().selectRaw("*").fromTable("KARTENELEMENTE").build();
        }
        return buildBaseQuery().build();
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        PolygonElement item = new PolygonElement();
        item.loadFromCursor(cursor);
        return item;
    }

    @Override
    public Class<? extends Item> getItemClass() {
        return PolygonElement.class;
    }
}
