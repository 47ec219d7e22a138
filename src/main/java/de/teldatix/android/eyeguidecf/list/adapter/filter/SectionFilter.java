package de.teldatix.android.eyeguidecf.list.adapter.filter;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;

/**
 * The alpha filter for the items of one class: decides whether an item stays in its section for
 * the text typed into the list's search field.
 */
public interface SectionFilter {

    boolean matches(String query, Item item);
}
