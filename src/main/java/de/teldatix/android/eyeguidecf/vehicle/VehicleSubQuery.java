/*
 * Lists the vehicles of one firm by reusing the product-by-firm query with that firm's id, mapping
 * each row to a Vehicle in summary or detail form by load mode.
 */
package de.teldatix.android.eyeguidecf.vehicle;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductByFirmQuery;

public class VehicleSubQuery extends ProductByFirmQuery {

    public VehicleSubQuery(String firmId) {
        super(firmId, false);
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        // Only LIST reads the summary columns; every other mode reads the full details.
        if (mode == LoadMode.LIST) {
            Product product = new Vehicle();
            product.readSummary(cursor);
            return product;
        } else {
            Product product = new Vehicle();
            product.readDetails(cursor);
            return product;
        }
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
