/*
 * Turns a database row into an immutable category with a title, a logo, parent and root links, and
 * answers questions about its bit flags. fromCursor reads each column by name and hands the values
 * to the private constructor. The constructor normalizes the root id and computes the featured bit
 * once. hasParent and hasFlag then read only the stored fields.
 */
package de.teldatix.android.eyeguidecf.model;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.util.CommonUtils;

public class Category extends AbstractEntry {

    private final String logo;
    private final String title;
    private final String parentId;
    private final String rootId;
    private final int flags;

    private final boolean featured;

    private Category(String id, String logo, String title, String sortOrder, String parentId, String hatFirmen, String hatVortraege,
            String hatProdukte, String splashId, String bannerId, String bannerUrl, String tourId, int flags, String persistentId, String rootId) {

        this.id = id;
        this.logo = logo;
        this.title = title;
        this.sortOrder = sortOrder;
        this.parentId = parentId;
        boolean companiesActivated = "1".equals(hatFirmen) || "t".equals(hatFirmen) ? true : false;
        boolean presontationsActivated = "1".equals(hatVortraege) || "t".equals(hatVortraege) ? true : false;
        boolean productsActivated = "1".equals(hatProdukte) || "t".equals(hatProdukte) ? true : false;
        this.flags = flags;
        this.key = persistentId;
        // A root id of "-1" is stored as null, so getRootId returns null for it. Any other value,
        // including null or empty, is kept unchanged.
        this.rootId = "-1".equals(rootId) ? null : rootId;


        boolean presentationsOnly = (this.flags & 1) == 1;
        boolean recipes = (this.flags & 2) == 2;
        boolean apps = (this.flags & 4) == 4;
        boolean simple = (this.flags & 8) == 8;
        // Featured is bit 16 of flags. For example, flags 24 (16 + 8) gives true and flags 8 gives
        // false.
        featured = (this.flags & 16) == 16;

    }

    /**
     * Reads each column of the current row by name and passes all the values to the private
     * constructor, which is the only way to create a Category.
     */
    public static Category fromCursor(Cursor cursor) {
        String id = CommonUtils.getCursorString(cursor, "ID");
        String logo = CommonUtils.getCursorString(cursor, "LOGO");
        String title = CommonUtils.getCursorString(cursor, "TITEL");
        String sortOrder = CommonUtils.getCursorString(cursor, "S_ORDER");
        String parentId = CommonUtils.getCursorString(cursor, "PARENT_ID");
        String hatFirmen = CommonUtils.getCursorString(cursor, "HAT_FIRMEN");
        String hatVortraege = CommonUtils.getCursorString(cursor, "HAT_VORTRAEGE");
        String hatProdukte = CommonUtils.getCursorString(cursor, "HAT_PRODUKTE");
        String splashId = CommonUtils.getCursorString(cursor, "SPLASH_ID");
        String bannerId = CommonUtils.getCursorString(cursor, "BANNER_ID");
        String bannerUrl = CommonUtils.getCursorString(cursor, "BANNER_URL");
        String tourId = CommonUtils.getCursorString(cursor, "TOUR_ID");
        int flags = CommonUtils.getInteger(cursor, "FLAGS");
        String persistentId = CommonUtils.getCursorString(cursor, "PERSISTENTE_ID");
        String rootId = CommonUtils.getCursorString(cursor, "ROOT_ID");


        return new Category(id, logo, title, sortOrder, parentId, hatFirmen, hatVortraege, hatProdukte, splashId, bannerId, bannerUrl, tourId, flags, persistentId, rootId);

    }

    @Override
    public String getTitle() {
        return title;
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

    /**
     * A parent exists only when parentId is non-null, non-empty and not "-1". Unlike rootId, the
     * "-1" value stays in the field and is filtered out here.
     */
    public boolean hasParent() {
        return parentId != null && parentId.length() > 0 && !"-1".equals(parentId);
    }

    public boolean isFeatured() {
        return featured;
    }

    /**
     * True when flag shares any set bit with flags. With flags 6, hasFlag(2) and hasFlag(3) are
     * true, because 3 & 6 = 2, while hasFlag(8) is false.
     */
    public boolean hasFlag(int flag) {
        boolean contains = (flag & flags) != 0;
        return contains;
    }


}
