/*
 * Lists vehicles linked to one theme. The ProductsByThemeQuery base takes the theme id, and this
 * class overrides appendThemeSubquery to select vehicle ids from the FAHRZEUGE_THEMEN_REL link
 * table. Rows become Vehicle objects read in summary or detail form by mode.
 */
package de.teldatix.android.eyeguidecf.vehicle;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductsByThemeQuery;

public class VehicleThemeQuery extends ProductsByThemeQuery {

    public VehicleThemeQuery(String argThemeId) {
        super(argThemeId);
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        if (mode == LoadMode.LIST) {
            Product product = new Vehicle();
            product.readSummary(cursor);
            return product;
        } else {
            Product product = new Vehicle();
            product.readDetails(cursor);
            return product;
        }
    }

    @Override
    public Class getItemClass() {
        return Vehicle.class;
    }

    @Override
    protected QueryBuilder appendThemeSubquery(QueryBuilder builder) {
        // Appends select of the qualified FAHRZEUG_ID from FAHRZEUGE_THEMEN_REL where the
        // qualified THEMA_ID equals the theme; themeId is bound as an argument rather than written
        // into the SQL text.
        builder.appendRaw("select");
        builder.appendToken(CursorValues.qualify("FAHRZEUGE_THEMEN_REL", "FAHRZEUG_ID"));
        builder.appendToken("from");
        builder.appendToken("FAHRZEUGE_THEMEN_REL");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("FAHRZEUGE_THEMEN_REL", "THEMA_ID"));
        builder.appendToken("=");
        builder.bindArg(themeId);
        return builder;
    }

    @Override
    public String getTableName() {
        return "FAHRZEUGE";
    }
}
