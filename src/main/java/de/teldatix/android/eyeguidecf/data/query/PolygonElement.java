/*
 * Holds one map element row as a polygon and turns it into a MapOverlay. loadFromCursor fills the
 * fields and leaves coords as interleaved x,y pairs, either parsed from the pipe-separated
 * XCOORDS/YCOORDS columns or built as the closed bounding rectangle. createShape uses those
 * coordinates as they are, while buildShape first loads the element's own map through MapQuery and
 * projects each point onto another map with GeoMath. Both store the overlay in shape.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.database.Cursor;
import android.graphics.PointF;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.overlay.MapOverlay;
import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import app.util.GeoMath;

public class PolygonElement extends AbstractItem {

    String backgroundColor = "";
    String foregroundColor = "";

    String mapId = "";
    int type = -1;
    float width = 0;
    float height = 0;
    float x = 0;
    float y = 0;
    /**
     * Flat point array laid out as x0,y0,x1,y1 and so on; empty until loadFromCursor runs, after
     * which it always holds at least one pair.
     */
    float[] coords = new float[]{};
    /**
     * Stays null until buildShape or createShape builds an overlay.
     */
    MapOverlay shape = null;

    public PolygonElement() {
    }

    public boolean hasCustomType() {
        return isCustomType(getType());
    }

    /**
     * Runs a MapQuery on every call and expects it to find the map for mapId. If either map lacks
     * coordinates it returns null and leaves shape unchanged; otherwise every stored point is
     * projected from that map onto origin, and the overlay starts hidden and is labelled with the
     * type number.
     */
    public MapOverlay buildShape(final MapElement origin) {
        List<PointF> points = new ArrayList<>();
        float[] shapeCoordinates = getCoords();

        final MapQuery q = new MapQuery();
        final MapElement originMap = (MapElement) q.findOne(LoadMode.LIST, mapId);

        if (!originMap.hasCoordinates() || !origin.hasCoordinates()) {
            return null;
        }

        points.add(GeoMath.projectPoint(shapeCoordinates[0], shapeCoordinates[1], originMap, origin));

        // The first pair is added before the loop, so the loop starts at index 2 and reads i and
        // i+1; this relies on coords having even length, which loadFromCursor guarantees.
        for (int i = 2; i < shapeCoordinates.length; i += 2) {
            points.add(GeoMath.projectPoint(shapeCoordinates[i], shapeCoordinates[i + 1], originMap, origin));
        }

        // The overlay is keyed by the item key, which loadFromCursor takes from the ID column.
        shape = new MapOverlay(getKey(), points.toArray(new PointF[points.size()]));
        shape.setVisible(false);
        shape.setLabel(Integer.toString(type));
        return shape;
    }

    @Override
    public Item copy() {
        return new PolygonElement(this);
    }

    /**
     * Es wird ein MapOverlay erzeugt. Die Koordinaten im Elemente stammen hierbei vom Grundriss
     */
    public MapOverlay createShape() {
        // Needs at least one pair in coords, so call it after loadFromCursor; unlike buildShape,
        // visibility is not set here.
        List<PointF> points = new ArrayList<>();
        float[] shapeCoordinates = getCoords();

        points.add(new PointF(shapeCoordinates[0], shapeCoordinates[1]));

        for (int i = 2; i < shapeCoordinates.length; i += 2) {
            points.add(new PointF(shapeCoordinates[i], shapeCoordinates[i + 1]));
        }

        shape = new MapOverlay(getKey(), points.toArray(new PointF[points.size()]));
        shape.setLabel(Integer.toString(type));
        return shape;
    }

    public MapOverlay getShape() {
        return shape;
    }

    public float getHeight() {
        return height;
    }

    public String getMapId() {
        return mapId;
    }

    public float[] getCoords() {
        return coords;
    }

    public int getType() {
        return type;
    }

    public float getWidth() {
        return width;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean hasSpecialType() {
        return TypeChecks.isSpecialType(getType());
    }

    @Override
    public String getTitle() {
        return "";
    }

    /**
     * Copies field by field, but coords and shape are assigned by reference, so the copy and the
     * source share the same array and the same overlay object.
     */
    protected PolygonElement(final PolygonElement p) {
        super(p);

        backgroundColor = p.backgroundColor;
        foregroundColor = p.foregroundColor;
        mapId = p.mapId;
        type = p.type;
        width = p.width;
        height = p.height;
        x = p.x;
        y = p.y;
        coords = p.coords;

        shape = p.shape;
    }

    /**
     * Splits on a literal pipe, escaped because split takes a regex, and converts each part, e.g.
     * "1.5|2|3" gives {1.5, 2, 3}. Null or empty input gives null, and a non-numeric part makes
     * Float.valueOf throw NumberFormatException.
     */
    private float[] parseFloats(final String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        } else {
            final String[] parts = value.split("\\|");
            if (parts != null && parts.length > 0) {
                final float[] values = new float[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    values[i] = Float.valueOf(parts[i]);
                }
                return values;
            }
        }
        return null;
    }

    public PolygonElement loadFromCursor(final Cursor cursor) {
        key = CursorValues.getString(cursor, "ID", "");
        backgroundColor = CursorValues.getString(cursor, "BGCOLOR", "");
        foregroundColor = CursorValues.getString(cursor, "FGCOLOR", "");

        mapId = CursorValues.getString(cursor, "KARTEN_ID", "");
        type = CursorValues.getInteger(cursor, "TYPE", -1);

        // A width or height read as 0 becomes 1, so a zero size never reaches the fallback
        // rectangle below.
        width = CursorValues.getFloat(cursor, "W", 0f);
        if (0f == width) {
            width = 1f;
        }

        height = CursorValues.getFloat(cursor, "H", 0f);
        if (0f == height) {
            height = 1f;
        }

        x = CursorValues.getFloat(cursor, "X", 0f);
        y = CursorValues.getFloat(cursor, "Y", 0f);

        final String xStr = CursorValues.getString(cursor, "XCOORDS", "");
        final String yStr = CursorValues.getString(cursor, "YCOORDS", "");

        final float[] xValues = parseFloats(xStr);
        final float[] yValues = parseFloats(yStr);

        // The polygon is used only when both columns parse. Pairs are interleaved by index and
        // counted from the X list, e.g. XCOORDS "1|2|3" and YCOORDS "4|5|6" give {1,4,2,5,3,6}, so
        // the Y list needs at least as many entries.
        if (null != xValues && null != yValues) {
            coords = new float[xValues.length * 2];
            int v = 0;
            for (int i = 0; i < coords.length; i += 2) {
                coords[i] = xValues[v];
                coords[i + 1] = yValues[v];
                v += 1;
            }
        } else {
            // no polygon given: use the bounding rectangle, closed back to its first corner
            final float[] values = new float[10];
            final float left = x;
            final float top = y;
            final float right = x + width;

            // Corners run top-left, top-right, bottom-right, bottom-left and back to the start,
            // e.g. x=10, y=20, width=5, height=3 give (10,20), (15,20), (15,23), (10,23), (10,20).
            values[0] = left;
            values[1] = top;
            values[2] = left + width;
            values[3] = top;
            values[4] = right;
            values[5] = top + height;
            values[6] = left;
            values[7] = top + height;
            values[8] = left;
            values[9] = top;

            coords = values;
        }
        return this;
    }

    /**
     * Types of 10000 and above count as custom; hasCustomType applies this test to the element's
     * own type.
     */
    public static boolean isCustomType(int type) {
        return type >= 10000;
    }

    public static final class TypeChecks {

        /**
         * Special covers 99 and the link types 97, 95 and 94; isSelectableType adds 98 to that
         * same set.
         */
        public static boolean isSpecialType(final int type) {
            return isBoundaryType(type) || isLinkType(type);
        }

        public static boolean isSelectableType(final int type) {
            return type == 98 || isBoundaryType(type) || isLinkType(type);
        }

        public static boolean isLinkType(final int type) {
            return type == 97 || isPairType(type);
        }

        public static boolean isPairType(int type) {
            return type == 95 || type == 94;
        }

        public static boolean isBoundaryType(int type) {
            return type == 99;
        }

    }

}
