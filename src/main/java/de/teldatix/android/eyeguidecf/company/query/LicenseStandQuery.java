/*
 * Selects the companies in FIRMEN whose ID appears in LIZENZEN_FIRMEN_THEMEN_REL for one license,
 * ordered by S_ORDER. buildStandQuery holds the shared from/where/order tail and
 * appendLicenseThemes supplies the nested select. buildQuery puts the load mode's columns in front
 * of that tail and createQuery puts a count in front, so the list and its count always use the
 * same filter.
 */
package de.teldatix.android.eyeguidecf.company.query;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.QueryProvider;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public final class LicenseStandQuery extends CompanyQuery implements QueryProvider {

    final String licenseId;

    public LicenseStandQuery(String licenseId) {
        this.licenseId = licenseId;
    }

    /**
     * Builds "from FIRMEN where FIRMEN.ID in (select …) order by FIRMEN.S_ORDER" with no select
     * list, so each caller supplies its own columns or count ahead of it.
     */
    private BuiltQuery buildStandQuery() {
        QueryBuilder query = new QueryBuilder("from");
        query.appendToken("FIRMEN");
        query.appendToken("where");
        query.appendToken(CursorValues.qualify("FIRMEN", "ID"));
        query.appendToken("in");
        query.appendRaw("(");
        appendLicenseThemes(query);
        query.appendRaw(")");
        query.appendToken("order by");
        query.appendToken(CursorValues.qualify("FIRMEN", "S_ORDER"));
        return query.build();
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder query = new QueryBuilder("select");
        query.appendToken(selectColumns(mode));
        query.appendQuery(buildStandQuery());
        return query.build();
    }

    protected QueryBuilder appendLicenseThemes(QueryBuilder query) {
        query.appendRaw("select");
        query.appendToken(CursorValues.qualify("LIZENZEN_FIRMEN_THEMEN_REL", "FIRMA_ID"));
        query.appendToken("from");
        query.appendToken("LIZENZEN_FIRMEN_THEMEN_REL");
        query.appendToken("where");
        query.appendToken(CursorValues.qualify("LIZENZEN_FIRMEN_THEMEN_REL", "LIZENZ_ID"));
        query.appendToken("=");
        // licenseId is passed as a bound argument, so the nested select holds the query's only
        // parameter.
        query.bindArg(licenseId);
        return query;
    }

    @Override
    public BuiltQuery createQuery() {
        QueryBuilder query = new QueryBuilder("select");
        query.selectCount();
        query.appendQuery(buildStandQuery());
        return query.build();
    }

}
