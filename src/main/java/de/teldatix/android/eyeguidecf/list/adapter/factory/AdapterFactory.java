package de.teldatix.android.eyeguidecf.list.adapter.factory;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.guide2015.view.SectionItem;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ItemAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;

import java.util.ArrayList;

/**
 * Creates the list adapter for the rows a SectionBuilder has sorted, separators included.
 */
public interface AdapterFactory {

    SectionedListAdapter create(ItemAdapter baseAdapter, ArrayList<Item> items, int viewTypeCount,
                                SectionItem[] sections, Integer[] sectionStarts);
}
