package de.teldatix.android.eyeguidecf.list.adapter.sort;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;

import java.util.List;

/**
 * ListSectionBuilder calls onSectionChanged for each loaded entry, then onEntriesSorted, and
 * onItemsAdded every time an adapter is built.
 */
public interface SectionCallback {
    /**
     * Called after all entries have been populated with their items
     * 
     * @param entries
     *            the populated entries
     */
    void onEntriesSorted(List<SectionEntry> entries);

    /**
     * Called after a section has loaded its items
     * 
     * @param group
     *            the repository of the section
     * @param list
     *            the loaded items
     */
    void onSectionChanged(ItemRepository group, List<Item> list);

    /**
     * Called when the adapter is built from the items. Those items can be fed into a real adapter
     * 
     * @param list
     *            the list of items assinged to sections
     */
    void onItemsAdded(List<Item> list);
}
