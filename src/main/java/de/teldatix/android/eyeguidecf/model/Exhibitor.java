/*
 * Represents a listable catalog entry read from a database row, with a title, hall, stand, info,
 * images and bit flags. fromCursor reads the columns and calls the protected constructor, which
 * Vehicle reuses. Visibility comes from flag bit 256, and equality and hashing depend only on the
 * inherited key. Hall objects are fetched from DataStore on each getHalls call. The entity type
 * reported for favourites is PRODUCT.
 */
package de.teldatix.android.eyeguidecf.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.List;

import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

public class Exhibitor extends GuideItem implements Listable, HasHalls {

    protected String hall;
    /**
     * The image fields hold the raw column strings; this class does not parse them.
     */
    protected final String imageVersions;
    protected final String images;
    protected final String imageTexts;
    protected final String title;
    protected final String stand;
    protected final String info;
    protected final String logo;
    protected final String web;
    protected final String companyId;
    protected final Integer flags;

    /**
     * True when flag and flags share any set bit. For example, flags 260 (256 + 4) makes
     * hasFlag(256) and hasFlag(4) true, and hasFlag(8) false.
     */
    public boolean hasFlag(int flag) {
        boolean contains = false;
        contains = (flag & flags) != 0;
        return contains;
    }

    @Override
    public boolean isVisible() {
        // flag 256 hides the entry
        return !hasFlag(256);
    }

    /**
     * Protected so that subclasses such as Vehicle can pass a complete set of fields. Hall and
     * stand may hold several values separated by "|", but they are stored unsplit.
     */
    protected Exhibitor(String id, String title, String hall, String stand, String info, String companyId, String persistenteId, String logo, String web,
                        String images, String imageTexts, String imageVersions, String sortOrder, Integer flags) {
        this.imageVersions = imageVersions;
        this.id = id;
        this.title = title;
        this.hall = hall;
        if (!app.text.StringUtils.isEmpty(hall)) {
            String[] splittedHalls = hall.split("\\|");
        }
        this.stand = stand;
        if (!TextUtils.isEmpty(stand)) {
            String[] splittedStands = stand.split("\\|");
        }
        this.info = info;
        this.companyId = companyId;
        this.key = persistenteId;
        this.logo = logo;
        this.web = web;
        this.images = images;
        this.imageTexts = imageTexts;
        this.sortOrder = sortOrder;
        this.flags = flags;


    }

    /**
     * Reads each column of the current row by name. The PERSISTENTE_ID column becomes the key that
     * equals, hashCode and GuideItem.getId rely on.
     */
    public static Exhibitor fromCursor(Cursor cursor) {
        String id = CommonUtils.getCursorString(cursor, "ID");
        String persistenteId = CommonUtils.getCursorString(cursor, "PERSISTENTE_ID");
        String title = CommonUtils.getCursorString(cursor, "TITEL");
        String hall = CommonUtils.getCursorString(cursor, "HALLE");
        String stand = CommonUtils.getCursorString(cursor, "STAND");
        String info = CommonUtils.getCursorString(cursor, "INFO");
        String companyId = CommonUtils.getCursorString(cursor, "FIRMA_ID");
        String logo = CommonUtils.getCursorString(cursor, "LOGO");
        String web = CommonUtils.getCursorString(cursor, "WEB");
        String images = CommonUtils.getCursorString(cursor, "BILDER");
        String imageTexts = CommonUtils.getCursorString(cursor, "BILDER_TEXTE");
        String imageVersions = CommonUtils.getCursorString(cursor, "BILDER_VERSIONEN");
        String sortOrder = CommonUtils.getCursorString(cursor, "S_ORDER");
        Integer flags = CommonUtils.getInteger(cursor, "FLAGS");


        return new Exhibitor(id, title, hall, stand, info, companyId, persistenteId, logo, web, images, imageTexts, imageVersions, sortOrder, flags);
    }

    /**
     * Two entries are equal only when they have the same runtime class and equal keys; two null
     * keys also count as equal. Other fields are ignored, and a Vehicle never equals an Exhibitor
     * even when both have the same key.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Exhibitor other = (Exhibitor) obj;
        if ((this.key == null) ? (other.key != null) : !this.key.equals(other.key)) {
            return false;
        }
        return true;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Hashes only the key to stay consistent with equals. The result is 43 * 7 + key.hashCode(),
     * which is 301 plus the key hash, or exactly 301 when the key is null.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 43 * hash + (this.key != null ? this.key.hashCode() : 0);
        return hash;
    }


    /**
     * Queries DataStore with the id field on every call. Vehicle overrides this with a lookup by
     * vehicle.
     */
    @Override
    public List<Hall> getHalls() {
        return DataStore.INSTANCE.listStandsByProduct(id);
    }

    /**
     * GuideItem uses this type's entity class for favourite state lookups and updates.
     */
    @Override
    public EntityType getType() {
        return EntityType.PRODUCT;
    }


    public String getImageTexts() {
        return imageTexts;
    }


    public String getCompanyId() {
        return companyId;
    }


    public String getImages() {
        return images;
    }


    public String getInfo() {
        return info;
    }


    public String getLogo() {
        return logo;
    }


    public String getImageVersions() {
        return imageVersions;
    }

    public String getWeb() {
        return web;
    }

}
