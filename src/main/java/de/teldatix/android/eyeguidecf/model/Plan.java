/*
 * Holds a named plan read from a database row. fromCursor reads the id, name, width, height and
 * layout reference columns and calls the public constructor. Only the id and name are stored.
 * getTitle and getName both return the name, and getReference returns the inherited key.
 */
package de.teldatix.android.eyeguidecf.model;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.util.CommonUtils;

public class Plan extends AbstractEntry {

    private final String name;

    public Plan(String id, String name, Integer width, Integer height, String layoutId, String layoutRef) {
        this.id = id;
        this.name = name;
        width.floatValue();
        height.floatValue();
    }

    public static Plan fromCursor(Cursor cursor) {
        String id = CommonUtils.getCursorString(cursor, "ID");
        String name = CommonUtils.getCursorString(cursor, "NAME");
        Integer w = CommonUtils.getInteger(cursor, "W");
        Integer h = CommonUtils.getInteger(cursor, "H");
        String layoutId = CommonUtils.getCursorString(cursor, "LAGEPLANVERWEIS");
        // The single LAGEPLANVERWEIS value is passed as both the layout id and the layout
        // reference.
        String layoutRef = layoutId;
        return new Plan(id, name, w, h, layoutId, layoutRef);
    }


    /**
     * Delegates to getKey, so the reference is whatever key AbstractEntry holds for this plan.
     */
    @Override
    public String getReference() {
        return getKey();
    }

    @Override
    public String getTitle() {
        return name;
    }

    public String getName() {
        return name;
    }
}
