/*
 * Repository for stands that reads every row of STAENDE, or one row by ID, and maps each cursor
 * row to a Stand through loadFromCursor. buildBaseQuery is package-visible, so subclasses add
 * their own WHERE clause to the same SELECT.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class StandQuery extends CursorItemRepository {
	QueryBuilder buildBaseQuery() {
		QueryBuilder query = new QueryBuilder();
		query.selectRaw("*");
		query.fromTable("STAENDE");
		return query;
	}

	@Override
	protected BuiltQuery buildQueryById(LoadMode mode, String key) {
		QueryBuilder query = buildBaseQuery();
		// The base query carries no condition, so the id test opens the WHERE clause.
		query.where();
		query.qualifiedEquals("STAENDE", "ID", key);
		return query.build();
	}

	@Override
	protected BuiltQuery buildQuery(LoadMode mode) {
		return buildBaseQuery().build();
	}

	@Override
	protected Item mapCursor(LoadMode mode, Cursor cursor) {
		Stand item = new Stand();
		item.loadFromCursor(cursor);

		return item;
	}

	@Override
	public Class<? extends Item> getItemClass() {
		return Stand.class;
	}

}
