/*
 * Builds and runs queries over the THEMEN table and maps each row to a ThemeRecord. buildQuery
 * assembles a select from whichever filters the constructor set: an id list, a parent, an entity
 * kind, or a title with an optional root. It orders the result by S_ORDER. buildQueryById fetches
 * one row, and buildJobQuery finds themes linked to a job by id prefix. columns is the shared hook
 * that picks the column list, so a subclass can change every select in one place.
 */
package de.teldatix.android.eyeguidecf.l.d.c.themequery;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

import java.util.List;

public class ThemeQuery extends CursorItemRepository {

    /**
     * Column list shared by every select here and by RootThemeQuery; ThemeRecord.populate reads
     * the values by column name, so each column it needs must be listed here.
     */
    public static final String COLUMNS =
            CursorValues.qualify("THEMEN", "ID") + "," +
            CursorValues.qualify("THEMEN", "BANNER_ID") + "," + 
            CursorValues.qualify("THEMEN", "BANNER_URL") + "," + 
            CursorValues.qualify("THEMEN", "FLAGS") + "," + 
            CursorValues.qualify("THEMEN", "HAT_VORTRAEGE") + "," +
            CursorValues.qualify("THEMEN", "HAT_FIRMEN") + "," +
            CursorValues.qualify("THEMEN", "HAT_PRODUKTE") + "," +
            CursorValues.qualify("THEMEN", "HAT_FAHRZEUGE") + "," +
            CursorValues.qualify("THEMEN", "HAT_JOBS") + "," +
            CursorValues.qualify("THEMEN", "PARENT_ID") + "," +
            CursorValues.qualify("THEMEN", "S_ORDER") + "," +
            CursorValues.qualify("THEMEN", "TITEL") + "," +
            CursorValues.qualify("THEMEN", "LOGO") + "," +
            CursorValues.qualify("THEMEN", "TOUR_ID") + "," +
            CursorValues.qualify("THEMEN", "FILTER_ID") + "," +
            CursorValues.qualify("THEMEN", "SPLASH_ID") + "," +
            CursorValues.qualify("THEMEN", "ROOT_ID");
    /**
     * Each filter field is optional; null or empty means the matching clause is left out of
     * buildQuery.
     */
    protected final String parentId;
    protected final Class entityClass;
    protected final String titleFilter;
    /**
     * Read only when titleFilter is non-empty, and then limits matches to that theme's root group.
     */
    protected final ThemeRecord rootFilter;
    protected final List<String> ids;
    
    protected ThemeQuery(String parentId, Class entityClass, String titleFilter, List<String> ids, ThemeRecord rootFilter) {
        this.parentId = parentId;
        this.entityClass = entityClass;
        this.titleFilter = titleFilter;
        this.ids = ids;
        this.rootFilter = rootFilter;
    }
    
    public ThemeQuery(String parentId, Class entityClass, String titleFilter, ThemeRecord rootFilter) {
        this(parentId, entityClass, titleFilter, null, rootFilter);
    }

    public ThemeQuery(Class entityClass, String titleFilter, ThemeRecord rootFilter) {
        this(null, entityClass, titleFilter, null, rootFilter);
    }
    
    public ThemeQuery(String parentId, Class entityClass) {
        this(parentId, entityClass, null, null);
    }
        
    public ThemeQuery(Class entityClass) {
        this(null, entityClass);
    }
    
    public ThemeQuery(String parentId, String titleFilter, ThemeRecord rootFilter) {
        this(parentId, null, titleFilter, rootFilter);
    }

    public ThemeQuery(String parentId) {
        this(parentId, null, null);
    }
        
    public ThemeQuery(List<String> ids) {
        this(null, null, null, ids, null);
    }

    public ThemeQuery() {
        this(null, null, null, null, null);
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        ThemeRecord record = new ThemeRecord();
        record.populate(cursor);
        return record;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(columns(mode));
        builder.appendToken("from");
        builder.appendToken("THEMEN");
        builder.appendToken("where");
        builder.appendToken(CursorValues.qualify("THEMEN", "ID"));
        builder.appendToken("=");
        // The id goes in as a bound argument rather than into the SQL text.
        builder.bindArg(id);
        return builder.build();
    }

    /**
     * Example: parentId 12 with Product.class gives where PARENT_ID = ? and HAT_PRODUKTE = ? order
     * by S_ORDER, with arguments 12 and 1.
     */
    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        QueryBuilder builder = new QueryBuilder("select");
        builder.appendToken(columns(mode));
        builder.appendToken("from");
        builder.appendToken("THEMEN");
        if (ids != null) {
            builder.where();
            builder.qualifiedInList("THEMEN", "ID", ids);
        }
        if (!TextUtils.isEmpty(parentId)) {
            builder.appendToken("where");
            builder.appendToken(CursorValues.qualify("THEMEN", "PARENT_ID"));
            builder.appendToken("=");
            builder.bindArg(parentId);
        }
        // The connecting keyword depends only on whether a parent clause came before it.
        if (entityClass != null) {
            if (TextUtils.isEmpty(parentId)) {
                builder.appendToken("where");
            } else {
                builder.appendToken("and");
            }
            addEntityTypeClause(builder);
        }
        if (!TextUtils.isEmpty(titleFilter)) {
            // Here the keyword depends on whether a parent or entity clause came first; a title
            // filter alone starts the where clause.
            if (!TextUtils.isEmpty(parentId) || (entityClass != null)) {
                builder.appendToken("and");
            } else {
                builder.appendToken("where");
            }
            if (rootFilter != null) {
                // The parentheses make the or join only the two root tests, and the following and
                // applies to both. rootFilter's key then matches both the group's root and its
                // direct children.
                builder.appendToken("(");
                builder.qualifiedEquals("THEMEN", "ROOT_ID", rootFilter.getKey());
                builder.or();
                builder.qualifiedEquals("THEMEN", "PARENT_ID", rootFilter.getKey());
                builder.appendToken(")");
                builder.and();
            }
            builder.appendToken(CursorValues.qualify("THEMEN", "TITEL"));
            builder.appendToken("like");
            // Both ends carry wildcards, so a title matches if it contains the filter anywhere;
            // the filter eye binds %%eye%%.
            builder.bindArg("%%" + titleFilter + "%%");
            
            builder.appendToken("and");

            // only entries without flag bit 4
            builder.appendToken(CursorValues.qualify("THEMEN", "FLAGS"));
            builder.appendToken("&");
            builder.appendToken(Integer.toString(4));
            builder.appendToken("= 0");
        }
        builder.appendToken("order by");
        builder.appendToken(CursorValues.qualify("THEMEN", "S_ORDER"));
        return builder.build();
    }

    /**
     * Ignores the mode and always returns COLUMNS; every select in this class goes through it, so
     * an override changes them all at once.
     */
    protected String columns(LoadMode mode) {
        return COLUMNS;
    }

    @Override
    public Class getItemClass() {
        return ThemeRecord.class;
    }

    /**
     * Matches the exact class by identity, so subclasses of these entity types fall through to the
     * exception. The chosen HAT_ column is tested against the bound value 1.
     */
    private void addEntityTypeClause(QueryBuilder builder) {
        String column;
        if (entityClass == Stand.class) {
            column = CursorValues.qualify("THEMEN", "HAT_FIRMEN");
        } else if (entityClass == Product.class) {
            column = CursorValues.qualify("THEMEN", "HAT_PRODUKTE");
        } else if (entityClass == Vehicle.class) {
            column = CursorValues.qualify("THEMEN", "HAT_FAHRZEUGE");
        } else if (entityClass == Lecture.class) {
            column = CursorValues.qualify("THEMEN", "HAT_VORTRAEGE");
        } else if (entityClass == Job.class) {
            column = CursorValues.qualify("THEMEN", "HAT_JOBS");
        } else {
            throw new RuntimeException("Undefined subEntity type" + entityClass.toString());
        }
        builder.appendToken(column);
        builder.appendToken("=");
        builder.bindArg("1");
    }
    
    /**
     * Loads the root theme through Repository when the theme names a root other than itself. A
     * theme without a root, or one that is its own root, comes back unchanged; for example, key 5
     * with root 2 returns theme 2.
     */
    public static ThemeRecord resolveRoot(ThemeRecord theme) {
        if (theme.hasRootId() && !theme.getRootId().equals(theme.getKey())) {
            return Repository.getThemeDetail(theme.getRootId());
        }
        return theme;
    }
    
    /**
     * Looks for the first theme linked to the given id whose theme id starts with JOB.TYPE., and
     * returns its title, or null when none is found.
     */
    public String findJobType(String themeId) {
        ThemeRecord record = (ThemeRecord) findFirst(LoadMode.LIST, buildJobQuery(themeId, "JOB.TYPE."));
        return (record != null) ? record.getTitleText() : null;
    }

    /**
     * Same lookup with the JOB.LVL. prefix.
     */
    public String findJobLevel(String themeId) {
        ThemeRecord record = (ThemeRecord) findFirst(LoadMode.LIST, buildJobQuery(themeId, "JOB.LVL."));
        return (record != null) ? record.getTitleText() : null;
    }
    
    /**
     * The parameter is compared with JOBS_THEMEN_REL.JOB_ID. The sub-select keeps the THEMA_ID
     * values of that job that begin with prefix, and the outer in clause uses them.
     */
    protected BuiltQuery buildJobQuery(String themeId, String prefix) {
        QueryBuilder builder = new QueryBuilder();
        builder.select();
        builder.appendToken(columns(LoadMode.LIST));
        builder.fromTable("THEMEN");
        builder.where();
        builder.appendToken(CursorValues.qualify("THEMEN", "ID"));
        builder.in();
        builder.appendToken("(");
        builder.select();
        builder.appendToken("THEMA_ID");
        builder.fromTable("JOBS_THEMEN_REL");
        builder.where();
        builder.qualifiedEquals("JOBS_THEMEN_REL", "JOB_ID", themeId);
        builder.and();
        // The appended wildcard makes this a prefix match; for example, JOB.TYPE. binds
        // JOB.TYPE.%%.
        builder.qualifiedLike("JOBS_THEMEN_REL", "THEMA_ID", prefix + "%%");
        builder.appendToken(")");
        return builder.build();
    }
    
}
