/*
 * Holds one row read through a Cursor as a keyed, named item. loadFromCursor fills the key, title,
 * description and sort order from named columns and takes the flagged state from bit 0 of FLAGS.
 * copy builds a separate instance through the protected copy constructor. getName returns the sort
 * order, not the title, so callers working through Named see the S_ORDER value.
 */
package de.teldatix.android.eyeguidecf.core.data.repository.lecture;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

public final class Lecture extends AbstractItem implements Named
{
    protected String title;
    protected String description;
    protected String sortOrder;
    private boolean flagged;


    public Lecture()
    {
        super();
        // Every text field starts as an empty string, so the getters have a value before any
        // cursor is read.
        key = "";
        title = "";
        description = "";
        sortOrder = "";
    }


    /**
     * Delegates to loadFromCursor and returns the same instance, so both entry points fill the
     * item identically.
     */
    public Lecture fromCursor(Cursor cursor)
    {
        return loadFromCursor(cursor);
    }


    public Lecture loadFromCursor(Cursor cursor) {
        key = CursorValues.getString(cursor,"ID","");// 0
        title = CursorValues.getString(cursor,"TITEL","");// 1
        description = CursorValues.getString(cursor,"BESCHREIBUNG","");// 2
        sortOrder = CursorValues.getString(cursor,"S_ORDER","");// 3

        int flags = CursorValues.getInteger(cursor,"FLAGS",0);

        // Only bit 0 counts: FLAGS 5 (binary 101) gives true, 4 (binary 100) gives false.
        flagged =  (flags & 1) != 0;

        return this;
    }


    @Override
    public String getTitle() {
        return getTitleText();
    }

    @Override
    public String getName() {
        return sortOrder;
    }


    @Override
    public Item copy() {
        return new Lecture(this);
    }


    public String getDescription() {
        return description;
    }

    public String getTitleText() {
        return title;
    }


    public boolean isFlagged() {
        return flagged;
    }


    /**
     * Copies the four fields declared here; state held in AbstractItem is left to super(obj).
     */
    protected Lecture(Lecture obj)
    {
        super(obj);
        title = obj.title;
        description = obj.description;
        sortOrder = obj.sortOrder;
        flagged = obj.flagged;
    }
}
