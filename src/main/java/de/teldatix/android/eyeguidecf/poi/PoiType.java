package de.teldatix.android.eyeguidecf.poi;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.Tagged;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

/**
 * Poi type read from the POITYPEN table.
 */
public class PoiType 
    extends AbstractItem
    implements Comparable<PoiType>, Tagged {
    
    protected String displayName;
    
    private int order;
    private String typeId;
    private String name;
    private String icon;
    private int type;
    private String searchWordList;

    /**
     * Orders types alphabetically by name. readFields reads NAME with an empty-string default, so
     * a type without a name sorts before all named ones.
     */
    @Override
    public int compareTo(PoiType other) {
        return this.name.compareTo(other.name);
    }
    
    /**
     * Fills this instance in place and returns it, so a type can be created and loaded in one
     * expression.
     */
    public PoiType fromCursor(Cursor icursor) {
        readFields(icursor);
        return this;
    }
    
    /**
     * Returns the name, followed by the search word list if there is one.
     * 
     * @return Text describing the entry
     */
    @Override
    public String getTag() {
        // The tag is built once and cached. An empty result is rebuilt on every call, which
        // happens when both name and search words are empty.
        if (TextUtils.isEmpty(displayName)) {
            displayName = getName();
            if (!TextUtils.isEmpty(getSearchWordList())) {
                displayName = joinLines(displayName, getSearchWordList());
            }
        }
        return displayName;
    }
    
    @Override
    public String getTitle() {
        return name;
    }
    
    @Override
    public Item copy() {
        return new PoiType(this);
    }
    
    public int getOrder() {
        return order;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }
    
    public String getSearchWordList() {
        return searchWordList;
    }

    public int getType() {
        return type;
    }
    
    /**
     * Returns whether the type lies in the range from 20000 to 29999.
     * 
     * @return true if the type lies in that range
     */
    public boolean isOutdoor() {
        // The lower bound is inclusive and the upper bound exclusive: 20000 and 29999 are outdoor,
        // 30000 is not. The -1 fallback from readFields is never outdoor.
        return type >= 20000 && type < 30000;
    }

    public PoiType() {
    }
    
    /**
     * displayName is not carried over, so the copy builds its tag on its first getTag call.
     */
    public PoiType(PoiType source) {
        this.order = source.order;
        this.typeId = source.typeId;
        this.name = source.name;
        this.icon = source.icon;
        this.type = source.type;
        this.searchWordList = source.searchWordList;
    }
    
    @Override
    public String getKey() {
        return typeId;
    }

    /**
     * Reads values from the cursor into the fields of this class.
     *
     * @param icursor Cursor to read values from
     */
    public PoiType readFields(Cursor icursor) {
        typeId = CursorValues.getString(icursor, "ID", "");
        name = CursorValues.getString(icursor, "NAME", "");
        icon = CursorValues.getString(icursor, "ICON", "");
        searchWordList = CursorValues.getString(icursor, "SUCHWORTLISTE", "");
        // -1 is the fallback when TYPE cannot be read. It lies outside every range checked by
        // isOutdoor.
        type = CursorValues.getInteger(icursor, "TYPE", -1);
        return this;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
