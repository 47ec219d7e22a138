/*
 * Builds the SQL that selects map elements belonging to stands of companies linked to one theme,
 * on top of the base query from MapElementQuery2. The condition nests three IN subselects: element
 * IDs from the stand-element relation, then stand IDs from the company-stand relation, then
 * company IDs from the company-theme relation filtered by themeId.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class FirmThemeQuery extends MapElementQuery2 {

    final String themeId;

    public FirmThemeQuery(final String themeId, final String companyId) {
        super(companyId);
        this.themeId = themeId;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder qb = buildBaseQuery();

        // An AND is inserted only when mapId is non-empty, so the element condition joins whatever
        // the base query appended in that case; TextUtils.isEmpty also treats null as empty.
        if (!TextUtils.isEmpty(mapId)) {
            qb.and();
        }
        qb.appendToken(CursorValues.qualify("KARTENELEMENTE", "ID"));
        qb.in();
        qb.appendToken("(");
        qb.selectRaw("KARTENELEMENT_ID");
        qb.fromTable("STAENDE_KARTENELEMENTE_REL");
        qb.where();
        qb.appendToken(CursorValues.qualify("STAENDE_KARTENELEMENTE_REL", "STAND_ID"));
        qb.in();
        qb.appendToken("(");
        qb.selectRaw("STAND_ID");
        qb.fromTable("FIRMEN_STAENDE_REL");
        qb.where();
        // Only company-stand rows whose S_ORDER is "01", an empty string or NULL qualify; the
        // parentheses stop these ORs from binding to the FIRMA_ID condition after the AND.
        qb.appendToken("(");
        qb.qualifiedEquals("FIRMEN_STAENDE_REL", "S_ORDER", "01");
        qb.or();
        qb.qualifiedEquals("FIRMEN_STAENDE_REL", "S_ORDER", "");
        qb.or();
        qb.qualifiedIsNull("FIRMEN_STAENDE_REL", "S_ORDER");
        qb.appendToken(")");
        qb.and();
        qb.appendToken(CursorValues.qualify("FIRMEN_STAENDE_REL", "FIRMA_ID"));
        qb.in();
        qb.appendToken("(");
        qb.selectRaw("FIRMA_ID");
        qb.fromTable("FIRMEN_THEMEN_REL");
        qb.where();
        qb.qualifiedEquals("FIRMEN_THEMEN_REL", "THEMA_ID", themeId);

        // Closes the three subselects opened by each IN "(" above; the S_ORDER group has already
        // closed its own parenthesis.
        qb.appendToken(")))");

        return qb.build();
    }

}
