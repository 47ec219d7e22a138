/*
 * Loads the external resources of one product through the product-resource relation table, ordered
 * by S_ORDER on that relation. The query's shape is fixed by ResourceQuery. This class supplies
 * the tables, columns, the join with the product filter, and the ordering column.
 */
package de.teldatix.android.eyeguidecf.resources;

import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class ProductResourceQuery extends ResourceQuery {

    private final String productId;

    public ProductResourceQuery(final String productId) {
        this.productId = productId;
    }

    @Override
    protected void applyOrder(final QueryBuilder builder) {
        // The order follows the relation's S_ORDER rather than any column of the resource itself.
        builder.orderByColumn("PRODUKTE_RESSOURCEN_REL", "S_ORDER");
    }

    @Override
    protected void applyWhere(final QueryBuilder builder) {
        // The resource-to-relation equality joins the two tables. The PRODUKT_ID match after "and"
        // limits the result to one product.
        builder.appendQualifiedColumn("EXTERNE_RESSOURCEN", "ID");
        builder.appendToken("=");
        builder.appendQualifiedColumn("PRODUKTE_RESSOURCEN_REL", "RESSOURCE_ID");
        builder.and();
        builder.qualifiedEquals("PRODUKTE_RESSOURCEN_REL", "PRODUKT_ID", productId);
    }

    @Override
    protected String[] getColumnNames() {
        // PRODUKT_ID and S_ORDER travel with each row, though ExternalResource.loadFromCursor does
        // not read them.
        return new String[] {
                CursorValues.qualify("EXTERNE_RESSOURCEN", "ID"),
                CursorValues.qualify("EXTERNE_RESSOURCEN", "NAME"),
                CursorValues.qualify("EXTERNE_RESSOURCEN", "GROESSE"),
                CursorValues.qualify("EXTERNE_RESSOURCEN", "THUMBNAIL"),
                CursorValues.qualify("EXTERNE_RESSOURCEN", "URL"),
                CursorValues.qualify("PRODUKTE_RESSOURCEN_REL", "PRODUKT_ID"),
                CursorValues.qualify("PRODUKTE_RESSOURCEN_REL", "S_ORDER")

        };
    }

    @Override
    protected String[] getTableNames() {
        return new String[] { "EXTERNE_RESSOURCEN", "PRODUKTE_RESSOURCEN_REL" };
    }
}
