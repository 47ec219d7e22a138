/*
 * Builds the SQL that selects vehicles from FAHRZEUGE: the filter conditions are joined with
 * "and", and each theme group adds a FAHRZEUGE_THEMEN_REL subquery, with all of them combined by
 * "intersect" inside one "ID in (...)" clause. So a vehicle matches only when it has at least one
 * theme from every group. buildQueryBody writes the shared "from ..." part. buildQuery puts the
 * columns of a load mode in front of it, and createQuery puts a count in front of it, so the list
 * and its count use the same conditions. mapCursor turns each row into a Vehicle.
 */
package de.teldatix.android.eyeguidecf.vehicle;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.FilterCondition;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.QueryProvider;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductQueryBase;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Vehicles that match all conditions and are linked to at least one theme of every theme group,
 * through FAHRZEUGE_THEMEN_REL. The count query uses the same body as the list.
 */
public final class VehicleFilterQuery extends ProductQueryBase implements QueryProvider {

    /**
     * Each list is one group of theme ids, and a vehicle passes a group when it is linked to any
     * id in it; null or an empty collection adds no theme condition.
     */
    final Collection<List<String>> themeGroups;
    final List<FilterCondition> filters;

    public VehicleFilterQuery(Collection<List<String>> themeGroups, List<FilterCondition> filters) {
        this.themeGroups = themeGroups;
        this.filters = filters;
    }

    /**
     * Appends a subquery that selects the ids of the vehicles linked to any theme in themeIds, and
     * returns the same builder so the caller can keep appending.
     */
    private QueryBuilder appendThemeGroup(QueryBuilder qb, List<String> themeIds) {
        qb.appendToken("select");
        qb.appendToken(CursorValues.qualify("FAHRZEUGE_THEMEN_REL", "FAHRZEUG_ID"));
        qb.appendToken("from");
        qb.appendToken("FAHRZEUGE_THEMEN_REL");
        qb.appendToken("where");
        qb.appendToken(CursorValues.qualify("FAHRZEUGE_THEMEN_REL", "THEMA_ID"));
        qb.appendToken("in");
        qb.appendToken("(");
        qb.appendValueList(themeIds);
        qb.appendToken(")");
        return qb;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        final QueryBuilder qb = new QueryBuilder("select");
        qb.appendToken(getColumns(mode));
        qb.appendQuery(buildQueryBody());
        return qb.build();
    }

    public BuiltQuery buildQueryBody() {
        final QueryBuilder qb = new QueryBuilder("from");
        qb.appendToken(getTableName());
        // The first filter opens with "where" and the others with "and"; each filter binds its
        // value right after its SQL, so the bound arguments follow the order of the conditions.
        if (filters != null && filters.size() > 0) {
            for (int idx = 0; idx < filters.size(); ++idx) {
                FilterCondition filter = filters.get(idx);
                qb.appendToken((idx == 0) ? "where" : "and");
                qb.appendToken(filter.toSql());
                qb.bindArg(filter.getSqlValue());
            }
        }
        if (themeGroups != null && themeGroups.size() > 0) {
            Iterator<List<String>> groupIt = themeGroups.iterator();
            // The theme clause writes "where" only when no filter has already written it.
            qb.appendToken((filters == null || filters.isEmpty()) ? "where" : "and");
            qb.appendToken(CursorValues.qualify(getTableName(), "ID"));
            qb.appendToken("in");
            qb.appendToken("(");
            // With groups {A, B} and {C}, a vehicle linked to B and C is in both selections and
            // passes, while one linked only to A drops out at the intersect.
            appendThemeGroup(qb, groupIt.next());
            while (groupIt.hasNext()) {
                qb.appendToken("intersect");
                appendThemeGroup(qb, groupIt.next());
            }
            qb.appendToken(")");
        }
        return qb.build();
    }

    @Override
    public BuiltQuery createQuery() {
        QueryBuilder qb = new QueryBuilder("select");
        qb.selectCount();
        qb.appendQuery(buildQueryBody());
        return qb.build();
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        Product product = new Vehicle();
        // LIST mode reads only the summary columns, and any other mode reads the details; this
        // matches the columns that getColumns(mode) selected.
        if (mode == LoadMode.LIST) {
            product.readSummary(cursor);
        } else {
            product.readDetails(cursor);
        }
        return product;
    }

    @Override
    public Class getItemClass() {
        return Vehicle.class;
    }

    @Override
    public String getTableName() {
        return "FAHRZEUGE";
    }
}
