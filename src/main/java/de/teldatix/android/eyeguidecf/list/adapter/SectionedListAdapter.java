/*
 * Feeds a list view from a list of items and hands view creation and type lookup to an item view
 * factory; it also reports section positions through SectionIndexer. Sections are two parallel
 * arrays: titles, and the index where each section starts. Row ids are plain positions, and the
 * factory's view types are renumbered densely in order of first use.
 */
package de.teldatix.android.eyeguidecf.list.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.guide2015.view.SectionItem;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ItemAdapter;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ListItemAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * List adapter for items split into sections; views are created by an ItemAdapter.
 */
public class SectionedListAdapter extends BaseAdapter implements SectionIndexer {
    protected int viewTypeCount;
    protected List<Item> items;
    protected ItemAdapter viewFactory;
    protected SectionItem[] sections;
    protected Integer[] sectionStarts;
    private Integer nextTypeId;
    /**
     * Indexed by the factory's raw view type; each slot holds the dense id given to that type, or
     * null until the type is first seen.
     */
    private final Integer[] typeIds;

    public SectionedListAdapter(ItemAdapter factory, List<Item> items, int viewTypeCount) {
        this(factory, items, viewTypeCount, null, null);
    }

    public SectionedListAdapter(ItemAdapter factory, List<Item> items, int viewTypeCount, SectionItem[] sections, Integer[] sectionStarts) {
        this.items = items;
        this.viewTypeCount = viewTypeCount;
        this.sections = sections;
        this.sectionStarts = sectionStarts;
        if (factory == null) {
            factory = new ListItemAdapter();
        }
        this.viewFactory = factory;

        // Sized by the factory's type count, so every raw type the factory returns must be below
        // that count.
        typeIds = new Integer[viewFactory.getViewTypeCount()];
        Arrays.fill(typeIds, null);
        nextTypeId = 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Maps the factory's view types to consecutive ids in order of first use
    @Override
    public int getItemViewType(int i) {
        int t = viewFactory.getItemViewType(items.get(i));
        // Example: if the first rows have raw types 3 and then 1, type 3 maps to 0 and type 1 to
        // 1. Android requires these ids to be below getViewTypeCount, which is the count passed to
        // the constructor.
        if (typeIds[t] == null) {
            typeIds[t] = nextTypeId;
            nextTypeId++;
        }
        return typeIds[t];
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns -1 when there are no sections or the index is outside the array.
        return (sectionStarts != null && section >= 0 && section < sectionStarts.length) ? sectionStarts[section] : -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return viewFactory.createHolder(items.get(position), convertView, parent).getItemView();
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public boolean isEmpty() {
        // Also reports empty when fewer than one view type was given, even if items exist.
        return (items == null || items.isEmpty() || viewTypeCount < 1);
    }
}
