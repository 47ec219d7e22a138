/*
 * A link item that holds a key, a title and an entity id. fillFromCursor fills it from the ID,
 * TITEL and URL columns, and fillBasicFromCursor from TITLE and ENTITY_ID. It can also be built
 * directly from a title and an id. The title serves as tag, title and name alike.
 */
package de.teldatix.android.eyeguidecf.lib.data.cache.links;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.cache.base.Tagged;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

public final class Link extends FlaggedItem implements Named, Tagged {
	private String title;
	private String entityId;

	public Link() {
		key = "";
		title = "";
		entityId = "";
		extraFlags = null;
	}

	public Link fillFromCursor(Cursor cw) {
		key = CursorValues.getString(cw, Columns.id, "");
		title = CursorValues.getString(cw, Columns.title, "");
		// The URL column is stored as the entity id.
		entityId = CursorValues.getString(cw, Columns.url, "");
		return this;
	}

    public Link fillBasicFromCursor(Cursor cw) {
        // This fill gives no key; the key is set to the empty string.
        key = "";
        title = CursorValues.getString(cw, "TITLE", "");
        entityId = CursorValues.getString(cw, "ENTITY_ID", "");
        return this;
    }


    @Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public String getTag() {
		return title;
	}

	@Override
	public String getTitle() {
		return getTitleText();
	}

	@Override
	public String getName() {
		return getTitleText();
	}

	protected Link(Link other) {
		key = other.key;
		title = other.title;
		entityId = other.entityId;
	}

	@Override
	public Item copy() {
		return new Link(this);
	}

	@Override
	public Class getEntityClass() {
		return Link.class;
	}

	public String getReferenceId() {
		return entityId;
	}

	public String getTitleText() {
		return title;
	}

	public String getEntityId() {
		return entityId;
	}

	public Link(String title, String textId) {
		// The default constructor runs first so key and extraFlags get their defaults, then the
		// title and entity id are set.
		this();
		this.title = title;
		this.entityId = textId;

	}

	public static final class Columns {
		public static String id = "ID";
		public static String title = "TITEL";
		public static String url = "URL";
	}

}
