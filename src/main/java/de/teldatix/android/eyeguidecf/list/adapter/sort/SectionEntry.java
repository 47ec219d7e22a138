/*
 * Holds one section's configuration for SectionBuilder: the repository that supplies its items,
 * its sort order, the index that decides whether headers are built, and the SectionProvider used
 * for sorting and labels. The item list stays null until the builder loads or filters data into
 * it. copy() yields an entry with the same configuration but no items or callback, which
 * createAdapter then fills with filtered items.
 */
package de.teldatix.android.eyeguidecf.list.adapter.sort;

import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Intermediate entry used to bundle business data with actions and helpers.
 * 
 */
public final class SectionEntry {
    /**
     * Null until setItems; SectionBuilder reads this field directly in collectSections and
     * createAdapter.
     */
    protected ArrayList<Item> items;
    private SectionCallback callbackProvider;
    private ItemRepository group;
    private SortOrder sortMode;
    private SectionProvider comparator;
    /**
     * Compared with the item count before headers are built; a value outside 0..size, such as
     * NO_INDEX, makes the builder append items without headers, and it must not be null because
     * those comparisons unbox it.
     */
    private Integer index;

    public SectionEntry(ItemRepository group, SortOrder sortMode, Integer index, SectionCallback provider, SectionProvider sort) {
        this.group = group;
        this.sortMode = sortMode;
        this.index = index;
        this.items = null;
        this.callbackProvider = provider;
        this.comparator = sort;
    }

    public SectionEntry(ItemRepository group) {
        this(group, SortOrder.NONE, SectionBuilder.NO_INDEX, null, null);
    }

    public SectionEntry copy() {
        return new SectionEntry(group, sortMode, index, null, comparator);
    }

    public SectionCallback getProvider() {
        return callbackProvider;
    }

    public Integer getIndex() {
        return index;
    }

    public ItemRepository getGroup() {
        return group;
    }

    public List<Item> getItems() {
        return items;
    }

    public SectionProvider getComparator() {
        return comparator;
    }

    public SortOrder getSortMode() {
        return sortMode;
    }

    public void setSortMode(SortOrder sortMode) {
        this.sortMode = sortMode;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setComparator(SectionProvider sortAndSectionProvider) {
        this.comparator = sortAndSectionProvider;
    }

    protected void setItems(ArrayList<Item> items) {
        this.items = items;
    }

}
