/*
 * Builds the query for maps that hold an element linked to any of a set of stand ids, extending
 * MapQuery's base query with a nested filter. The single-id constructor wraps its id in a
 * one-element list.
 */
package de.teldatix.android.eyeguidecf.data.query;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

import java.util.Collections;
import java.util.List;

public class MapElementQuery extends MapQuery {

    private final List<String> standIds;

    public MapElementQuery(String standId) {
        this(Collections.singletonList(standId));
    }

    /**
     * Loads the maps that contain an element of one of the given stands.
     */
    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = buildBaseQuery();

        builder.where();
        // Nests two subselects: map ids from KARTENELEMENTE whose element id appears in
        // STAENDE_KARTENELEMENTE_REL for one of the listed stands. The final "))" closes both
        // opening parentheses.
        builder.appendToken(CursorValues.qualify("KARTEN", "ID"));
        builder.in();
        builder.appendToken("(");
        builder.selectRaw("KARTEN_ID");
        builder.fromTable("KARTENELEMENTE");
        builder.where();
        builder.appendToken(CursorValues.qualify("KARTENELEMENTE", "ID"));
        builder.in();
        builder.appendToken("(");
        builder.selectRaw("KARTENELEMENT_ID");
        builder.fromTable("STAENDE_KARTENELEMENTE_REL");
        builder.where();
        builder.qualifiedInList("STAENDE_KARTENELEMENTE_REL", "STAND_ID", standIds);
        builder.appendToken("))");

        return builder.build();
    }

    public MapElementQuery(List<String> standIds) {
        super(null, null);
        this.standIds = standIds;
    }

}
