/*
 * Runs SQL built by subclasses against the shared Database and turns each result row into an Item
 * through mapCursor. Subclasses provide buildQuery for lists, buildQueryById for single lookups,
 * and mapCursor; this class executes those queries, walks the cursor and closes it.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

import android.database.Cursor;

import java.util.ArrayList;

import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public abstract class CursorItemRepository extends BaseRepository
{
	@Override
	public final Item findOne(LoadMode pMode, String pId)
	{
		return findFirst(pMode, buildQueryById(pMode, pId));
	}

	/**
	 * A null query, a null cursor or an empty result yields null; only the first row is mapped and
	 * any further rows are ignored.
	 */
	public final Item findFirst(LoadMode pMode, BuiltQuery pBuildQueryById)
	{
		if(pBuildQueryById == null)
			return null;
		Cursor cursor = Database.getInstance().rawQuery(pBuildQueryById.getSql(),
				pBuildQueryById.getArgs());
		Item ret = null;
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				ret = mapCursor(pMode, cursor);
			}
			// The cursor is closed on both the found and the not-found path.
			cursor.close();
		}
		return ret;
	}

	@Override
	public ArrayList<Item> findAll(LoadMode pMode)
	{
		// A null query means nothing to load and gives an empty list rather than null, so callers
		// can iterate the result directly.
		BuiltQuery buildQuery = buildQuery(pMode);
		if(buildQuery == null)
			return new ArrayList<Item>();

		Cursor cursor = Database.getInstance().rawQuery(buildQuery.getSql(),
				buildQuery.getArgs());
		ArrayList<Item> items = new ArrayList<Item>();
		if(cursor != null)
		{
			// A fresh cursor sits before the first row, so moveToNext visits every row, giving one
			// Item per row in query order.
			while(cursor.moveToNext())
			{
				items.add(mapCursor(pMode, cursor));
			}
			cursor.close();
		}
		return items;
	}
	
	/**
	 * Builds "select DISTINCT col from table order by table.col ASC" and returns the values in
	 * that ascending order, with "" passed to CursorValues.getString as the default.
	 */
	protected final ArrayList<String> selectDistinct(String pColumn,String pTableName)
	{
		QueryBuilder builder = new QueryBuilder("select");
		builder.appendToken("DISTINCT");
		builder.appendToken(pColumn);
		builder.appendToken("from");
		builder.appendToken(pTableName);
		builder.appendToken("order by");
		builder.appendToken(CursorValues.qualify(pTableName, pColumn)+" ASC");
		
		BuiltQuery buildQuery = builder.build();
		if(buildQuery == null)
			return new ArrayList<String>();

		Cursor cursor = Database.getInstance().rawQuery(buildQuery.getSql(),
				buildQuery.getArgs());
		ArrayList<String> values = new ArrayList<String>();
		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				values.add(CursorValues.getString(cursor, pColumn, ""));
			}
			cursor.close();
		}
		
		return values;
	}

	protected abstract Item mapCursor(LoadMode pMode, Cursor pCursor);

	protected abstract BuiltQuery buildQuery(LoadMode pMode);

	protected abstract BuiltQuery buildQueryById(LoadMode pMode, String pId);

}
