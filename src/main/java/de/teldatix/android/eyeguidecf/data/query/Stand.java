/*
 * Holds one stand row from STAENDE, filled by loadFromCursor. Its title is the hall, then a
 * separator taken from the application instance, then the name.
 */
package de.teldatix.android.eyeguidecf.data.query;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

public final class Stand extends AbstractItem {
	/**
	 * The text fields start as empty strings, so getTitle on a stand that was never loaded yields
	 * just the separator.
	 */
	public Stand() {
		hall = "";
		info = "";
		name = "";
	}

	String hall;
	String info;
	String name;
	int flags;

	/**
	 * True when any bit of flag is also set in flags: with flags 5, flag 4 gives true and flag 2
	 * gives false.
	 */
	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	@Override
	public String getTitle() {
		return hall + EyeGuideCFApp.getInstance().hallStandSeparator + name;
	}

	public Stand(Stand que) {
		super(que);

		hall = que.hall;
		info = que.info;
		name = que.name;
		flags = que.flags;
	}

	@Override
	public Item copy() {
		return new Stand(this);
	}

	public String getInfo() {
		return info;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return getTitle();
	}

	/**
	 * The third argument to each CursorValues call is the default for that column. Returns this so
	 * calls can be chained.
	 */
	public Stand loadFromCursor(Cursor cursor) {
		key = CursorValues.getString(cursor, "ID", "");
		name = CursorValues.getString(cursor, "NAME", "");
		hall = CursorValues.getString(cursor, "HALLE", "");
		info = CursorValues.getString(cursor, "INFO", "");

		flags = CursorValues.getInteger(cursor, "FLAGS", 0);
		return this;
	}
}
