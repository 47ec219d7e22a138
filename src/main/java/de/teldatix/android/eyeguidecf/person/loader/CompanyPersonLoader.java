/*
 * Lists the persons linked to one company, passing the company id and the company relation table's
 * columns to the shared relation query.
 */
package de.teldatix.android.eyeguidecf.person.loader;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;

public class CompanyPersonLoader extends PersonLoader {

    final String companyId;

    public CompanyPersonLoader(String companyId) {
        this.companyId = companyId;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        // Rows come back sorted by role order first, then by the relation's own S_ORDER.
        return super.buildRelationQuery(mode, this.companyId, "FIRMEN_PERSONEN_REL", "FIRMA_ID", "PERSON_ID", "ROLLE", "S_ORDER");
    }

}
