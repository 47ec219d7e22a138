/*
 * Holds one exhibitor stand row. loadSummary fills the list columns from a cursor, and loadDetail
 * reads those first and then adds the contact and profile columns. The hall and stand numbers go
 * into the inherited rawValues and secondaryValues. The search tag is built on first use and
 * cached in searchKey. getSortOrderTrimmed shortens sort orders that start with a space, and
 * withSortOrder returns a copy that carries the shortened form. Copies are made through the
 * protected copy constructor, which carries the row data but not the cached tag or the featured
 * and visited flags.
 */
package de.teldatix.android.eyeguidecf.company.query;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.MultiValueItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.cache.base.Tagged;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

public final class Stand extends MultiValueItem implements Named, Tagged {

    @Override
    public String getDisplayName() {
        return "FIRMA_ID";
    }

    @Override
    public String getDescription() {
        return "STAND_ID";
    }

    @Override
    public String getCategory() {
        return "FIRMEN_STAENDE_REL";
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    protected String address;
    protected String city;
    protected String country;
    protected String email;
    protected String fax;
    protected Integer segments;
    protected String info;
    protected String profile;
    protected String listIcon;
    protected String logo;
    protected String name;
    protected String parentId;
    protected String phone;
    protected String mobilePhone;
    protected String profileUrl;
    protected String splashId;
    protected String web;
    protected String zip;
    protected String sortOrder;
    protected String searchKey;
    private String mainExhibitorId;
    private boolean featured = false;
    private boolean visited = false;

    /**
     * Text fields start as empty strings and segments starts at zero, so the getters, equals and
     * hashCode see values before any cursor is loaded. searchKey stays null so getTag builds it on
     * the first call.
     */
    public Stand() {
        address = city = country = email = fax = "";
        segments = 0;
        info = profile = listIcon = logo = name = parentId = "";
        phone = mobilePhone = profileUrl = splashId = zip = "";
        web = sortOrder = "";
        searchKey = null;
        mainExhibitorId = "";
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getWeb() {
        return web;
    }

    public String getInfo() {
        return info;
    }

    public String getZip() {
        return zip;
    }

    public String getListIcon() {
        return listIcon;
    }

    public String getLogo() {
        return logo;
    }

    public String getStandName() {
        return name;
    }

    /**
     * Returns the same String object when the value is null or has no leading space, and a
     * shortened substring otherwise. withSortOrder depends on that identity.
     */
    public String getSortOrderTrimmed() {
        if (sortOrder != null && sortOrder.startsWith(" ")) {
            // The third character being a space means a one-letter prefix, and the prefix is
            // dropped. For example, " B 7" gives "7".
            if (sortOrder.length() > 3 && sortOrder.charAt(2) == ' ') {
                // " A 01" -> "01"
                return sortOrder.substring(3);
            } else if (sortOrder.length() > 4 && (sortOrder.startsWith(" A0") || sortOrder.startsWith(" B0"))) {
                // A leading " A0" or " B0" is dropped together with its zero, so " B012" gives
                // "12". Values of four characters or fewer skip this branch.
                return sortOrder.substring(3);
            }
            // Any other value with a leading space loses only that space. For example, " A07"
            // gives "A07" and " 12" gives "12".
            return sortOrder.substring(1);
        } else {
            return sortOrder;
        }
    }

    public String getParentId() {
        return parentId;
    }

    public Integer getSegments() {
        return segments;
    }

    /**
     * Both "" and "-1" mean no parent, the same rule getGroupId applies.
     */
    public boolean hasParent() {
        return !parentId.equals("") && !parentId.equals("-1");
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isVisited() {
        return visited;
    }

    /**
     * Compares the inherited key with the HAUPTAUSSTELLER_ID value that loadSummary read.
     */
    public boolean isMainExhibitor() {
        return key.equals(mainExhibitorId);
    }

    /**
     * The reference comparison works because getSortOrderTrimmed hands back the very same object
     * when nothing is stripped, and a different object when something is. The receiver is never
     * changed, and null means no copy was needed.
     */
    public Stand withSortOrder() {
        String trimmedSortOrder = getSortOrderTrimmed();
        if (sortOrder != trimmedSortOrder) {
            Stand s = (Stand) copy();
            s.sortOrder = trimmedSortOrder;
            return s;
        }
        // sort order unchanged
        return null;
    }

    /**
     * Reads the summary columns first, so a detail cursor must carry those columns too. Each
     * detail field falls back to "" through the default argument passed to CursorValues.getString.
     */
    public Stand loadDetail(Cursor c) {
        loadSummary(c);
        address = CursorValues.getString(c, "ADRESSE", "");
        city = CursorValues.getString(c, "STADT", "");
        country = CursorValues.getString(c, "LAND", "");
        email = CursorValues.getString(c, "EMAIL", "");
        fax = CursorValues.getString(c, "FAX", "");
        info = CursorValues.getString(c, "INFO", "");
        profile = CursorValues.getString(c, "PROFIL", "");
        phone = CursorValues.getString(c, "TELEFON", "");
        mobilePhone = CursorValues.getString(c, "MOBILTELEFON", "");
        profileUrl = CursorValues.getString(c, "PROFILURL", "");
        splashId = CursorValues.getString(c, "SPLASH_ID", "");
        web = CursorValues.getString(c, "WEB", "");
        zip = CursorValues.getString(c, "PLZ", "");
        return this;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Compares every text field, segments, sortOrder, searchKey and mainExhibitorId. The inherited
     * key and values and the featured and visited flags take no part. Because searchKey is filled
     * in lazily, a stand whose tag has been requested compares unequal to an otherwise identical
     * stand whose tag has not.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (Stand.class != obj.getClass()) {
            return false;
        }
        final Stand other = (Stand) obj;
        if ((this.address == null) ? (other.address != null) : !this.address.equals(other.address)) {
            return false;
        }
        if ((this.city == null) ? (other.city != null) : !this.city.equals(other.city)) {
            return false;
        }
        if ((this.country == null) ? (other.country != null) : !this.country.equals(other.country)) {
            return false;
        }
        if ((this.email == null) ? (other.email != null) : !this.email.equals(other.email)) {
            return false;
        }
        if ((this.fax == null) ? (other.fax != null) : !this.fax.equals(other.fax)) {
            return false;
        }
        // segments is an Integer, so identity is checked first and equals handles separate boxes.
        // If this side is null and the other is not, the method returns false.
        if (this.segments != other.segments && (this.segments == null || !this.segments.equals(other.segments))) {
            return false;
        }
        if ((this.info == null) ? (other.info != null) : !this.info.equals(other.info)) {
            return false;
        }
        if ((this.profile == null) ? (other.profile != null) : !this.profile.equals(other.profile)) {
            return false;
        }
        if ((this.listIcon == null) ? (other.listIcon != null) : !this.listIcon.equals(other.listIcon)) {
            return false;
        }
        if ((this.logo == null) ? (other.logo != null) : !this.logo.equals(other.logo)) {
            return false;
        }
        if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
            return false;
        }
        if ((this.parentId == null) ? (other.parentId != null) : !this.parentId.equals(other.parentId)) {
            return false;
        }
        if ((this.phone == null) ? (other.phone != null) : !this.phone.equals(other.phone)) {
            return false;
        }
        if ((this.mobilePhone == null) ? (other.mobilePhone != null) : !this.mobilePhone.equals(other.mobilePhone)) {
            return false;
        }
        if ((this.profileUrl == null) ? (other.profileUrl != null) : !this.profileUrl.equals(other.profileUrl)) {
            return false;
        }
        if ((this.splashId == null) ? (other.splashId != null) : !this.splashId.equals(other.splashId)) {
            return false;
        }
        if ((this.web == null) ? (other.web != null) : !this.web.equals(other.web)) {
            return false;
        }
        if ((this.zip == null) ? (other.zip != null) : !this.zip.equals(other.zip)) {
            return false;
        }
        if ((this.sortOrder == null) ? (other.sortOrder != null) : !this.sortOrder.equals(other.sortOrder)) {
            return false;
        }
        if ((this.searchKey == null) ? (other.searchKey != null) : !this.searchKey.equals(other.searchKey)) {
            return false;
        }
        return (this.mainExhibitorId == null) ? (other.mainExhibitorId == null) : this.mainExhibitorId.equals(other.mainExhibitorId);
    }

    /**
     * Joins the stand name with the inherited joined values through joinLines and caches the
     * result. If the cached value is null or empty, it is rebuilt on the next call.
     */
    @Override
    public String getTag() {
        if (TextUtils.isEmpty(searchKey)) {
            searchKey = joinLines(getStandName(), getJoinedValues());
        }
        return searchKey;
    }

    @Override
    public String getTitle() {
        return getStandName();
    }

    /**
     * Folds the same fields that equals compares, multiplying by 31 at each step and counting null
     * as zero, so stands that are equal get equal hashes.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash = 31 * hash + (this.address != null ? this.address.hashCode() : 0);
        hash = 31 * hash + (this.city != null ? this.city.hashCode() : 0);
        hash = 31 * hash + (this.country != null ? this.country.hashCode() : 0);
        hash = 31 * hash + (this.email != null ? this.email.hashCode() : 0);
        hash = 31 * hash + (this.fax != null ? this.fax.hashCode() : 0);
        hash = 31 * hash + (this.segments != null ? this.segments.hashCode() : 0);
        hash = 31 * hash + (this.info != null ? this.info.hashCode() : 0);
        hash = 31 * hash + (this.profile != null ? this.profile.hashCode() : 0);
        hash = 31 * hash + (this.listIcon != null ? this.listIcon.hashCode() : 0);
        hash = 31 * hash + (this.logo != null ? this.logo.hashCode() : 0);
        hash = 31 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 31 * hash + (this.parentId != null ? this.parentId.hashCode() : 0);
        hash = 31 * hash + (this.phone != null ? this.phone.hashCode() : 0);
        hash = 31 * hash + (this.mobilePhone != null ? this.mobilePhone.hashCode() : 0);
        hash = 31 * hash + (this.profileUrl != null ? this.profileUrl.hashCode() : 0);
        hash = 31 * hash + (this.splashId != null ? this.splashId.hashCode() : 0);
        hash = 31 * hash + (this.web != null ? this.web.hashCode() : 0);
        hash = 31 * hash + (this.zip != null ? this.zip.hashCode() : 0);
        hash = 31 * hash + (this.sortOrder != null ? this.sortOrder.hashCode() : 0);
        hash = 31 * hash + (this.searchKey != null ? this.searchKey.hashCode() : 0);
        hash = 31 * hash + (this.mainExhibitorId != null ? this.mainExhibitorId.hashCode() : 0);
        return hash;
    }

    @Override
    public String getName() {
        // Returns the raw sort order, not the stand name; getTitle supplies the name.
        return sortOrder;
    }

    @Override
    public Item copy() {
        return new Stand(this);
    }

    @Override
    public Class getEntityClass() {
        return Stand.class;
    }

    @Override
    public String getGroupId() {
        // As in hasParent, null, "" and "-1" count as no parent, and the stand is its own group.
        return !TextUtils.isEmpty(parentId) && !parentId.equals("-1") ? parentId : getId();
    }

    /**
     * Copies the row data field by field after the superclass copy. searchKey, featured and
     * visited are left out, so the copy starts with no cached tag and both flags false.
     */
    protected Stand(Stand other) {
        super(other);
        this.address = other.address;
        this.city = other.city;
        this.country = other.country;
        this.email = other.email;
        this.fax = other.fax;
        this.segments = other.segments;
        this.info = other.info;
        this.profile = other.profile;
        this.listIcon = other.listIcon;
        this.logo = other.logo;
        this.name = other.name;
        this.parentId = other.parentId;
        this.phone = other.phone;
        this.mobilePhone = other.mobilePhone;
        this.profileUrl = other.profileUrl;
        this.splashId = other.splashId;
        this.web = other.web;
        this.zip = other.zip;
        this.sortOrder = other.sortOrder;
        this.mainExhibitorId = other.mainExhibitorId;
    }

    /**
     * Fills the key, the flags and the list columns. HALLE goes into rawValues and STAND into
     * secondaryValues, both inherited fields. Returns this so the call can be chained on a new
     * Stand.
     */
    public Stand loadSummary(Cursor c) {
        key = CursorValues.getString(c, "ID", "");
        flags = CursorValues.getInteger(c, "FLAGS", 0);
        segments = CursorValues.getInteger(c, "SEGMENTE", 0);
        listIcon = CursorValues.getString(c, "LISTENICON", "");
        logo = CursorValues.getString(c, "LOGO", "");
        name = CursorValues.getString(c, "NAME", "");
        parentId = CursorValues.getString(c, "PARENT_ID", "");
        sortOrder = CursorValues.getString(c, "S_ORDER", "");
        rawValues = CursorValues.getString(c, "HALLE", "");
        secondaryValues = CursorValues.getString(c, "STAND", "");
        country = CursorValues.getString(c, "LAND", "");
        mainExhibitorId = CursorValues.getString(c, "HAUPTAUSSTELLER_ID", "");
        return this;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }
}
