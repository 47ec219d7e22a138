/*
 * Loads favourite vehicles. buildQuery asks the FavouritesRepository base for its default
 * favourite query over FAHRZEUGE with the column name ID, picking list or full product columns by
 * mode, and mapCursor turns each row into a Vehicle.
 */
package de.teldatix.android.eyeguidecf.vehicle;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.FavouritesRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductQueryBase;

public final class VehicleQuery extends FavouritesRepository {

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        Product product;
        if (mode == LoadMode.LIST) {
            product = new Vehicle();
            product.readSummary(cursor);
        } else {
            product = new Vehicle();
            product.readDetails(cursor);
        }
        return product;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        // Lookup of a single vehicle by id is not available through this class; calling it throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getItemClass() {
        return Vehicle.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = buildDefaultFavouriteQuery(mode == LoadMode.LIST ? ProductQueryBase.getListColumns(getTableName()) : ProductQueryBase.getFullColumns(getTableName()), getTableName(), "ID");
        return builder.build();
    }

    /**
     * Feeds both the column lists and the table argument in buildQuery, so it has to agree with
     * EntityType.VEHICLE and the other vehicle queries.
     */
    protected String getTableName() {
        return "FAHRZEUGE";
    }
}
