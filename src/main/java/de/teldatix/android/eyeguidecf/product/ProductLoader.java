/*
 * Favourites repository for products. buildQuery gets the base class's default favourite query
 * over the table named by getTableName, keyed on ID, with the list or full column set from
 * ProductQueryBase. mapCursor reads each row with readSummary or readDetails to match.
 */
package de.teldatix.android.eyeguidecf.product;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.FavouritesRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;

/**
 * Repository fuer Produkt-Infos.
 */
public final class ProductLoader 
    extends FavouritesRepository {

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        Product result;
        // Only LIST reads the summary; every other mode reads details, matching the full-column
        // choice in buildQuery.
        if (mode == LoadMode.LIST) {
            result = new Product();
            result.readSummary(cursor);
        } else {
            result = new Product();
            result.readDetails(cursor);
        }
        return result;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        // Lookup by a single id is not offered here; any call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getItemClass() {
        return Product.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        return buildDefaultFavouriteQuery(
            mode == LoadMode.LIST ?
                ProductQueryBase.getListColumns(getTableName()) :
                ProductQueryBase.getFullColumns(getTableName()),
            getTableName(), "ID")
            .build();
    }

    /**
     * Single source of the table name for both the column lists and the favourite query, so
     * overriding it moves all of them together.
     */
    protected String getTableName() {
        return "PRODUKTE";
    }
    
}
