/*
 * An Answer item holds a key and a description, filled from one cursor row by load. copy goes
 * through the copy constructor, which leaves the inherited fields to the superclass and copies
 * description itself.
 */
package de.teldatix.android.eyeguidecf.data.store.repository.answer;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

public class Answer extends AbstractItem {

    private String description;

    /**
     * Create a new (empty) answer
     */
    public Answer() {
        key = "";
        description = "";
    }

    /**
     * Reads the columns ID and BESCHREIBUNG of the current cursor row into key and description.
     * Returns this, so AnswerLoader can map and return it in one step.
     */
    public Answer load(Cursor cursor) {

        key = CursorValues.getString(cursor, "ID", "");
        description = CursorValues.getString(cursor, "BESCHREIBUNG", "");
        return this;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public Item copy() {
        return new Answer(this);
    }

    public String getDescription () {
        return description;
    }

    public Answer(Answer other) {
        super(other);
        description = other.description;
    }
}
