/*
 * Selects the map elements linked to any stand ID in a list, through an IN subselect on the
 * stand-element relation appended to the parent's base query. The single-ID constructor wraps the
 * ID in an immutable one-element list.
 */
package de.teldatix.android.eyeguidecf.data.query;

import java.util.Collections;
import java.util.List;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class StandListQuery extends MapElementQuery2 {

    final List<String> standIds;

    public StandListQuery(List<String> standIds) {
        // Null goes to the parent constructor, and buildQuery adds no AND before its condition,
        // unlike FirmThemeQuery, which adds one when mapId is set.
        super(null);
        this.standIds = standIds;
    }

    public StandListQuery(String id) {
        this(Collections.singletonList(id));
    }

    @Override
    protected BuiltQuery buildQuery(final LoadMode mode) {
        final QueryBuilder qb = buildBaseQuery();

        qb.appendToken(CursorValues.qualify("KARTENELEMENTE", "ID"));
        qb.in();
        qb.appendToken("(");
        qb.selectRaw("KARTENELEMENT_ID");
        qb.fromTable("STAENDE_KARTENELEMENTE_REL");
        qb.where();
        qb.qualifiedInList("STAENDE_KARTENELEMENTE_REL", "STAND_ID", standIds);
        // Closes the single subselect opened before SELECT KARTENELEMENT_ID.
        qb.appendToken(")");

        return qb.build();
    }

}
