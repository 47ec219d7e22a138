/*
 * Holds one word statistic read from a cursor: a WORD text, a NUM_DISTINCT count and a CODE, with
 * fallbacks of empty string or 0. Each instance gets a random UUID key, and copy duplicates the
 * three fields through the copy constructor.
 */
package de.teldatix.android.eyeguidecf.provider;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

import java.util.UUID;

/**
 * A word count.
 */
public final class WordCount extends AbstractItem {
    private String word;
    private Integer distinctCount;
    private String code;

    public WordCount() {
        // A random key keeps new instances apart in key-based comparisons; fromCursor does not
        // replace it with anything from the row.
        key = UUID.randomUUID().toString();
        word = "";
        distinctCount = 0;
        code = "";
    }

    /**
     * Returns this, so a new instance can be filled and used in one expression.
     */
    public WordCount fromCursor(Cursor cursor){
        code = CursorValues.getString(cursor,"CODE","");
        distinctCount =  CursorValues.getInteger(cursor,"NUM_DISTINCT",0);
        word = CursorValues.getString(cursor,"WORD","");
        return this;
    }

    @Override
    public Item copy() {
        return new WordCount(this);
    }

    @Override
    public String getTitle() {
        return "";
    }


    public Integer getDistinctCount(){
        return distinctCount;
    }

    public String getWord() {
        return word;
    }

    protected WordCount(WordCount source) {
        super(source);

        this.word = source.word;
        this.distinctCount = source.distinctCount;
        this.code = source.code;
    }
}
