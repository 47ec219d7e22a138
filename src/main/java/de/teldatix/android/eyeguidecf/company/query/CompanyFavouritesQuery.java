/*
 * Loads favourite companies through the inherited default favourite query on FIRMEN keyed by ID,
 * and maps each row with the level of detail that the load mode asks for.
 */
package de.teldatix.android.eyeguidecf.company.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.cache.base.FavouritesRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;

public class CompanyFavouritesQuery extends FavouritesRepository
{
	@Override
	protected Item mapCursor(LoadMode mode, Cursor c)
	{
		Stand type;
		if (mode==LoadMode.LIST)
		{
			type = new Stand();
			type.loadSummary(c);
		}
		else
		{
			type = new Stand();
			type.loadDetail(c);
		}
		return type;
	}

	@Override
	protected BuiltQuery buildQueryById(LoadMode mode, String id)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}


    @Override
    protected BuiltQuery buildQuery(LoadMode mode)
    {
    	// LIST mode takes the short column set; every other mode takes detailColumns, which the
    	// loadDetail branch of mapCursor then reads.
    	return buildDefaultFavouriteQuery( (mode == LoadMode.LIST) ? CompanyQuery.listColumns : CompanyQuery.detailColumns, "FIRMEN", "ID" ).build();
    }

    @Override
    public Class getItemClass()
    {
        return Stand.class;
    }
}
