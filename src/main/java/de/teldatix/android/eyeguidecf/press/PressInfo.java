/*
 * Holds one press-info entry read from a cursor at two levels. readSummary fills the list fields
 * (ID, headline, subtitle, raw date text, firm, logo, images). readDetails calls readSummary first
 * and then adds person, role, info text and image metadata. Text fields start as empty strings
 * rather than null. The Date is parsed from the raw text on the first getDate call and then
 * cached, and the tag text is cached the same way. copy builds a separate PressInfo through the
 * copy constructor.
 */
package de.teldatix.android.eyeguidecf.press;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.cache.base.Tagged;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

import java.util.Date;

public final class PressInfo 
    extends FlaggedItem 
    implements Named, Tagged {
    
    private String personId;
    private String role;
    private String images;
    private String logoVersion;
    private String logo;
    private String firmId;
    private String imageTexts;
    private String imageVersions;
    
    private String info;
    private String headline;
    private String subtitle;
    
    private Date date;
    /**
     * Raw date text as read from DATUMZEIT; getDate derives the Date from it.
     */
    String dateTime;
    
    /**
     * Cache for getTag. It is not set here and not copied by the copy constructor, so each new or
     * copied instance builds it again on first use.
     */
    private String displayName;
    
    public PressInfo() {
        this.key = "";
        this.firmId = "";
        this.logo = "";
        this.logoVersion = "";
        this.images = "";
        this.imageTexts = "";
        this.imageVersions = "";
        this.personId = "";
        this.role = "";
        this.info = "";
        this.subtitle = "";
        this.headline = "";
        this.dateTime = "";
        // null means "not parsed yet"; getDate fills it on demand.
        this.date = null;                    
    }

    public String getLogo() {
        return logo;
    }

    public String getHeadline() {
        return headline;
    }

    public String getSubtitle() {
        return subtitle;
    }
    
    /**
     * Because readSummary runs first, a detail cursor must also carry the list columns;
     * detailColumns in PressInfoQuery starts with listColumns for this reason.
     */
    public PressInfo readDetails(Cursor cursor) {
        readSummary(cursor);
        // loads additional fields not loaded by readSummary
        personId = CursorValues.getString(cursor, "PERSON_ID", "");
        role = CursorValues.getString(cursor, "ROLLE", "");
        info = CursorValues.getString(cursor, "INFO", "");
        logoVersion = CursorValues.getString(cursor, "LOGO_VERSION", "");
        imageTexts = CursorValues.getString(cursor, "BILDER_TEXTE", "");
        imageVersions = CursorValues.getString(cursor, "BILDER_VERSIONEN", "");
        return this;
    }

    public PressInfo readSummary(Cursor cursor) {
        key = CursorValues.getString(cursor, "ID", "");
        headline = CursorValues.getString(cursor, "TITEL", "");
        subtitle = CursorValues.getString(cursor, "UNTERTITEL", "");
        dateTime = CursorValues.getString(cursor, "DATUMZEIT", "");
        firmId = CursorValues.getString(cursor, "FIRMA_ID", "");
        logo = CursorValues.getString(cursor, "LOGO", "");
        images = CursorValues.getString(cursor, "BILDER", "");
        return this;
    }

    @Override
    public String getTag() {
        // If joinLines yields an empty string (for example, headline and subtitle both ""), the
        // check stays true and the text is rebuilt on every call.
        if (TextUtils.isEmpty(displayName)) {
            displayName = joinLines(getHeadline(), getSubtitle());
        }
        return displayName;
    }

    @Override
    public String getTitle() {
        return getHeadline();
    }

    @Override
    public String getName() {
        return getHeadline();
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public Item copy() {
        return new PressInfo(this);
    }

    @Override
    public Class getEntityClass() {
        return PressInfo.class;
    }

    public Date getDate() {
        if (date == null) {
            // When parseDate returns null, date stays null and the text is parsed again on the
            // next call.
            date = CursorValues.parseDate(dateTime);
        }
        return date;
    }

    public String getFirmId() {
        return firmId;
    }

    public String getImages() {
        return images;
    }
    
    /**
     * Copies every field except displayName. The copy shares the same Date object reference as the
     * source.
     */
    protected PressInfo(PressInfo source) {
        key = source.key;
        firmId = source.firmId;
        logo = source.logo;
        logoVersion = source.logoVersion;
        images = source.images;
        imageTexts = source.imageTexts;
        imageVersions = source.imageVersions;
        personId = source.personId;
        role = source.role;
        info = source.info;
        subtitle = source.subtitle;
        headline = source.headline;
        dateTime = source.dateTime;
        date = source.date;
    }
    
}
