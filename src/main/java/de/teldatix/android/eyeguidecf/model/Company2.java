/*
 * Builds a company entry from a database row through fromObject, which accepts only a Cursor and
 * passes it through a private CompanyBuilder to the private constructor. The constructor splits
 * the pipe-separated hall and stand texts into parallel arrays, which getUnmatchedParts compares
 * with the booths. getParent, getHalls, getId and getUnmatchedParts query DataStore.INSTANCE on
 * every call, while social links are loaded once and then cached. Equality and hashing use the key
 * read from PERSISTENTE_ID, whereas booth lookups use the id read from ID.
 */
package de.teldatix.android.eyeguidecf.model;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Company2 extends GuideItem
        implements Listable, HasHalls, HasSocialLinks {


    public String getLogoVersion() {
        return logoVersion;
    }

    /**
     * Returns the hall and stand combinations listed for this company that match no booth from
     * getHalls, formatted for display. The order of the result follows HashMap iteration, not the
     * order of the hall text.
     */
    public ArrayList<String> getUnmatchedParts() {
        // The halls are loaded before the early return, so every call queries the DataStore.
        List<Hall> halls = this.getHalls();
        ArrayList<String> unmatchedParts = new ArrayList<>();
        if (hallParts == null) {
            return unmatchedParts;
        }

        // Hall | Area
        HashMap<String, String> areas = new HashMap<>();
        // Each map key is the lowercased hall and area joined by "_", and each value is the
        // display text. Repeated pairs collapse into a single entry.
        for (int i = 0; i < hallParts.length; i++) {
            String hall = hallParts[i];
            // Stand parts run out when stand is empty or has fewer parts than hall. Example: hall
            // "A|B" with stand "1" gives the keys "a_1" and "b".
            if (standParts == null || i >= standParts.length) {
                areas.put(hall.toLowerCase(), hall);
                continue;
            }
            String area = standParts[i];
            // The display value keeps the original case and joins hall and area with the app-wide
            // hallStandSeparator.
            areas.put(hall.toLowerCase() + "_" + area.toLowerCase(), hall + EyeGuideCFApp.getInstance().hallStandSeparator + area);
        }


        for (Hall h : halls) {
            // Both sides are lowercased, so a booth matches regardless of letter case; whatever
            // stays in the map is unmatched.
            areas.remove(h.getHall().toLowerCase() + "_" + h.getName().toLowerCase());
        }


        unmatchedParts.addAll(areas.values());
        return unmatchedParts;
    }

    public String getFax() {
        return fax;
    }

    public Company2 getParent() {
        // TextUtils.isEmpty covers null and "", but a parentId of "-1" still triggers a lookup
        // here, unlike hasParent.
        if (!TextUtils.isEmpty(parentId)) {
            return DataStore.INSTANCE.findCompanyById(parentId);
        }
        return null;
    }

    public String getParentId() {
        return parentId;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getProfile() {
        return profile;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public Integer getSegments() {
        return segments;
    }

    public String getSplashId() {
        return splashId;
    }

    public String getStand() {
        return stand;
    }


    public String getAddress() {
        return (address != null && !address.equals("null")) ? address : "";
    }

    public String getWeb() {
        return web;
    }

    public String getPostalCode() {
        return (postalCode != null && !postalCode.equals("null")) ? postalCode : "";
    }

    /**
     * Holds raw column values. Most string fields default to "" instead of null, but each setter
     * stores whatever value it is given.
     */
    private static class CompanyBuilder {

        private final String id;
        private final String name;

        private String sortOrder;

        private String address = "";
        private String city = "";
        private String postalCode = "";
        private String phone = "";
        private String mobilePhone = "";
        private String fax = "";
        private String country = "";
        private String email = "";
        private String web = "";
        private String info = "";
        private String profile = "";
        private String profileUrl = "";
        private String hall = "";
        private String stand = "";
        private String parentId = "";
        private String persistentId = "";
        private String logo = "";
        private String logoVersion = "";
        private String images = "";
        private String imageTexts = "";
        private String reservedX = "";
        private String reservedY = "";
        private String splashId = "";
        private String listenIcon = "";
        private String keyVisualVersion = "";

        private int reservedCount;

        private int flags = 0;
        private String keyVisual = "";


        private Integer segments = 0;
        private String mainExhibitorId = "";

        public CompanyBuilder(String id, String name) {

            this.id = id;
            this.name = name;
        }

        public CompanyBuilder setAddress(String address) {
            this.address = address;
            return this;
        }

        public CompanyBuilder setImageTexts(String imageTexts) {
            this.imageTexts = imageTexts;
            return this;
        }

        public CompanyBuilder setCity(String city) {
            this.city = city;
            return this;
        }

        public CompanyBuilder setCountry(String country) {
            this.country = country;
            return this;
        }

        public CompanyBuilder setEmail(String email) {
            this.email = email;
            return this;
        }

        public CompanyBuilder setFax(String fax) {
            this.fax = fax;
            return this;
        }

        public CompanyBuilder setHall(String hall) {
            this.hall = hall;
            return this;
        }

        public CompanyBuilder setMainExhibitorId(String mainExhibitorId) {
            this.mainExhibitorId = mainExhibitorId;
            return this;
        }

        public CompanyBuilder setImages(String images) {
            this.images = images;
            return this;
        }

        public CompanyBuilder setInfo(String info) {
            this.info = info;
            return this;
        }

        public CompanyBuilder setKeyVisual(String keyVisual) {
            this.keyVisual = keyVisual;
            return this;
        }

        public CompanyBuilder setKeyVisualVersion(String keyVisualVersion) {
            this.keyVisualVersion = keyVisualVersion;
            return this;

        }

        public CompanyBuilder setListenIcon(String listenIcon) {
            this.listenIcon = listenIcon;
            return this;
        }

        public CompanyBuilder setLogo(String logo) {
            this.logo = logo;
            return this;
        }

        public CompanyBuilder setLogoVersion(String logoVersion) {
            this.logoVersion = logoVersion;
            return this;
        }

        public CompanyBuilder setMobilePhone(String mobilePhone) {
            this.mobilePhone = mobilePhone;
            return this;
        }

        public CompanyBuilder setProfile(String profile) {
            this.profile = profile;
            return this;
        }

        public CompanyBuilder setProfileUrl(String profileUrl) {
            this.profileUrl = profileUrl;
            return this;
        }

        public CompanyBuilder setParentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        public CompanyBuilder setPersistentId(String persistentId) {
            this.persistentId = persistentId;
            return this;
        }

        public CompanyBuilder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public CompanyBuilder setStand(String stand) {
            this.stand = stand;
            return this;
        }

        public CompanyBuilder setWeb(String web) {
            this.web = web;
            return this;
        }

        public CompanyBuilder setSplashId(String splashId) {
            this.splashId = splashId;
            return this;
        }

        public CompanyBuilder setPostalCode(String postalCode) {
            this.postalCode = postalCode;
            return this;
        }

        public CompanyBuilder setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public CompanyBuilder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public CompanyBuilder setSegments(int segments) {
            this.segments = segments;
            return this;
        }

        public Company2 build() {
            return new Company2(this);
        }
    }

    private final String name;
    private final String address;
    private final String city;
    private final String postalCode;
    private final String phone;
    private final String mobilePhone;
    private final String fax;
    private final String country;
    private final String email;
    private final String web;
    private final String info;
    private final String profile;
    private final String profileUrl;
    private final String stand;
    private final String parentId;
    private final String logo;
    private final String logoVersion;
    private final String splashId;
    private final String images;
    private final String imageTexts;
    private final Integer segments;
    private final String mainExhibitorId;
    private final String keyVisual;

    private final int flags;

    /**
     * Cache of social links. Null means they are not loaded yet, and getSocialLinks fills it once
     * through loadOffers.
     */
    private ArrayList<SocialLink> offers;

    /**
     * Raw hall text. hallParts and standParts stay null when hall or stand is empty, and
     * getUnmatchedParts pairs their entries by index.
     */
    private String hall;
    private String[] hallParts;
    private String[] standParts;
    private boolean featured;


    public boolean hasContactInfo() {
        // Phone is not tested directly here; it counts only through getFullAddress, which appends
        // it. Country is tested on its own.
        return !TextUtils.isEmpty(getFullAddress()) ||
                !TextUtils.isEmpty(mobilePhone) ||
                !TextUtils.isEmpty(fax) ||
                !TextUtils.isEmpty(country) ||
                !TextUtils.isEmpty(email) ||
                !TextUtils.isEmpty(web);
    }

    public boolean hasParent() {
        // Both an empty string and "-1" mean there is no parent, and the builder defaults parentId
        // to "".
        return !this.parentId.equals("") && !this.parentId.equals("-1");
    }

    public boolean hasMainExhibitor() {
        // "-1" in any letter case means there is no main exhibitor; any other value, including "",
        // counts as having one.
        return !"-1".equalsIgnoreCase(getMainExhibitorId());
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isMainExhibitor() {
        // getReference returns the key read from PERSISTENTE_ID, so this is true when the
        // company's own key is the main exhibitor id, ignoring case.
        return hasMainExhibitor() && getReference().equalsIgnoreCase(getMainExhibitorId());
    }

    public boolean hasFlag(int flag) {
        // Any overlapping bit counts. Example: flags 258 and flag 2 give 258 & 2 = 2, so the
        // result is true.
        return (flag & flags) != 0;
    }

    @Override
    public boolean isVisible() {
        // bit 256 marks the entry as hidden
        return !hasFlag(256);
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact class, so an instance of a subclass never equals a Company2.
        if (Company2.class != obj.getClass()) {
            return false;
        }
        final Company2 other = (Company2) obj;
        // Two companies are equal when their keys are equal or both null, whatever their id or
        // other fields hold.
        if ((this.key == null) ? (other.key != null) : !this.key.equals(other.key)) {
            return false;
        }
        return true;
    }

    @Override
    public List<SocialLink> getSocialLinks() {
        // Loads on the first call only. Later calls return the same list object, so every caller
        // shares it.
        if (this.offers == null) {
            this.loadOffers();
        }
        return offers;
    }

    private void loadOffers() {
        this.offers = new ArrayList<>();
        // Links are looked up by this company's key with type code "F", and each row becomes one
        // SocialLink built from its S_TYP and S_URL columns.
        Cursor c = DataStore.INSTANCE.querySocialLinks(key, "F");
        SocialLink.SocialNetwork network;
        SocialLink link;
        while (c.moveToNext()) {
            network = SocialLink.SocialNetwork.fromCode(CommonUtils.getCursorString(c, "S_TYP"));
            String url = CommonUtils.getCursorString(c, "S_URL");
            link = new SocialLink(network, url);
            this.offers.add(link);
        }
        // Closes the cursor once every row has been read.
        c.close();
    }

    @Override
    public String getId() {
        // When a parent is found, its key is returned instead of this company's own key, so child
        // companies report the parent's value. Each call queries DataStore through getParent.
        AbstractEntry parent = getParent();
        if (parent != null) {
            return parent.key;
        }
        return key;
    }

    @Override
    public String getTitle() {
        return this.name;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Uses only key, the same field equals compares. Example: a null key gives 71 * 5 + 0 =
        // 355.
        hash = 71 * hash + (this.key != null ? this.key.hashCode() : 0);
        return hash;
    }

    @Override
    public List<Hall> getHalls() {
        // Looks up booths by the row id, not by key.
        List<Hall> result = DataStore.INSTANCE.listBoothsByCompany(this.id);
        if ((result == null || result.isEmpty()) && hasParent()) { // In case we do not have a local entry for a given
            // company, we fall back to its parent halls
            result = DataStore.INSTANCE.listBoothsByCompany(parentId);
        }
        return result;
    }

    @Override
    public EntityType getType() {
        return EntityType.COMPANY;
    }

    /**
     * Puts the address, then the postal code with the city, then the phone on separate lines, and
     * trim drops line breaks left by empty parts. Example: "Main St 1", "12345", "Berlin" and
     * "555" give "Main St 1\n12345 Berlin\n555". With all parts empty the result is "".
     */
    public String getFullAddress() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getAddress());

        if (sb.length() != 0) {
            sb.append("\n");
        }

        String postalCode = this.getPostalCode();
        if (!TextUtils.isEmpty(postalCode)) {
            sb.append(postalCode);
            sb.append(" ");
        }

        sb.append(this.getCity());

        if (sb.length() != 0) {
            sb.append("\n");
        }

        sb.append(this.getPhone());
        return sb.toString().trim();
    }

    public String getImageTexts() {
        return imageTexts;
    }

    public String getCity() {
        return (city != null && !city.equals("null")) ? city : "";
    }

    public String getPhone() {
        return (phone != null && !phone.equals("null")) ? phone : "";
    }

    public String getEmail() {
        return email;
    }

    public String getCountry() {
        // Unlike city, the country is returned unchanged, including a stored "null".
        return country;
    }

    public String getHall() {
        return hall;
    }

    public String getMainExhibitorId() {
        return mainExhibitorId;
    }

    public String getImages() {
        return images;
    }

    public String getInfo() {
        return info;
    }

    public String getKeyVisual() {
        return keyVisual;
    }

    public String getLogo() {
        return logo;
    }

    private Company2(CompanyBuilder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.sortOrder = builder.sortOrder;
        this.address = builder.address;
        this.city = builder.city;
        this.postalCode = builder.postalCode;
        this.phone = builder.phone;
        this.mobilePhone = builder.mobilePhone;
        this.fax = builder.fax;
        this.country = builder.country;
        this.email = builder.email;
        this.web = builder.web;
        this.info = builder.info;
        this.profile = builder.profile;
        this.profileUrl = builder.profileUrl;

        this.hall = builder.hall;
        if (!TextUtils.isEmpty(hall)) {
            // split takes a regular expression, so the pipe has to be escaped. Example: "A|B"
            // gives ["A", "B"]. Trailing empty parts are dropped, so "A|" gives ["A"].
            this.hallParts = hall.split("\\|");
        }

        this.stand = builder.stand;
        if (!TextUtils.isEmpty(stand)) {
            this.standParts = stand.split("\\|");
        }
        this.parentId = builder.parentId;
        // key comes from PERSISTENTE_ID, while id comes from ID. equals, hashCode and getReference
        // use the former, and getHalls uses the latter.
        this.key = builder.persistentId;
        this.logo = builder.logo;
        this.logoVersion = builder.logoVersion;
        this.images = builder.images;
        this.imageTexts = builder.imageTexts;
        String reservedX = builder.reservedX;
        String reservedY = builder.reservedY;
        this.splashId = builder.splashId;
        int reservedCount = builder.reservedCount;
        String listenIcon = builder.listenIcon;
        this.flags = builder.flags;
        this.segments = builder.segments;
        this.offers = null;
        this.mainExhibitorId = builder.mainExhibitorId;
        this.keyVisual = builder.keyVisual;
        String keyVisualVersion = builder.keyVisualVersion;
        // bit 2 marks the company as featured
        this.featured = (this.flags & 2) != 0;
    }

    public static Company2 fromObject(Object obj) {
        // Only a Cursor is accepted; any other object throws IllegalArgumentException naming its
        // class. A null argument fails earlier, at getClass.
        if (obj instanceof Cursor) {
            return fromCursor((Cursor) obj);
        }
        throw new IllegalArgumentException("Not supported: " + obj.getClass().getName());
    }

    private static Company2 fromCursor(Cursor cursor) {
        // Reads the row at the cursor's current position. This method neither moves nor closes the
        // cursor, so the caller keeps control of it.
        CompanyBuilder builder = new CompanyBuilder(CommonUtils.getCursorString(cursor, "ID"), CommonUtils.getCursorString(cursor, "NAME"));
        builder.setInfo(CommonUtils.getCursorString(cursor, "INFO"));
        builder.setProfile(CommonUtils.getCursorString(cursor, "PROFIL"));
        builder.setProfileUrl(CommonUtils.getCursorString(cursor, "PROFILURL"));
        builder.setCountry(CommonUtils.getCursorString(cursor, "LAND"));
        builder.setCity(CommonUtils.getCursorString(cursor, "STADT"));
        builder.setPhone(CommonUtils.getCursorString(cursor, "TELEFON"));
        builder.setMobilePhone(CommonUtils.getCursorString(cursor, "MOBILTELEFON"));
        builder.setWeb(CommonUtils.getCursorString(cursor, "WEB"));
        builder.setEmail(CommonUtils.getCursorString(cursor, "EMAIL"));
        builder.setFax(CommonUtils.getCursorString(cursor, "FAX"));
        builder.setPostalCode(CommonUtils.getCursorString(cursor, "PLZ"));
        builder.setAddress(CommonUtils.getCursorString(cursor, "ADRESSE"));
        builder.setHall(CommonUtils.getCursorString(cursor, "HALLE"));
        builder.setStand(CommonUtils.getCursorString(cursor, "STAND"));
        builder.setParentId(CommonUtils.getCursorString(cursor, "PARENT_ID"));
        builder.setPersistentId(CommonUtils.getCursorString(cursor, "PERSISTENTE_ID"));
        builder.setLogo(CommonUtils.getCursorString(cursor, "LOGO"));
        builder.setLogoVersion(CommonUtils.getCursorString(cursor, "LOGO_VERSION"));
        builder.setImages(CommonUtils.getCursorString(cursor, "BILDER"));
        builder.setImageTexts(CommonUtils.getCursorString(cursor, "BILDER_TEXTE"));
        builder.setSortOrder(CommonUtils.getCursorString(cursor, "S_ORDER"));
        builder.setSplashId(CommonUtils.getCursorString(cursor, "SPLASH_ID"));
        builder.setListenIcon(CommonUtils.getCursorString(cursor, "LISTENICON"));
        builder.setMainExhibitorId(CommonUtils.getCursorString(cursor, "HAUPTAUSSTELLER_ID"));
        // FLAGS also decides featured and isVisible in the constructor, and SEGMENTE fills
        // getSegments.
        builder.setFlags(CommonUtils.getInteger(cursor, "FLAGS"));
        builder.setSegments(CommonUtils.getInteger(cursor, "SEGMENTE"));
        builder.setKeyVisual(CommonUtils.getCursorString(cursor, "KEYVISUAL"));
        builder.setKeyVisualVersion(CommonUtils.getCursorString(cursor, "KEYVISUAL_VERSION"));

        return builder.build();
    }
}
