/*
 * Narrows the stand list to stands whose ID appears in a table named by a MultiValueItem; the
 * item's accessors supply the table, the selected column, the filter column and the value. Lookups
 * by id come from StandQuery.
 */
package de.teldatix.android.eyeguidecf.data.query;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.MultiValueItem;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class StandsByElementQuery extends StandQuery {
	final MultiValueItem element;

	public StandsByElementQuery(MultiValueItem category) {
		element = category;
	}

	@Override
	protected BuiltQuery buildQuery(LoadMode mode) {
		QueryBuilder query = buildBaseQuery();

		query.where();
		query.appendToken(CursorValues.qualify("STAENDE", "ID"));
		query.in();

		query.appendToken("(");
		{
			// The subquery reads the column named by getDescription from the table named by
			// getCategory. It keeps rows where the column named by getDisplayName equals
			// getDisplayKey.
			query.selectRaw(CursorValues.qualify(
					element.getCategory(),
					element.getDescription()));

			query.fromTable(element.getCategory());

			query.where();
			query.qualifiedEquals(element.getCategory(), element.getDisplayName(), element.getDisplayKey());
		}
		query.appendToken(")");

		return query.build();
	}
}
