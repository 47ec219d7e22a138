/*
 * Holds one connection between two node ids with a length, keyed by its id. It is filled either
 * through the four-argument constructor or by loadFrom from a cursor row. copy duplicates it
 * through the protected copy constructor.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

public class Edge extends AbstractItem {

    String id;
    String node1Id;
    String node2Id;
    double length;

    /**
     * Sets all four fields directly. The no-argument constructor below passes empty strings and 0,
     * so a blank edge can be filled later by loadFrom.
     */
    public Edge(String id, String node1Id, String node2Id, double length) {
        this.id = id;
        this.length = length;
        this.node1Id = node1Id;
        this.node2Id = node2Id;
    }

    public void setLength(double length) {
        this.length = length;
    }

    @Override
    public String getId() {
        // Id and uuid both resolve through getKey to the same id field, so all three always agree.
        return getKey();
    }

    @Override
    public String getUuid() {
        return getKey();
    }

    @Override
    public Item copy() {
        return new Edge(this);
    }

    public String getNode1Id() {
        return node1Id;
    }

    public String getNode2Id() {
        return node2Id;
    }

    public double getLength() {
        return length;
    }

    @Override
    public String getKey() {
        return id;
    }

    /**
     * Overwrites all four fields from the current cursor row, using the given fallback values. It
     * returns this, so a loader can create and fill an edge in one expression.
     */
    public Edge loadFrom(Cursor cursor) {
        id = CursorValues.getString(cursor, "ID", "");
        length = CursorValues.getDouble(cursor, "LENGTH", 0.0);
        node1Id = CursorValues.getString(cursor, "KNOTEN_1_ID", "");
        node2Id = CursorValues.getString(cursor, "KNOTEN_2_ID", "");
        return this;
    }

    public Edge() {
        this("", "", "", 0);
    }

    /**
     * Copies the four fields one by one, giving copy an Edge whose fields it can change without
     * touching the original.
     */
    protected Edge(Edge other) {
        id = other.id;
        node1Id = other.node1Id;
        node2Id = other.node2Id;
        length = other.length;
    }

    @Override
    public String getTitle() {
        return "";
    }

}
