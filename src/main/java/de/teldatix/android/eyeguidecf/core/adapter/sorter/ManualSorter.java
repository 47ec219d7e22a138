package de.teldatix.android.eyeguidecf.core.adapter.sorter;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.guide2015.view.SectionItem;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ItemAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.EditModeAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.factory.AdapterFactory;

import java.util.ArrayList;

/**
 * For the manual order of favourites: the rows keep their saved order and can be dragged in
 * edit mode.
 */
public class ManualSorter implements AdapterFactory {

    @Override
    public SectionedListAdapter create(ItemAdapter baseAdapter, ArrayList<Item> items, int viewTypeCount,
                                       SectionItem[] sections, Integer[] sectionStarts) {
        return new EditModeAdapter(baseAdapter, items, viewTypeCount, sections, sectionStarts);
    }
}
