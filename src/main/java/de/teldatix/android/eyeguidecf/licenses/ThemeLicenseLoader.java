/*
 * Collects every theme-license pairing for one company id from LIZENZEN_FIRMEN_THEMEN_REL. One
 * joined query yields theme and license ids, sorted by license order and then theme order. Each id
 * is then resolved to a full record through ThemeQuery or LicenseQuery in LIST mode. The result is
 * null when the database returns no cursor and an empty list when no row matches.
 */
package de.teldatix.android.eyeguidecf.licenses;

import android.database.Cursor;
import android.util.Pair;

import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class ThemeLicenseLoader {

    public List<Pair<ThemeRecord, License>> loadLicensePairs(String firmaId) {

        String columns
                = CursorValues.qualify("LIZENZEN_FIRMEN_THEMEN_REL", "THEMA_ID") + ","
                + CursorValues.qualify("THEMEN", "TITEL") + ","
                + CursorValues.qualify("LIZENZEN_FIRMEN_THEMEN_REL", "LIZENZ_ID") + ","
                + CursorValues.qualify("LIZENZEN", "NAME");

        QueryBuilder builder = new QueryBuilder();
        builder.selectRaw(columns);
        // The three tables are listed comma-separated and tied together by the two equality
        // conditions below, so a relation row without a matching theme or license is dropped.
        builder.fromTable("LIZENZEN_FIRMEN_THEMEN_REL,THEMEN,LIZENZEN");
        builder.where();
        builder.qualifiedEquals("LIZENZEN_FIRMEN_THEMEN_REL", "FIRMA_ID", firmaId);
        builder.and();
        builder.appendToken(CursorValues.qualify("LIZENZEN_FIRMEN_THEMEN_REL", "THEMA_ID") + "=" + CursorValues.qualify("THEMEN", "ID"));
        builder.and();
        builder.appendToken(CursorValues.qualify("LIZENZEN_FIRMEN_THEMEN_REL", "LIZENZ_ID") + "=" + CursorValues.qualify("LIZENZEN", "ID"));
        builder.orderBy();
        builder.appendToken(CursorValues.qualify("LIZENZEN", "S_ORDER") + ","
                + CursorValues.qualify("THEMEN", "S_ORDER"));

        BuiltQuery builtQuery = builder.build();

        Database db = Database.getInstance();
        Cursor cursor = db.rawQuery(builtQuery.getSql(), builtQuery.getArgs());
        List<Pair<ThemeRecord, License>> pairs = new ArrayList<Pair<ThemeRecord, License>>();
        if (cursor != null) {

            String licId = null;
            License lic = null;
            LicenseQuery licenseQuery = new LicenseQuery();
            ThemeQuery themeQuery = new ThemeQuery();
            while (cursor.moveToNext()) {
                String tid = CursorValues.getString(cursor, "THEMA_ID", "");
                String lid = CursorValues.getString(cursor, "LIZENZ_ID", "");
                // rows are ordered by license, so each license is loaded once
                if (licId == null || !lid.equals(licId)) {
                    // Example: rows (t1,L1), (t2,L1), (t3,L2) trigger two license lookups and give
                    // three pairs, the first two sharing one License instance.
                    lic = (License) licenseQuery.findOne(LoadMode.LIST, lid);
                    licId = lid;
                }
                // Themes are looked up for every row, with no reuse between rows.
                ThemeRecord theme = (ThemeRecord) themeQuery.findOne(LoadMode.LIST, tid);
                pairs.add(Pair.create(theme, lic));
            }

            // The cursor is closed only after all rows are read; the returned pairs hold only the
            // looked-up records.
            cursor.close();
        } else {
            pairs = null;
        }
        return pairs;
    }

}
