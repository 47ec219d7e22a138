/*
 * Builds a FIRMEN query for the firms that share one main exhibitor id, leaving out one given firm
 * id. Both ids are passed as bound arguments rather than spliced into the SQL text. The two
 * conditions are joined with "and", so a row needs the matching exhibitor and a different id.
 */
package de.teldatix.android.eyeguidecf.company.query;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public final class SiblingFirmQuery extends CompanyQuery {
    private final String excludedFirmId;
    private final String mainExhibitorId;

    public SiblingFirmQuery(final String excludedFirmId, final String mainExhibitorId) {
        this.excludedFirmId = excludedFirmId;
        this.mainExhibitorId = mainExhibitorId;
    }

    @Override
    protected BuiltQuery buildQuery(final LoadMode loadMode) {
        final QueryBuilder builder = new QueryBuilder("select");

        // The select list comes from the inherited selectColumns, so its columns depend on the
        // load mode.
        builder.appendToken(selectColumns(loadMode));
        builder.appendToken("from");
        builder.appendToken("FIRMEN");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("FIRMEN", "HAUPTAUSSTELLER_ID"));
        builder.appendToken("=");
        builder.bindArg(this.mainExhibitorId);
        builder.appendToken("and");
        builder.appendToken(CursorValues.qualify("FIRMEN", "ID"));
        builder.appendToken("<>");
        // The excluded id is bound last. Its placeholder follows the exhibitor id's in the
        // argument order.
        builder.bindArg(this.excludedFirmId);

        return builder.build();
    }
}
