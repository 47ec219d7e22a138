/*
 * Builds queries that narrow map elements down to those belonging to stands of favourite
 * companies. The three append methods each write one subselect without outer parentheses, and each
 * nests the previous one: favourite company ids, then their stand ids, then those stands' map
 * element ids. Callers wrap each subselect in "(" and ")" after in(), as buildQuery here and
 * StandLoader do.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.favourite.db.EntityType;

public final class StandFilters extends MapElementQuery2 {

    public StandFilters(String mapId) {
        super(mapId, -1);
    }

    /**
     * Selects ENTITY_ID of FAVOURITES rows whose type is the company entity type and whose STATE
     * passes the bit-mask test against 4. The mask test is parenthesised so that it stays one
     * condition after and. The same builder is returned for chaining.
     */
    public static QueryBuilder appendFavouritesFilter(QueryBuilder builder) {
        builder.selectRaw(CursorValues.qualify("FAVOURITES", "ENTITY_ID"));
        builder.fromTable("FAVOURITES");
        builder.where();
        builder.qualifiedEquals("FAVOURITES", "ENTITY_TYPE", EntityType.COMPANY.toString());
        builder.and();
        builder.appendToken("(");
        builder.qualifiedBitMask("FAVOURITES", "STATE", 4);
        builder.appendToken(")");
        return builder;
    }

    public static QueryBuilder appendFirmStandFilter(QueryBuilder builder) {
        builder.select();
        builder.appendToken(CursorValues.qualify("FIRMEN_STAENDE_REL", "STAND_ID"));
        builder.fromTable("FIRMEN_STAENDE_REL");
        builder.where();
        builder.appendToken(CursorValues.qualify("FIRMEN_STAENDE_REL", "FIRMA_ID"));
        builder.in();
        builder.appendToken("(");
        StandFilters.appendFavouritesFilter(builder);
        builder.appendToken(")");
        return builder;
    }

    QueryBuilder appendMapElementFilter(QueryBuilder builder) {
        builder.select();
        builder.appendToken(CursorValues.qualify("STAENDE_KARTENELEMENTE_REL", "KARTENELEMENT_ID"));
        builder.fromTable("STAENDE_KARTENELEMENTE_REL");
        builder.where();
        builder.appendToken(CursorValues.qualify("STAENDE_KARTENELEMENTE_REL", "STAND_ID"));
        builder.in();
        builder.appendToken("(");
        appendFirmStandFilter(builder);
        builder.appendToken(")");
        return builder;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Loads the map elements of the stands of the favourite companies, ordered by map.
     */
    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = buildBaseQuery();
        // The filter is joined with and only when a map id is set; otherwise the in-condition
        // follows the base query directly.
        if (!TextUtils.isEmpty(mapId)) {
            builder.and();
        }
        builder.appendToken(CursorValues.qualify("KARTENELEMENTE", "ID"));
        builder.in();
        builder.appendToken("(");
        appendMapElementFilter(builder);
        builder.appendToken(")");
        builder.orderByColumn("KARTENELEMENTE", "KARTEN_ID");
        return builder.build();
    }
}
