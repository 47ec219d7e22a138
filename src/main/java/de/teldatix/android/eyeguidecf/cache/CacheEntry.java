package de.teldatix.android.eyeguidecf.cache;

/**
 * A pair of counters under a key: for favourites the checked (page) and completed (count)
 * entries of one type, for chats the unread messages (count) of one contact.
 */
public class CacheEntry {

    private final Integer page;
    private final Integer count;
    private final String key;

    public CacheEntry(Integer page, Integer count, String key) {
        this.page = page;
        this.count = count;
        this.key = key;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getCount() {
        return count;
    }

    /** both counters together, e.g. all favourites of a type */
    public int getValue() {
        return page + count;
    }

    public String getKey() {
        return key;
    }
}
