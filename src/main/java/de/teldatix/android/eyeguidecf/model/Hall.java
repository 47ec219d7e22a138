/*
 * Immutable record for one hall entry read from a database row. fromCursor reads the columns and
 * calls the public constructor. toString joins the hall and the name with the separator configured
 * on the application instance. hasFlag treats a flags value of -1 as "no flags set".
 */
package de.teldatix.android.eyeguidecf.model;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

public class Hall {
    private final String id;
    private final String hall;
    private final String name;
    private String sortOrder;
    private final int flags;


    public Hall(String id, String hall, String name, String info, String sortOrder, int flags) {
        this.id = id;
        this.hall = hall;
        this.name = name;
        this.sortOrder = sortOrder;
        this.flags = flags;
    }

    public String getHall() {
        return hall;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    @Override
    public String toString() {
        // Needs EyeGuideCFApp.getInstance() to be available. For example, hall "3", a separator "
        // / " and name "A12" would give "3 / A12".
        return this.hall + EyeGuideCFApp.getInstance().hallStandSeparator + name;
    }

    /**
     * A flags value of -1 answers false for every flag. Without this guard, -1, which has all bits
     * set, would match any flag. Otherwise any shared bit counts: flags 3 gives true for
     * hasFlag(2).
     */
    public boolean hasFlag(int flag) {
        boolean contains = flags == -1 ? false : ((flag & flags) != 0);
        return contains;
    }

    public static Hall fromCursor(Cursor cursor) {
        String id = CommonUtils.getCursorString(cursor, "ID");
        String hall = CommonUtils.getCursorString(cursor, "HALLE");
        String name = CommonUtils.getCursorString(cursor, "NAME");
        String info = CommonUtils.getCursorString(cursor, "INFO");
        String sortOrder = CommonUtils.getCursorString(cursor, "S_ORDER");
        int flags = CommonUtils.getInteger(cursor, "FLAGS");
        return new Hall(id, hall, name, info, sortOrder, flags);
    }


}
