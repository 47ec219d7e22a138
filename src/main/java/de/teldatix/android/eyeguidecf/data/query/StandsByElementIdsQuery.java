/*
 * Narrows the stand list to stands linked through STAENDE_KARTENELEMENTE_REL to any of the given
 * map element ids, using a nested SELECT as the IN operand. Lookups by id are inherited unchanged
 * from StandQuery.
 */
package de.teldatix.android.eyeguidecf.data.query;

import java.util.List;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public final class StandsByElementIdsQuery extends StandQuery {
	final List<String> elementIds;

	public StandsByElementIdsQuery(List<String> elementIds) {
		this.elementIds = elementIds;
	}

	@Override
	protected BuiltQuery buildQuery(LoadMode mode) {
		QueryBuilder query = buildBaseQuery();

		// Produces STAENDE.ID IN (SELECT STAND_ID FROM the relation table WHERE KARTENELEMENT_ID
		// is in elementIds), with all columns qualified.
		query.where();
		query.appendToken(CursorValues.qualify("STAENDE", "ID"));
		query.in();

		query.appendToken("(");
		{
			query.selectRaw(CursorValues.qualify(
					"STAENDE_KARTENELEMENTE_REL",
					"STAND_ID"));

			query.fromTable("STAENDE_KARTENELEMENTE_REL");

			query.where();
			query.qualifiedInList("STAENDE_KARTENELEMENTE_REL", "KARTENELEMENT_ID", elementIds);
		}
		query.appendToken(")");

		return query.build();
	}
}
