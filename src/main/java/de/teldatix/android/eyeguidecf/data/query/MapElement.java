/*
 * Holds one map element read from a cursor row: its bounds, rotation, size, floor, name, banner
 * and splash ids, and two parent references. loadFrom fills the fields and copy duplicates them
 * through the protected copy constructor. The derived accessors (hasCoordinates, isTopLevel,
 * getParentElementRoot, getPolygon) work only on those stored values, and the polygon is computed
 * lazily and cached.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.database.geo.Bounds;

public class MapElement extends AbstractItem {

    /**
     * Every field starts empty or zero, so getters return these defaults on an element never
     * filled by loadFrom.
     */
    String splashId = "";
    String bannerId = "";
    String bannerUrl = "";
    Double east = 0.0;
    Double west = 0.0;
    Double south = 0.0;
    Double north = 0.0;
    Double rotation = 0.0;
    Float height = 0.0f, width = 0.0f;
    String name = "";
    String parentElementId = "";
    String parentId = "";
    Bounds polygon = null;
    int floor = 0;

    public MapElement() {
    }

    public String getParentId() {
        return parentId;
    }

    public Double getRotation() {
        return rotation;
    }

    public Double getSouth() {
        return south;
    }

    public String getSplashId() {
        return splashId;
    }

    public Double getWest() {
        return west;
    }

    public Float getWidth() {
        return width;
    }

    /**
     * All four bounds must be non-zero. North at 0 with the other three set still gives false, so
     * a bound lying exactly on 0 counts as missing.
     */
    public boolean hasCoordinates() {
        return getNorth().doubleValue() != 0.0 && getEast().doubleValue() != 0.0
                && getSouth().doubleValue() != 0.0 && getWest().doubleValue() != 0.0;
    }

    /**
     * Only the parent id "-1" marks a top-level element; the empty default does not.
     */
    public boolean isTopLevel() {
        return "-1".equals(getParentId());
    }

    /**
     * Sets the inherited key from ID and overwrites every field except the cached polygon.
     * getPolygon should therefore first be called after loading.
     */
    public MapElement loadFrom(Cursor cursor) {
        key = CursorValues.getString(cursor, "ID", "");
        splashId = CursorValues.getString(cursor, "SPLASH_ID", "");
        bannerId = CursorValues.getString(cursor, "BANNER_ID", "");
        bannerUrl = CursorValues.getString(cursor, "BANNER_URL", "");
        east = CursorValues.getDouble(cursor, "EAST", 0.0);
        west = CursorValues.getDouble(cursor, "WEST", 0.0);
        south = CursorValues.getDouble(cursor, "SOUTH", 0.0);
        north = CursorValues.getDouble(cursor, "NORTH", 0.0);
        rotation = CursorValues.getDouble(cursor, "ROTATION", 0.0);
        floor = CursorValues.getInteger(cursor, "FLOOR", 0);
        height = CursorValues.getFloat(cursor, "H", 0.0f);
        width = CursorValues.getFloat(cursor, "W", 0.0f);
        name = CursorValues.getString(cursor, "NAME", "");
        parentElementId = CursorValues.getString(cursor, "PARENT_ELEMENT_ID", "");
        parentId = CursorValues.getString(cursor, "PARENT_ID", "");
        return this;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public Item copy() {
        return new MapElement(this);
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public Double getEast() {
        return east;
    }

    /**
     * Returns the part of parentElementId before the first '|': "12|34|56" gives "12". A value
     * without '|', including the empty default, comes back unchanged.
     */
    public String getParentElementRoot() {
        int k = parentElementId.indexOf('|');
        if (k < 0) {
            return parentElementId;
        } else {
            return parentElementId.substring(0, k);
        }
    }

    /**
     * @return the floor
     */
    public int getFloor() {
        return floor;
    }

    /**
     * @return the polygon
     */
    public Bounds getPolygon() {
        // Built once from north, east, south, west and rotation in that order, then reused, so
        // later changes to the bounds don't reach it.
        if (polygon == null) {
            polygon = new Bounds(new double[]{
                getNorth(),
                getEast(),
                getSouth(),
                getWest(),
                getRotation()});
        }
        return polygon;
    }

    public Float getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    public Double getNorth() {
        return north;
    }

    public String getParentElementId() {
        return parentElementId;
    }

    protected MapElement(MapElement other) {
        super(other);
        splashId = other.splashId;
        bannerId = other.bannerId;
        bannerUrl = other.bannerUrl;
        east = other.east;
        west = other.west;
        south = other.south;
        north = other.north;
        rotation = other.rotation;
        height = other.height;
        width = other.width;
        name = other.name;
        parentElementId = other.parentElementId;
        parentId = other.parentId;
        // Left null so the copy builds its own polygon on first use.
        polygon = null;
        floor = other.floor;
    }

}
