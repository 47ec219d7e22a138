/*
 * Builds queries that join an item table with the FAVOURITES table and keep the rows whose
 * favourite STATE matches given bit masks. buildFavouriteQuery writes the select, the comma join
 * and where, and appendFavouriteStates then adds the conditions and the S_ORDER ordering. The
 * default variants pass the states 4 and 8. The entity type bound in the query comes from the
 * subclass's getItemClass.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.favourite.db.EntityType;

public abstract class FavouritesRepository extends CursorItemRepository
{
	
	protected FavouritesRepository()
	{
	}
	
	/**
	 * Expects the builder to sit where a condition may start. It appends table.idCol =
	 * FAVOURITES.ENTITY_ID AND ENTITY_TYPE = ? AND ( masks ) and then the ordering, so no further
	 * condition can follow.
	 */
	protected QueryBuilder appendFavouriteStates(QueryBuilder pBuilder,String pTableName,String pIdCol,int[] pStates)
	{
		pBuilder.appendToken(CursorValues.qualify(pTableName, pIdCol));
		// =
		pBuilder.appendToken("=");
		// FAV_TABLE
		pBuilder.appendToken(CursorValues.qualify("FAVOURITES", "ENTITY_ID"));
		// AND
		pBuilder.and();
		// FAV_TABLE
		pBuilder.appendToken(CursorValues.qualify("FAVOURITES", "ENTITY_TYPE"));
		// =
		pBuilder.appendToken("=");
		// data
		pBuilder.bindArg(EntityType.fromEntityClass(getItemClass()).toString());
		// AND
		pBuilder.and();
		// (
		pBuilder.appendToken("(");
		
		// An OR goes between masks but not after the last one, so {4,8} gives the mask for 4 OR
		// the mask for 8.
		for(int i=0;i<pStates.length;i++)
		{
			pBuilder.qualifiedBitMask("FAVOURITES", "STATE", pStates[i]);
			// OR
			if(i != pStates.length-1)
			{
				pBuilder.or();
			}
		}
		
		// )
		pBuilder.appendToken(")");
		
		pBuilder.orderByColumn("FAVOURITES", "S_ORDER");

		return pBuilder;
	}
	
	protected QueryBuilder appendFavourite(QueryBuilder pBuilder,String pTableName,String pIdCol)
	{
		return appendFavouriteStates(pBuilder, pTableName, pIdCol, new int[]{4,8});
	}
	
	protected QueryBuilder buildFavouriteQuery(String pSelection,String pTableName,String pIdCol,int[] pStates)
	{
		QueryBuilder builder = new QueryBuilder();
		// select
		builder.selectRaw(pSelection);
		// from
		builder.fromTable(pTableName);
		// ,
		builder.appendToken(",");
		// FAV_TABLE
		builder.appendToken("FAVOURITES");
		// where
		builder.where();
		
		appendFavouriteStates(builder, pTableName, pIdCol, pStates);
		
		return builder;
	}
	
	protected QueryBuilder buildDefaultFavouriteQuery(String pSelection,String pTableName,String pIdCol)
	{
		return buildFavouriteQuery(pSelection, pTableName, pIdCol, new int[]{4,8});
	}
}
