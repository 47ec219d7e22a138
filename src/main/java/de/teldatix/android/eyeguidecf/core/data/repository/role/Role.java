/*
 * Represents one role row with singular and plural display texts and a sort order. fromCursor
 * fills these from named Cursor columns, and copy duplicates the role through a private copy
 * constructor. getName returns the sort order and getTitle returns null, so a role has no title
 * for Named callers.
 */
package de.teldatix.android.eyeguidecf.core.data.repository.role;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

public class Role extends AbstractItem implements Named {

    private String singularText;
    private String pluralText;
    private String sortOrder;


    /**
     * Package-private, so only code in this package, such as RoleQuery, can create roles this way.
     */
    Role()
    {
        singularText = "";
        pluralText = "";
        sortOrder = "";
    }

    public Role fromCursor(Cursor cursor)
    {
        key = CursorValues.getString(cursor, "ID", "");
        pluralText = CursorValues.getString(cursor,"ANZEIGETEXT_PL","");
        singularText = CursorValues.getString(cursor,"ANZEIGETEXT_SG","");
        sortOrder = CursorValues.getString(cursor,"S_ORDER","");

        return this;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getName() {
        return sortOrder;
    }

    @Override
    public Item copy() {
        return new Role(this);
    }

    public String getSingularText() {
        return singularText;
    }


    /**
     * Copies the key directly together with the three text fields.
     */
    private Role(Role other)
    {
        this.key = other.key;
        this.pluralText = other.pluralText;
        this.singularText = other.singularText;
        this.sortOrder = other.sortOrder;
    }

}
