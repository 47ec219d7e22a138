/*
 * Orders items and names the section each one falls in, giving a key, title and label from the
 * item and its group's items.
 */
package de.teldatix.android.eyeguidecf.list.adapter.sort;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;

import java.util.Comparator;
import java.util.List;

public interface SectionProvider extends Comparator<Item> {
    String getSectionKey(List<Item> grouped, Item item);
    String getSectionTitle(List<Item> grouped, Item item);
    String getSectionLabel(List<Item> grouped, Item item);
}
