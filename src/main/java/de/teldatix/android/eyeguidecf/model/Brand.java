/*
 * Builds an immutable brand entry from a database row. fromCursor copies each column into a
 * private BrandBuilder, whose build passes it to the private constructor. The location getters
 * turn null or the literal text "null" into an empty string, and getFullAddress and hasContactInfo
 * build on those getters. Visibility is read from the integer flag mask through hasFlag.
 */
package de.teldatix.android.eyeguidecf.model;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

public class Brand extends GuideItem implements Listable {
    public static Brand fromCursor(Cursor cursor) {
        // ID and NAME go to the builder constructor, and every other column goes through its own
        // setter on the same builder.
        BrandBuilder builder = new BrandBuilder(CommonUtils.getCursorString(cursor, "ID"), CommonUtils.getCursorString(cursor, "NAME"));

        builder.setInfo(CommonUtils.getCursorString(cursor, "INFO"));
        builder.setCountry(CommonUtils.getCursorString(cursor, "LAND"));
        builder.setCity(CommonUtils.getCursorString(cursor, "STADT"));
        builder.setPhone(CommonUtils.getCursorString(cursor, "TELEFON"));
        builder.setMobilePhone(CommonUtils.getCursorString(cursor, "MOBILTELEFON"));
        builder.setWeb(CommonUtils.getCursorString(cursor, "WEB"));
        builder.setEmail(CommonUtils.getCursorString(cursor, "EMAIL"));
        builder.setFax(CommonUtils.getCursorString(cursor, "FAX"));
        builder.setPostalCode(CommonUtils.getCursorString(cursor, "PLZ"));
        builder.setAddress(CommonUtils.getCursorString(cursor, "ADRESSE"));
        builder.setLogo(CommonUtils.getCursorString(cursor, "LOGO"));
        builder.setSortOrder(CommonUtils.getCursorString(cursor, "S_ORDER"));
        builder.setSplashId(CommonUtils.getCursorString(cursor, "SPLASH_ID"));
        builder.setFirmaId(CommonUtils.getCursorString(cursor, "FIRMA_ID"));
        builder.setFirma(CommonUtils.getCursorString(cursor, "FIRMA"));

        builder.setFlags(CommonUtils.getInteger(cursor, "FLAGS"));

        return builder.build();
    }
    private final String name;
    private final String address;
    private final String city;
    private final String postalCode;
    private final String country;
    private final String phone;
    private final String mobilePhone;
    private final String fax;
    private final String email;
    private final String web;
    private final String info;
    private final String logo;
    private final String splashId;
    private final String firmaId;
    /**
     * Bit mask copied from the FLAGS column and tested only through hasFlag.
     */
    private final int flags;

    public String getWeb() {
        return web;
    }

    public String getPostalCode() {
        // Treats both null and the stored text "null" as absent, so callers always get a non-null
        // string.
        return (postalCode != null && !postalCode.equals("null")) ? postalCode : "";
    }

    /**
     * True as soon as any one field is non-empty. TextUtils.isEmpty counts null and "" alike, so
     * raw fields left null simply count as missing.
     */
    public boolean hasContactInfo() {
        return !TextUtils.isEmpty(getFullAddress()) ||
                !TextUtils.isEmpty(phone) ||
                !TextUtils.isEmpty(mobilePhone) ||
                !TextUtils.isEmpty(fax) ||
                !TextUtils.isEmpty(email) ||
                !TextUtils.isEmpty(web);
    }

    @Override
    public boolean isVisible() {
        // bit 256 marks the entry as hidden
        return !hasFlag(256);
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public EntityType getType() {
        return EntityType.BRAND;
    }

    public String getFullAddress() {
        // The comma appears only after a non-empty address, and trim removes the outer spaces left
        // by empty parts. Example: address "Main St 1", postal code "12345", city "Berlin" and an
        // empty country give "Main St 1, 12345 Berlin". With all parts empty the result is "".
        return (getAddress() + ((!"".equals(getAddress())) ? ", " : "") + getPostalCode() + " " + getCity()
                + " " + getCountry()).trim();
    }

    public String getCity() {
        // Same null and "null" handling as getPostalCode.
        return (city != null && !city.equals("null")) ? city : "";
    }

    public String getFirmaId() {
        return firmaId;
    }

    public String getCountry() {
        // Same null and "null" handling as getPostalCode.
        return (country != null && !country.equals("null")) ? country : "";
    }

    public String getEmail() {
        return email;
    }

    public String getFax() {
        return fax;
    }

    public String getInfo() {
        return info;
    }

    public String getLogo() {
        return logo;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getPhone() {
        return phone;
    }

    public String getSplashId() {
        return splashId;
    }

    public String getAddress() {
        // Same null and "null" handling as getPostalCode, which getFullAddress relies on for its
        // comma check.
        return (address != null && !address.equals("null")) ? address : "";
    }

    private Brand(BrandBuilder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.sortOrder = builder.sortOrder;
        this.address = builder.address;
        this.city = builder.city;
        this.postalCode = builder.postalCode;
        this.country = builder.country;
        this.phone = builder.phone;
        this.mobilePhone = builder.mobilePhone;
        this.fax = builder.fax;
        this.email = builder.email;
        this.web = builder.web;
        this.info = builder.info;
        // key gets the same ID as id, so getKey and getReference return the same value for a
        // brand.
        this.key = builder.id;
        this.logo = builder.logo;
        String reservedTextA = builder.reservedTextA;
        String reservedTextB = builder.reservedTextB;
        this.firmaId = builder.firmaId;
        int reservedCount = builder.reservedCount;
        this.splashId = builder.splashId;
        String firma = builder.firma;
        this.flags = builder.flags;
    }

    public boolean hasFlag(int flag) {
        // True if any bit of flag is also set in flags. Example: flags 260 and flag 256 give 256 &
        // 260 = 256, which is non-zero, so the result is true; flags 4 gives 0.
        return (flag & flags) != 0;
    }

    /**
     * Mutable holder that fromCursor fills one setter at a time. Each setter returns the builder,
     * so the calls could also be chained. Fields that are never set stay null, except flags.
     */
    private static class BrandBuilder {
        private String id;
        private String name;

        private String sortOrder;

        private String address;
        private String city;
        private String postalCode;
        private String country;
        private String phone;
        private String mobilePhone;
        private String fax;
        private String email;
        private String web;
        private String info;
        private String logo;
        private String splashId;
        private String firmaId;
        private String firma;

        /**
         * A default of 0 means no bit is set, so hasFlag returns false for every flag unless FLAGS
         * supplies bits.
         */
        private int flags = 0;

        private String reservedTextA;
        private String reservedTextB;

        private int reservedCount;


        /**
         * Only id and name are required up front, and neither is checked for null.
         */
        public BrandBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public BrandBuilder setAddress(String address) {
            this.address = address;
            return this;
        }

        public BrandBuilder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public BrandBuilder setCity(String city) {
            this.city = city;
            return this;
        }

        public BrandBuilder setFirma(String firma) {
            this.firma = firma;
            return this;
        }

        public BrandBuilder setFirmaId(String firmaId) {
            this.firmaId = firmaId;
            return this;
        }

        public BrandBuilder setCountry(String country) {
            this.country = country;
            return this;
        }

        public BrandBuilder setEmail(String email) {
            this.email = email;
            return this;
        }

        public BrandBuilder setFax(String fax) {
            this.fax = fax;
            return this;
        }

        public BrandBuilder setInfo(String info) {
            this.info = info;
            return this;
        }

        public BrandBuilder setLogo(String logo) {
            this.logo = logo;
            return this;
        }

        public BrandBuilder setMobilePhone(String mobilePhone) {
            this.mobilePhone = mobilePhone;
            return this;
        }

        public BrandBuilder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public BrandBuilder setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public BrandBuilder setSplashId(String splashId) {
            this.splashId = splashId;
            return this;
        }

        public BrandBuilder setWeb(String web) {
            this.web = web;
            return this;
        }

        public BrandBuilder setPostalCode(String postalCode) {
            this.postalCode = postalCode;
            return this;
        }

        public Brand build() {
            // Each call creates a new Brand from the builder's current values. The constructor
            // only reads the builder, so the builder itself is left unchanged.
            return new Brand(this);
        }
    }
}
