/*
 * Holds one license row: name, info, logo, sort order and flags, keyed by ID. readFrom fills it
 * from a cursor, and loadFrom only delegates to readFrom, so both load modes used by the loaders
 * yield the same fields. copy duplicates them through the protected copy constructor.
 */
package de.teldatix.android.eyeguidecf.licenses;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.cache.base.Tagged;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

/**
 * model class for a license entry
 *
 */
public class License extends FlaggedItem implements Named, Tagged {

    private String name = "";
    private String info = "";
    private String logo = "";
    /**
     * Protected, unlike the other fields, and exposed through getName.
     */
    protected String order = "";

    public License() {
        extraFlags = null;
    }

    public License loadFrom(Cursor cursor) {
        readFrom(cursor);
        return this;
    }

    /**
     * Reads the six columns that LicenseQuery.COLUMNS selects and returns this for chaining.
     */
    public License readFrom(Cursor cursor) {
        key = CursorValues.getString(cursor, "ID", "");
        name = CursorValues.getString(cursor, "NAME", "");
        logo = CursorValues.getString(cursor, "LOGO", "");
        order = CursorValues.getString(cursor, "S_ORDER", "");
        info = CursorValues.getString(cursor, "INFO", "");
        flags = CursorValues.getInteger(cursor, "FLAGS", 0);

        return this;
    }

    @Override
    public String getTag() {
        return getLicenseName();
    }

    @Override
    public String getTitle() {
        return getLicenseName();
    }

    /**
     * Returns the S_ORDER value, not NAME; the license's name is reached through getLicenseName,
     * getTitle and getTag.
     */
    @Override
    public String getName() {
        return order;
    }

    @Override
    public Item copy() {
        return new License(this);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public Class getEntityClass() {
        return License.class;
    }

    public String getInfo() {
        return info;
    }

    public String getLogo() {
        return logo;
    }

    public String getLicenseName() {
        return name;
    }

    protected License(License other) {
        super(other);
        name = other.name;
        info = other.info;
        logo = other.logo;
        order = other.order;
    }
}
