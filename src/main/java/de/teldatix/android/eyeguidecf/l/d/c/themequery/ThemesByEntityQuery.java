/*
 * Selects the themes offered for one entity kind, ordered by S_ORDER. The constructor maps the
 * entity class to a HAT_ column once. buildQuery filters on that column and a FLAGS bit, or, for
 * contact classes, on the theme ids from AppConfig.getMatchMakingThemes.
 */
package de.teldatix.android.eyeguidecf.l.d.c.themequery;

import java.util.Arrays;
import java.util.List;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public final class ThemesByEntityQuery extends ThemeQuery {

    /**
     * Kept apart from the inherited entityClass, which the implicit no-argument super call leaves
     * null.
     */
    final Class entityClass2;
    final List<String> excludedIds;
    final String flagColumn;

    public ThemesByEntityQuery(Class entityClass2, List<String> excludedIds) {
        this.entityClass2 = entityClass2;
        this.excludedIds = excludedIds;
        // Checks run in this order with isAssignableFrom, so a subclass maps to its first matching
        // base; any other class throws here, before a query is built.
        if (Stand.class.isAssignableFrom(entityClass2)) {
            flagColumn = "HAT_FIRMEN";
        } else if (Lecture.class.isAssignableFrom(entityClass2)) {
            flagColumn = "HAT_VORTRAEGE";
        } else if (Vehicle.class.isAssignableFrom(entityClass2)) {
            flagColumn = "HAT_FAHRZEUGE";
        } else if (Product.class.isAssignableFrom(entityClass2)) {
            flagColumn = "HAT_PRODUKTE";
        } else if (Job.class.isAssignableFrom(entityClass2)) {
            flagColumn = "HAT_JOBS";
        } else if (Contact.class.isAssignableFrom(entityClass2)) {
            // No flag column for contacts, since buildQuery takes the matchmaking branch for them
            // and never reads it.
            flagColumn = null;
        } else {
            throw new RuntimeException("Undefined entity class " + entityClass2.toString());
        }
    }
        
    public ThemesByEntityQuery(Class entityClass2) {
        this(entityClass2, null);
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(columns(mode));
        builder.appendToken("from");
        builder.appendToken("THEMEN");
        builder.appendToken("where");
        // Contact.class and its subclasses take this branch, and it selects the ids returned by
        // AppConfig.getMatchMakingThemes.
        if (Contact.class.isAssignableFrom(entityClass2)) {
          builder.qualifiedInList("THEMEN", "ID", Arrays.asList(AppConfig.getMatchMakingThemes()));
        } else {
            // The masked FLAGS & 32 value stands as a condition of its own, so a row passes when
            // that bit is set.
            builder.appendToken(CursorValues.qualify("THEMEN", "FLAGS"));
            builder.appendToken("&");
            builder.appendToken(Integer.toString(32));
            builder.appendToken("and");
            builder.appendToken(CursorValues.qualify("THEMEN", flagColumn));
            builder.appendToken("=");
            builder.bindArg("1");
            // Excluded ids turn into a not in list; null or an empty list adds nothing.
            if (excludedIds != null && excludedIds.size() > 0) {
                builder.appendToken("and");
                builder.appendToken(CursorValues.qualify("THEMEN", "ID"));
                builder.appendToken("not");
                builder.appendToken("in");
                builder.appendToken("(");
                builder.appendValueList(excludedIds);
                builder.appendToken(")");
            }
        }
        // Unlike ThemeQuery, this orders by the unqualified S_ORDER column.
        builder.appendToken("order by");
        builder.appendToken("S_ORDER");
        return builder.build();
    }

}
