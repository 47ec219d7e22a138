/*
 * Holds one THEMEN row in memory. populate copies the row's columns from a cursor into fields, and
 * the getters and the Named and Tagged methods expose them. Fields start empty or false, and
 * populate passes the same defaults to CursorValues.
 */
package de.teldatix.android.eyeguidecf.l.d.c.themequery;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.cache.base.Tagged;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

public final class ThemeRecord extends FlaggedItem implements Named, Tagged {

    // BANNER_ID
    String bannerId = "";

    // BANNER_URL
    String bannerUrl = "";

    /**
     * Each HAT_ flag mirrors the column that ThemeQuery and ThemesByEntityQuery test against 1 to
     * pick themes for an entity kind.
     */
    boolean hatLectures = false;
    boolean hatCompanies = false;
    boolean hatProducts = false;
    boolean hatVehicles = false;
    boolean hatJobs = false;

    String parentId = "";

    // TITEL
    String title = "";

    // LOGO
    String logo = "";

    // S_ORDER
    String sortOrder = "";

    /**
     * FILTER_ID and SPLASH_ID are kept private and are read only through their getters.
     */
    private String filterId = "";

    private String splashId = "";

    // ROOT ID
    String rootId = "";

    public boolean isHatJobs() {
        return hatJobs;
    }

    public boolean isHatVehicles() {
        return hatVehicles;
    }

    public boolean isHatCompanies() {
        return hatCompanies;
    }

    public boolean isHatProducts() {
        return hatProducts;
    }

    public boolean isHatLectures() {
        return hatLectures;
    }

    public String getLogo() {
        return logo;
    }

    public String getParentId() {
        return parentId;
    }

    public String getRootId() {
        return rootId;
    }

    public String getSplashId() {
        return splashId;
    }

    public String getTitleText() {
        return title;
    }

    /**
     * ThemeQuery.resolveRoot checks this before loading a root; rootId 7 gives true, and an empty
     * rootId gives false.
     */
    public boolean hasRootId() {
        // ROOT_ID "-1" counts as no root
        return !TextUtils.isEmpty(rootId) && !"-1".equals(rootId);
    }

    /**
     * Columns are read by name rather than position, so the order of ThemeQuery.COLUMNS does not
     * matter; key and flags are inherited fields. Returns this, so a new record can be built and
     * filled in one expression.
     */
    public ThemeRecord populate(Cursor cursor) {
        key = CursorValues.getString(cursor, "ID", "");
        bannerId = CursorValues.getString(cursor, "BANNER_ID", "");
        bannerUrl = CursorValues.getString(cursor, "BANNER_URL", "");
        // FLAGS is the bit field that ThemeQuery masks with 4 and ThemesByEntityQuery masks with
        // 32.
        flags = CursorValues.getInteger(cursor, "FLAGS", Integer.valueOf(0));

        // HAT_VORTRAEGE
        hatLectures = CursorValues.getBoolean(cursor, "HAT_VORTRAEGE", Boolean.valueOf(false));
        // HAT_FIRMEN
        hatCompanies = CursorValues.getBoolean(cursor, "HAT_FIRMEN", Boolean.valueOf(false));
        // HAT_PRODUKTE
        hatProducts = CursorValues.getBoolean(cursor, "HAT_PRODUKTE", Boolean.valueOf(false));
        // HAT_FAHRZEUGE
        hatVehicles = CursorValues.getBoolean(cursor, "HAT_FAHRZEUGE", Boolean.valueOf(false));
        // HAT_JOBS
        hatJobs = CursorValues.getBoolean(cursor, "HAT_JOBS", Boolean.valueOf(false));
        // PARENT_ID
        parentId = CursorValues.getString(cursor, "PARENT_ID", "");

        // TITEL
        title = CursorValues.getString(cursor, "TITEL", "");
        // LOGO
        logo = CursorValues.getString(cursor, "LOGO", "");
        // TOUR_ID
        CursorValues.getString(cursor, "TOUR_ID", "");
        // S_ORDER
        sortOrder = CursorValues.getString(cursor, "S_ORDER", "");
        // FILTER_ID
        filterId = CursorValues.getString(cursor, "FILTER_ID", "");
        // ROOT_ID
        rootId = CursorValues.getString(cursor, "ROOT_ID", "");
        // SPLASH_ID
        splashId = CursorValues.getString(cursor, "SPLASH_ID", "");

        return this;
    }

    @Override
    public Item copy() {
        return null;
    }

    /**
     * Both getTag and getTitle expose the TITEL value.
     */
    @Override
    public String getTag() {
        return title;
    }

    @Override
    public String getTitle() {
        return getTitleText();
    }

    /**
     * getName supplies the S_ORDER value, not the title.
     */
    @Override
    public String getName() {
        return sortOrder;
    }

    /**
     * Reports ThemeRecord as the entity class, the same class ThemeQuery gives in getItemClass.
     */
    @Override
    public Class getEntityClass() {
        return ThemeRecord.class;
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getFilterId() {
        return filterId;
    }
}
