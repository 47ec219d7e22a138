/*
 * Runs the shared product queries against the FAHRZEUGE table and turns each row into a Vehicle,
 * reading only summary columns for list loads and full details otherwise.
 */
package de.teldatix.android.eyeguidecf.vehicle;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductQueryBase;

public class VehicleLoader extends ProductQueryBase {

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        // Every mode other than LIST falls through to readDetails, so a new LoadMode value would
        // be read as details.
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
