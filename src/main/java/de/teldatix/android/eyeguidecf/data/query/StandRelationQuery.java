/*
 * Finds the map elements of every stand linked to one company, lecture or product and reads them
 * as PolygonElement items. The constructor maps the entity class to a relation table and its two
 * column names and rejects any other class; buildQuery then nests two IN subselects over those
 * names.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class StandRelationQuery extends CursorItemRepository {

    /**
     * Only this ID is passed as a query value; the three names below are fixed strings chosen by
     * the constructor.
     */
    private final String entityId;
    private final String relationTable;
    private final String standColumn;
    private final String entityColumn;

    public StandRelationQuery(final String entityId, final Class entityType) {
        this.entityId = entityId;

        // Any class other than Stand, Product or Lecture throws at construction, so the final else
        // below is reached only for Product.
        if (!entityType.equals(de.teldatix.android.eyeguidecf.company.query.Stand.class)
                && !entityType.equals(Product.class)
                && !entityType.equals(Lecture.class)) {
            throw new RuntimeException("Invalid entity class, no stand relation exists for " + entityType.toString());
        }

        // Stand maps to the company-stand relation, where entityId is matched against FIRMA_ID;
        // all three relations use STAND_ID for the stand side.
        if (entityType.equals(de.teldatix.android.eyeguidecf.company.query.Stand.class)) {
            this.relationTable = "FIRMEN_STAENDE_REL";
            this.standColumn = "STAND_ID";
            this.entityColumn = "FIRMA_ID";
        } else if (entityType.equals(Lecture.class)) {
            this.relationTable = "VORTRAEGE_STAENDE_REL";
            this.standColumn = "STAND_ID";
            this.entityColumn = "VORTRAG_ID";
        } else {
            this.relationTable = "PRODUKTE_STAENDE_REL";
            this.standColumn = "STAND_ID";
            this.entityColumn = "PRODUKT_ID";
        }
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        // Each row goes through PolygonElement.loadFromCursor, which looks columns up by name;
        // buildQuery selects all columns for that reason.
        PolygonElement p = new PolygonElement();
        p.loadFromCursor(cursor);
        return p;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getItemClass() {
        return PolygonElement.class;
    }

    // map elements of all stands that are related to the entity
    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        // The mode is ignored, so every load mode runs the same statement: elements whose ID is
        // among the element IDs of stands whose ID is in the relation rows matching entityId.
        final QueryBuilder qb = new QueryBuilder();

        qb.selectRaw("*");
        qb.fromTable("KARTENELEMENTE");
        qb.where();
        qb.appendToken(CursorValues.qualify("KARTENELEMENTE", "ID"));
        qb.in();
        qb.appendToken("(");
        qb.selectRaw("KARTENELEMENT_ID");
        qb.fromTable("STAENDE_KARTENELEMENTE_REL");
        qb.where();
        qb.appendToken(CursorValues.qualify("STAENDE_KARTENELEMENTE_REL", "STAND_ID"));
        qb.in();
        qb.appendToken("(");
        qb.selectRaw(this.standColumn);
        qb.fromTable(this.relationTable);
        qb.where();
        qb.qualifiedEquals(this.relationTable, this.entityColumn, this.entityId);
        // Closes both subselects.
        qb.appendToken("))");

        return qb.build();
    }
}
