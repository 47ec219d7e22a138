/*
 * Models a product row with access control. readSummary fills list fields plus hall (rawValues),
 * stand (secondaryValues) and FLAGS; readDetails adds firm, info, scan, splash and web data.
 * isAccessible decides once, from flags, app-wide clearances and a per-product preference, whether
 * the product is unlocked. Several getters then substitute or hide data for locked products: the
 * logo becomes "ig.png", the headline becomes the subtitle, and the subtitle and images become
 * null. Both the access result and the tag text are cached per instance.
 */
package de.teldatix.android.eyeguidecf.product;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.MultiValueItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.cache.base.Tagged;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

public class Product 
    extends MultiValueItem
    implements Named, Tagged {

    private String firmId;
    private String imageTexts;
    private String images;
    
    private String info;
    private String logo;
    private String scanId;
    protected String sortOrder;
    private String splashId;
    private String subtitle;
    private String headline;
    private String web;
    /**
     * null means "not computed yet". Once set, later changes to flags or to the clearance
     * preference are not reflected; readSummary does not reset it, and the copy constructor does
     * not copy it.
     */
    private Boolean accessGranted;
        
    private String displayName;
    
    /**
     * Strings start empty so getters return "" for unread fields. secondaryValues and displayName
     * stay null until set.
     */
    public Product() {
        this.firmId = "";
        this.imageTexts = "";
        this.images = "";
        this.info = "";
        this.logo = "";
        this.scanId = "";
        this.sortOrder = "";
        this.splashId = "";
        this.subtitle = "";
        this.headline = "";
        this.web = "";
        this.secondaryValues = null;
        this.displayName = null;
    }

    public String getImages() {
        if (isAccessible()) {
            return images;
        }
        return null;
    }

    public String getFirmId() {
        return firmId;
    }

    public String getInfo() {
        return info;
    }

    public String getLogo() {
        if (isAccessible()) {
            return logo;
        }
        // Fixed fallback logo shown for locked products.
        return "ig.png";
    }

    public String getHeadline() {
        if (isAccessible()) {
            return (headline);
        }
        // Locked products show their subtitle in place of the headline, while getSubtitle returns
        // null for them.
        return subtitle;
    }

    public String getSubtitle() {
        if (isAccessible()) {
            return subtitle;
        }
        return null;
    }

    public boolean isAccessible() {
        // accessible unless flag 1 restricts it and no clearance applies
        if (accessGranted == null) {
            // Evaluated left to right with short-circuit. If flag 1 is absent, or flag 2 is set,
            // the later checks are skipped. The last check reads a boolean preference named
            // "clearance_" plus the product key; for example, key "P7" reads "clearance_P7" and
            // defaults to false. rawValues holds the HALLE value read in readSummary.
            accessGranted = ! hasFlag(1) || 
                hasFlag(2) ||
                AppConfig.isInnovationsUnlocked() ||
                AppConfig.hasHallClearance("*") ||
                AppConfig.hasHallClearance(rawValues) ||
                EyeGuideCFApp.
                    getInstance().
                    getBoolPref(
                        "clearance_" + key,
                        false);
        }
        return accessGranted;
    }
    
    public Product readSummary(Cursor cursor) {
        key = CursorValues.getString(cursor, "ID", "");
        logo = CursorValues.getString(cursor, "LOGO", "");
        images = CursorValues.getString(cursor, "BILDER", "");
        sortOrder = CursorValues.getString(cursor, "S_ORDER", "");
        headline = CursorValues.getString(cursor, "TITEL", "");
        subtitle = CursorValues.getString(cursor, "UNTERTITEL", "");

        // HALLEN (rawValues)
        rawValues = CursorValues.getString(cursor, "HALLE", "");
        // STÄNDE (secondaryValues)
        secondaryValues = CursorValues.getString(cursor, "STAND", "");

        // A missing FLAGS column gives 0.
        flags = CursorValues.getInteger(cursor, "FLAGS", 0);
        return this;
    }
    
    public Product readDetails(Cursor cursor) {
        readSummary(cursor);
        firmId = CursorValues.getString(cursor, "FIRMA_ID", "");
        imageTexts = CursorValues.getString(cursor, "BILDER_TEXTE", "");
        info = CursorValues.getString(cursor, "INFO", "");
        scanId = CursorValues.getString(cursor, "SCAN_ID", "");
        splashId = CursorValues.getString(cursor, "SPLASH_ID", "");
        web = CursorValues.getString(cursor, "WEB", "");
        return this;
    }

    @Override
    public String getTag() {
        // Joins headline, joined multi-values and subtitle, each through the access-aware getters.
        // For a locked product the headline slot holds the subtitle and the subtitle slot is null.
        if (TextUtils.isEmpty(displayName)) {
            displayName = joinLines(
                joinLines(
                    getHeadline(), getJoinedValues()),
                    getSubtitle()
            );
        }
        return displayName;
    }

    @Override
    public String getTitle() {
        return getHeadline();
    }
    
    @Override
    public String getName() {
        if (isAccessible()) {
            // Accessible products use S_ORDER as their name; locked ones use the upper-cased
            // subtitle instead.
            return (sortOrder);
        }
        return subtitle.toUpperCase();
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public Item copy() {
        return new Product(this);
    }

    @Override
    public Class getEntityClass() {
        return Product.class;
    }

    protected Product(Product source) {
        super(source);
        firmId = source.firmId;        
        imageTexts = source.imageTexts;
        images = source.images;        
        info = source.info;        
        logo = source.logo;        
        scanId = source.scanId;        
        sortOrder = source.sortOrder;        
        splashId = source.splashId;        
        subtitle = source.subtitle;        
        headline = source.headline;        
        web = source.web;
        // displayName is reset and accessGranted is left unset, so the copy recomputes both on
        // first use.
        displayName = null;
    }

    /**
     * Returns the fixed text PRODUKT_ID for every product, not per-item text.
     */
    @Override
    public String getDisplayName() {
        return "PRODUKT_ID";
    }

    @Override
    public String getDescription() {
        // Returns the fixed text STAND_ID for every product.
        return "STAND_ID";
    }

    @Override
    public String getCategory() {
        // Returns the fixed text PRODUKTE_STAENDE_REL for every product.
        return "PRODUKTE_STAENDE_REL";
    }
    
}
