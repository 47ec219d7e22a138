/*
 * Loads the companies that are marked as favourites and that have a stand on any element of the
 * given cards. buildQuery walks from the card IDs through map elements and stand relations to
 * company IDs, and intersects that set with the favourite company IDs. mapCursor turns each
 * returned row into a summary-level Stand. Lookup by a single ID throws
 * UnsupportedOperationException.
 */
package de.teldatix.android.eyeguidecf.company.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;

import java.util.List;

public class CardFavouritesQuery extends CursorItemRepository
{
	/**
	 * Card IDs matched against KARTENELEMENTE.KARTEN_ID; the list is kept as given and is read
	 * each time the query is built.
	 */
	private final List<String> cardIds;

	public CardFavouritesQuery(List<String> cardIds)
	{
		this.cardIds = cardIds;
	}

    /**
     * The result is the same for every LoadMode. A favourite row counts only when ENTITY_TYPE
     * equals the company type and bit 4 of STATE is set, so a STATE of 6 qualifies while 2 does
     * not. No order by clause is added, so row order is left to the database.
     */
    @Override
    protected BuiltQuery buildQuery(LoadMode mode)
    {
        // select * from FIRMEN where ID in (
        // select ENTITY_ID from FAVOURITES where ENTITY_TYPE = COMPANY and (STATE & 4)
        // ) and ID in (
        // select FIRMA_ID from FIRMEN_STAENDE_REL where STAND_ID in (
        // select STAND_ID from STAENDE_KARTENELEMENTE_REL where KARTENELEMENT_ID in (
        // select ID from KARTENELEMENTE where KARTEN_ID in (<cardIds>)
        // )))
    	QueryBuilder builder = new QueryBuilder();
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
        	.appendKeyword("KARTENELEMENT_ID")
        	.openParen()
        	.appendToken("(")
        	.select()
        	.appendKeyword("ID")
        	.fromTable("KARTENELEMENTE")
        	.where()
        	.inList("KARTEN_ID", cardIds)
        	.appendToken(")")
        	.appendToken(")")
        	.appendToken(")")
        	;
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
		// Summary data is loaded even when a detail mode is requested.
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
