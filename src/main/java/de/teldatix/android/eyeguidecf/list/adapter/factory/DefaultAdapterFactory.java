/*
 * Builds a SectionedListAdapter straight from the sorted rows, the section headers and their start
 * positions that a caller passes in, handing every argument through unchanged and in the same
 * order.
 */
package de.teldatix.android.eyeguidecf.list.adapter.factory;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.guide2015.view.SectionItem;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ItemAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;

import java.util.ArrayList;

/**
 * The plain sectioned list.
 */
public class DefaultAdapterFactory implements AdapterFactory {

    @Override
    public SectionedListAdapter create(ItemAdapter baseAdapter, ArrayList<Item> items, int viewTypeCount,
                                       SectionItem[] sections, Integer[] sectionStarts) {
        return new SectionedListAdapter(baseAdapter, items, viewTypeCount, sections, sectionStarts);
    }
}
