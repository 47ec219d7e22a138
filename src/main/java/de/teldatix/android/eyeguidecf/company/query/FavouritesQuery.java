/*
 * Loads the favourite companies that have a stand on any of the given map elements, as
 * summary-level items ordered by S_ORDER. buildQuery intersects the favourite company IDs with the
 * companies reached through FIRMEN_STAENDE_REL and STAENDE_KARTENELEMENTE_REL. mapCursor turns
 * each row into a Stand, and lookup by a single ID throws UnsupportedOperationException.
 */
package de.teldatix.android.eyeguidecf.company.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;

import java.util.Collections;
import java.util.List;

public class FavouritesQuery extends CursorItemRepository
{
	/**
	 * IDs matched against STAENDE_KARTENELEMENTE_REL.KARTENELEMENT_ID directly, without the step
	 * through KARTENELEMENTE that the card-based query takes.
	 */
	private final List<String> elementIds;

	public FavouritesQuery(List<String> elementIds)
	{
		this.elementIds = elementIds;
	}

	/**
	 * Wraps one element ID in an immutable single-entry list, so the single-element and list cases
	 * build the same query.
	 */
	public FavouritesQuery(String cardElementId)
	{
		this(Collections.singletonList(cardElementId));
	}
    /**
     * A favourite needs the company entity type and bit 4 of STATE, so STATE 5 passes and 3 does
     * not. The result is the same for every LoadMode.
     */
    @Override
    protected BuiltQuery buildQuery(LoadMode mode)
    {
        QueryBuilder builder = new QueryBuilder();
        // select * from FIRMEN where ID in (
        // select ENTITY_ID from FAVOURITES where ENTITY_TYPE = COMPANY and (STATE & 4)
        // ) and ID in (
        // select FIRMA_ID from FIRMEN_STAENDE_REL where STAND_ID in (
        // select STAND_ID from STAENDE_KARTENELEMENTE_REL where KARTENELEMENT_ID in (<elementIds>)
        // )) order by S_ORDER
        builder.select()
        	.appendToken("*")
        	.fromTable("FIRMEN")
        	.where()
        	.appendToken("ID")
        	.openParen()
        	.appendToken("(")
        	.selectRaw("ENTITY_ID")
        	.fromTable("FAVOURITES")
        	.where()
        	.columnEquals("ENTITY_TYPE",EntityType.COMPANY.toString())
        	.and()
        	.appendToken("(")
        	.bitMask("STATE", 4)
        	.appendToken(")")
        	.appendToken(")").and().appendToken("ID").openParen()
        	.appendToken("(")
        	.selectRaw("FIRMA_ID")
        	.fromTable("FIRMEN_STAENDE_REL")
        	.where()
        	.appendToken("STAND_ID")
        	.openParen()
        	.appendToken("(")
        	.select()
        	.appendKeyword("STAND_ID")
        	.fromTable("STAENDE_KARTENELEMENTE_REL")
        	.where()
        	.inList("KARTENELEMENT_ID", elementIds)
        	.appendToken(")")
        	.appendToken(")")
        	.orderByRaw("S_ORDER");
        return builder.build();
    }

    @Override
    public Class getItemClass()
    {
        return Stand.class;
    }

	@Override
	protected Item mapCursor(LoadMode mode, Cursor c)
	{
		Stand type = new Stand();
		type.loadSummary(c);
		return type;
	}

	@Override
	protected BuiltQuery buildQueryById(LoadMode mode, String id)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
