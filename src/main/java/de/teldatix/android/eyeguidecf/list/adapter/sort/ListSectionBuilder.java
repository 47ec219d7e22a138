/*
 * Concrete SectionBuilder that passes each stage of list building to a SectionCallback: the loaded
 * items per repository, the full entry list before validation, and the final flattened item list.
 * Groups added with addGroup have no sort order and no section index, so their items appear in
 * load order without section headers.
 */
package de.teldatix.android.eyeguidecf.list.adapter.sort;

import de.teldatix.android.eyeguidecf.list.adapter.factory.AdapterFactory;
import de.teldatix.android.eyeguidecf.list.adapter.factory.DefaultAdapterFactory;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;

import java.util.List;

/**
 * Utility class to create single stores sorted lists. A callback gives you access to sorted items.
 * 
 */
public final class ListSectionBuilder extends SectionBuilder {

    final SectionCallback callback;

    public ListSectionBuilder(boolean showHeaders, SectionCallback callback) {
        this(showHeaders, callback, new DefaultAdapterFactory());
    }

    public ListSectionBuilder(boolean showHeaders, SectionCallback callback, AdapterFactory factory) {
        super(showHeaders, factory);
        this.callback = callback;
    }

    /**
     * Entries must be added before createAdapterFor loads data; the new entry uses NONE and
     * NO_INDEX, which leaves its items unsorted and without headers.
     */
    public void addGroup(ItemRepository group) {
        entries.add(new SectionEntry(group));
    }

    @Override
    protected void onSectionAdded(SectionEntry entry) {
        callback.onSectionChanged(entry.getGroup(), entry.getItems());
    }

    @Override
    protected void onResultReady(Result ar) {
        callback.onItemsAdded(ar.items);
    }

    @Override
    protected void onSectionsAdded(List<SectionEntry> entries) {
        // The callback runs before validation, so any sort mode or comparator it sets on these
        // entries is what gets checked below.
        callback.onEntriesSorted(entries);
        for (SectionEntry entry : entries) {
            if (!supportsSortMode(entry.getGroup().getItemClass(), entry.getSortMode())) {
                throw new RuntimeException("Sortmode " + entry.getSortMode().toString() + " can't be applied to " + entry.getGroup().getItemClass().toString());
            }
            if (entry.getSortMode() == SortOrder.CUSTOM && entry.getComparator() == null) {
                throw new RuntimeException("Custom section provider must be defined in order to use custom sorting");
            }
            // The registered class goes into sectionClasses, whose size decides in collectSections
            // whether type headers appear and where sectionCount starts.
            sectionClasses.add(entry.getGroup().getItemClass());
        }
    }
}
