/*
 * Represents a press entry read from a database row, created only through a private builder.
 * fromCursor creates the builder with the id and title, then chains the optional setters over the
 * remaining columns. build hands the builder to the private constructor, which copies its values
 * into final fields. The ID column serves as both id and key. Every entry is visible and reports
 * the PRESSINFO type for favourite handling.
 */
package de.teldatix.android.eyeguidecf.model;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

public class PressInfo extends GuideItem implements Listable {

    /**
     * Each field is copied once from the builder and is null when its setter was never called.
     */
    private final String title;
    private final String subtitle;
    private final String info;
    private final String personId;
    private final String role;
    private final String companyId;
    private final String logo;
    protected final String images;
    protected final String imageTexts;
    protected final String imageVersions;

    /**
     * The builder needs the id and title up front. Each set call returns the same builder, so the
     * calls chain and their order does not change the result.
     */
    public static PressInfo fromCursor(Cursor cursor) {
        PressInfoBuilder pib = new PressInfoBuilder(CommonUtils.getCursorString(cursor, "ID"), CommonUtils.getCursorString(cursor, "TITEL"));
        pib.setSubtitle(CommonUtils.getCursorString(cursor, "UNTERTITEL"))
                .setDate(CommonUtils.getCursorString(cursor, "DATUMZEIT"))
                .setInfo(CommonUtils.getCursorString(cursor, "INFO"))
                .setPersonId(CommonUtils.getCursorString(cursor, "PERSON_ID"))
                .setRole(CommonUtils.getCursorString(cursor, "ROLLE"))
                .setCompanyId(CommonUtils.getCursorString(cursor, "FIRMA_ID"))
                .setLogo(CommonUtils.getCursorString(cursor, "LOGO"))
                .setLogoVersion(CommonUtils.getCursorString(cursor, "LOGO_VERSION"))
                .setImages(CommonUtils.getCursorString(cursor, "BILDER"))
                .setImageTexts(CommonUtils.getCursorString(cursor, "BILDER_TEXTE"))
                .setImageVersions(CommonUtils.getCursorString(cursor, "BILDER_VERSIONEN"))

        ;
        return pib.build();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public EntityType getType() {
        return EntityType.PRESSINFO;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getImageTexts() {
        return imageTexts;
    }

    public String getImageVersions() {
        return imageVersions;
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

    public String getPersonId() {
        return personId;
    }

    public String getRole() {
        return role;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Copies the id into both id and key, so GuideItem.getId returns the ID column here, unlike
     * Exhibitor, where the key comes from PERSISTENTE_ID.
     */
    private PressInfo(PressInfoBuilder builder) {
        this.id = builder.id;
        this.key = builder.id;
        title = builder.title;
        subtitle = builder.subtitle;
        String date = builder.date;
        info = builder.info;
        personId = builder.personId;
        role = builder.role;
        companyId = builder.companyId;
        int flags = builder.flags;
        logo = builder.logo;
        String logoVersion = builder.logoVersion;
        images = builder.images;
        imageTexts = builder.imageTexts;
        imageVersions = builder.imageVersions;
        String extra1 = builder.extra1;
        String extra2 = builder.extra2;
    }

    /**
     * No flag is checked, so every press entry is shown.
     */
    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Private and static, so only code in this class, in practice fromCursor, can assemble
     * entries.
     */
    private static class PressInfoBuilder {
        private String subtitle;
        private String date;
        private String info;
        private String personId;
        private String role;
        private String companyId;
        private String logo;
        private String logoVersion;
        private String images;
        private String imageTexts;
        private String imageVersions;
        private int flags;
        private String extra1;
        private String extra2;
        private String id;
        private String title;

        /**
         * The id and title are the only values required at construction; the other string fields
         * default to null and flags defaults to 0.
         */
        public PressInfoBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }


        /**
         * Each setter stores its value and returns this for chaining. Passing null simply leaves
         * the field null.
         */
        public PressInfoBuilder setCompanyId(String companyId) {
            this.companyId = companyId;
            return this;

        }


        public PressInfoBuilder setImageTexts(String imageTexts) {
            this.imageTexts = imageTexts;
            return this;

        }

        public PressInfoBuilder setImageVersions(String imageVersions) {
            this.imageVersions = imageVersions;
            return this;

        }

        public PressInfoBuilder setImages(String images) {
            this.images = images;
            return this;

        }

        public PressInfoBuilder setInfo(String info) {
            this.info = info;
            return this;

        }

        public PressInfoBuilder setLogo(String logo) {
            this.logo = logo;
            return this;

        }

        public PressInfoBuilder setLogoVersion(String logoVersion) {
            this.logoVersion = logoVersion;
            return this;
        }

        public PressInfoBuilder setPersonId(String personId) {
            this.personId = personId;
            return this;

        }

        public PressInfoBuilder setRole(String role) {
            this.role = role;
            return this;

        }

        public PressInfoBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;

        }


        public PressInfoBuilder setDate(String date) {
            this.date = date;
            return this;

        }


        /**
         * Creates a new PressInfo on each call. String values are immutable, so setter calls after
         * build do not change instances already built.
         */
        public PressInfo build() {
            return new PressInfo(this);
        }
    }
}
