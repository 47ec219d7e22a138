/*
 * Collects sections for the SectionBuilder base to build, each pairing an item repository with a
 * sort order, an optional index, a filter and a section provider. addSection checks the sort order
 * against the repository's item class, then records the entry and registers the repository's item
 * classes. The three hook overrides pass progress to the entries' providers: the added section's
 * group and items, the finished result's items, and the sorted entry list.
 */
package de.teldatix.android.eyeguidecf.list.adapter.sort;

import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.list.adapter.factory.AdapterFactory;
import de.teldatix.android.eyeguidecf.list.adapter.factory.DefaultAdapterFactory;
import de.teldatix.android.eyeguidecf.sort.SortOrder;

import java.util.LinkedList;
import java.util.List;

/**
 * Sort registered Items into sections/groups for an adapter.
 * Sections can only be registered when the ItemRepository supports the requested sortorder.
 */

public class SectionSortAdapter extends SectionBuilder {


    public SectionSortAdapter(boolean useIndex, AdapterFactory factory) {
        super(useIndex, factory);
    }

    public  SectionSortAdapter(boolean useIndex) { this(useIndex, new DefaultAdapterFactory()); }

    /**
     * Records a section for the items of a repository.
     * Throws if the requested sortmode can't be applied to the repository, or if custom
     * sorting is requested without a section provider.
     *
     * @param repo
     * @param sortmode
     * @param section
     * @return this adapter
     */
    public SectionSortAdapter addSection(ItemRepository repo, SortOrder sortmode, Integer section,
                                         SectionCallback sectionFilter, SectionProvider provider) throws Exception {
        // Rejects the request before anything is recorded, so a failed call leaves entries and
        // sectionClasses unchanged.
        if(!supportsSortMode(repo.getItemClass(), sortmode)) {
            throw new Exception("Sortmode "+sortmode.toString()+" can't be applied to "+repo.getItemClass().toString());
        }

        // Checked after the repository support test, so an unsupported repository is reported
        // first.
        if(sortmode == SortOrder.CUSTOM && provider == null) {
            throw new Exception("Custom section provider must be defined in order to use custom sorting");
        }

        entries.add(new SectionEntry(repo, sortmode, section, sectionFilter, provider));
        // Every item class of the repository is added, not only the one checked above.
        for(Class key: repo.getItemClasses()) {
            sectionClasses.add(key);
        }
        return this;
    }

    public SectionSortAdapter addSection(ItemRepository repo, SortOrder sortmode, boolean useIndex,
                                         SectionCallback sectionFilter) throws Exception {
        // Maps the flag to SectionBuilder.sortIndex or NO_INDEX and passes no provider, so a
        // CUSTOM order always throws through these overloads.
        addSection(repo, sortmode, ((useIndex) ? SectionBuilder.sortIndex : SectionBuilder.NO_INDEX),
                sectionFilter, null);
        return this;
    }

    public SectionSortAdapter addSection(ItemRepository repo, SortOrder sortmode, boolean useIndex) throws Exception {
        addSection(repo, sortmode, ((useIndex) ? SectionBuilder.sortIndex : SectionBuilder.NO_INDEX),
                null, null);
        return this;
    }

    @Override
    protected void onSectionAdded(SectionEntry entry) {
        if(entry.getProvider() != null) {
            entry.getProvider().onSectionChanged(entry.getGroup(), entry.getItems());
        }
    }

    @Override
    protected void onResultReady(Result res) {
        // The field is read once, so the null check and the loop use the same list.
        LinkedList<SectionEntry> entries = this.entries;
        if(entries != null) {
            for (SectionEntry se : entries) {
                if(se.getProvider() != null) {
                    se.getProvider().onItemsAdded(res.items);
                }
            }
        }
    }

    @Override
    protected void onSectionsAdded(List<SectionEntry> entries) {
        if(entries != null) {
            for (SectionEntry se : entries) {
                if(se.getProvider() != null) {
                    // Each provider receives the whole entry list, not just its own entry.
                    se.getProvider().onEntriesSorted(entries);
                }
            }
        }
    }
}
