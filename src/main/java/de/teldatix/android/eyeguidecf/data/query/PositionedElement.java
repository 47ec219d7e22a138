/*
 * A PointOfInterest that also serves as a cache Item for node rows. loadBase reads the position
 * columns, loadFromCursor adds element ID and name, and the copy constructor duplicates every
 * field. Latitude and longitude start at 0 and change only through setCoordinates; map-local
 * positions are kept separately in x, y and the origin pair.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.database.Cursor;

import app.overlay.model.PointOfInterest;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

public class PositionedElement extends PointOfInterest implements Item {

    String elementId;
    String name;
    Float originX;
    Float originY;
    Float x;
    Float y;

    /**
     * Passes 0 for latitude and longitude to the parent; x and y start null and name empty, so
     * getOriginX and getOriginY return the given origin values, or null if those are null too.
     */
    public PositionedElement(String id, Float originX, Float originY, int type, String mapId, String elementId) {
        super(id, 0., 0., type, mapId);
        this.elementId = elementId;
        this.name = "";
        this.x = null;
        this.y = null;
        this.originX = originX;
        this.originY = originY;
    }

    public void setCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String getId() {
        return getIdentifier();
    }

    @Override
    public String getUuid() {
        return this.id;
    }

    @Override
    public String getTitle() {
        return name;
    }

    public Item copy() {
        return new PositionedElement(this);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    public String getElementId() {
        return this.elementId;
    }

    public String getName() {
        return this.name;
    }

    public Float getX() {
        return this.x;
    }

    public Float getY() {
        return this.y;
    }

    /**
     * Falls back to X when no origin is stored, e.g. ORIGIN_X NULL and X 12.5 gives 12.5.
     */
    public Float getOriginX() {
        return null == this.originX ? this.x : this.originX;
    }

    public Float getOriginY() {
        return null == this.originY ? this.y : this.originY;
    }

    public PositionedElement loadBase(final Cursor cursor) {
        this.id = CursorValues.getString(cursor, "ID", "");
        this.mapId = CursorValues.getString(cursor, "ORIGIN_MAP_ID", "");
        this.type = CursorValues.getInteger(cursor, "TYPE", 0);
        this.x = CursorValues.getFloat(cursor, "X", 0f);
        this.y = CursorValues.getFloat(cursor, "Y", 0f);
        // The origin defaults are null rather than 0, so a missing origin stays distinguishable
        // and getOriginX/getOriginY fall back to X/Y.
        this.originX = CursorValues.getFloat(cursor, "ORIGIN_X", null);
        this.originY = CursorValues.getFloat(cursor, "ORIGIN_Y", null);

        return this;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Reads KARTENELEMENT_ID and NAME on top of the base columns, so it suits rows selected with
     * NodeQuery.nameColumns; idColumns lacks NAME.
     */
    public PositionedElement loadFromCursor(final Cursor cursor) {
        loadBase(cursor);

        this.elementId = CursorValues.getString(cursor, "KARTENELEMENT_ID", "");
        this.name = CursorValues.getString(cursor, "NAME", "");

        return this;
    }

    public PositionedElement() {
        this("", 0f, 0f, -1, "", "");
    }

    /**
     * Chains to no other constructor here, so every field, including the inherited latitude and
     * longitude, is copied explicitly.
     */
    protected PositionedElement(PositionedElement item) {
        this.id = item.id;
        this.mapId = item.mapId;

        this.latitude = item.latitude;
        this.longitude = item.longitude;

        this.elementId = item.elementId;
        this.name = item.name;
        this.originX = item.originX;
        this.originY = item.originY;
        this.type = item.type;
        this.x = item.x;
        this.y = item.y;
    }
}
