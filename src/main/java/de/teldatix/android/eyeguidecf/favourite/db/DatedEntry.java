/*
 * A cache entry that also carries a date, set once in the constructor next to the type, local type
 * and id.
 */
package de.teldatix.android.eyeguidecf.favourite.db;

import java.util.Date;

import de.teldatix.android.eyeguidecf.cache.CacheEntry;

public final class DatedEntry extends CacheEntry {

    private final Date date;

    public DatedEntry(Integer type, Integer localType, String id, Date date) {
        super(type, localType, id);
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}
