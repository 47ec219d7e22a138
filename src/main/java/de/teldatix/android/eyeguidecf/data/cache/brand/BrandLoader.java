/*
 * Loads brand rows from MARKEN selected together with the FAVOURITES table, with the only where
 * condition coming from the inherited appendFavourite on MARKEN.ID. List mode maps each row with
 * Brand.loadSummary and every other mode with loadDetail. The column set is taken from BrandQuery,
 * so each mapper finds the columns it reads.
 */
package de.teldatix.android.eyeguidecf.data.cache.brand;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.FavouritesRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class BrandLoader extends FavouritesRepository {

    @Override
    protected Item mapCursor(LoadMode mode, Cursor c) {
        Brand brand;
        // Here every mode other than LIST gets a detail load, the reverse of the choice made in
        // BrandQuery.mapCursor.
        if (mode == LoadMode.LIST) {
            brand = new Brand().loadSummary(c);
        } else {
            brand = new Brand().loadDetail(c);
        }
        return brand;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String key) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getItemClass() {
        return Brand.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder("select");
        // Reuses BrandQuery's column lists so the selected columns match what Brand reads.
        builder.appendToken(mode == LoadMode.LIST ? BrandQuery.LIST_COLUMNS : BrandQuery.DETAIL_COLUMNS);
        builder.appendToken("from");
        builder.appendToken("MARKEN");
        builder.appendToken(",");
        builder.appendToken("FAVOURITES");
        // The two tables are listed with a comma and no join clause; appendFavourite supplies the
        // whole where condition.
        builder.where();
        appendFavourite(builder, "MARKEN", "ID");
        return builder.build();
    }


}
