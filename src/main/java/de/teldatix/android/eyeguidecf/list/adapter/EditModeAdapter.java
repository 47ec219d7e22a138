/*
 * Extends the sectioned adapter so each row keeps its id while items are swapped, and adds an edit
 * mode for rows. The constructor maps each item's uuid to its starting index, and getItemId
 * returns that index as the row's stable id. enterEditMode stores a touch listener and forces a
 * rebind. onBind then turns favorite controls on or off for FavoritableHolder rows, and
 * onItemTouch passes touches to the stored listener only while edit mode is on. swapItems
 * exchanges two non-separator items in the shared list.
 */
package de.teldatix.android.eyeguidecf.list.adapter;

import android.view.MotionEvent;
import android.view.View;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.guide2015.view.SectionItem;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.BaseHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.FavoritableHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SectionedListAdapter with support for item swapping and position independant item ids.
 * Items must implement the Item interface and have unique uuids over all added sections and items.
 */
public class EditModeAdapter extends SectionedListAdapter implements EditModeControl, TouchListener, ItemAdapter.OnBindListener {
    boolean editMode;
    private TouchListener touchListener;
    /**
     * Maps each uuid to its index at construction and is never updated by swaps, so an id follows
     * its item rather than its position; with duplicate uuids the later index wins.
     */
    private HashMap<String, Integer> positionByKey;

    public EditModeAdapter(ItemAdapter factory, ArrayList<Item> items, int viewTypeCount, SectionItem[] sections, Integer[] sectionStarts) {
        super(factory, items, viewTypeCount, sections, sectionStarts);
        // Registers this adapter as the factory's bind callback, which sets the edit-mode tag that
        // isEditTagged reads.
        viewFactory.setOnBindListener(this);
        positionByKey = new HashMap<>();
        for (int p = 0; p < items.size(); ++p) {
            positionByKey.put(this.getItemKey(items.get(p)), p);
        }
        editMode = false;
    }

    private String getItemKey(Item item) {
        return item.getUuid();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    // Return position independent id of item
    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= positionByKey.size()) {
            return -1;
        }

        // Example: after swapItems(2, 5), the item now at position 5 still returns id 2.
        Item i = (Item) getItem(position);
        return (long) positionByKey.get(getItemKey(i));
    }

    @Override
    public int getSectionForPosition(int position) {
        if (sectionStarts == null || sectionStarts.length < 2) {
            return 0;
        }

        if (position < sectionStarts[0]) {
            return 0;
        }

        int i = 0;
        // Finds the i where sectionStarts[i] <= position < sectionStarts[i+1]; with starts {0, 5,
        // 9}, position 7 gives 1, and position 12 falls through to 2.
        while (i < sectionStarts.length - 1) {
            if (position >= sectionStarts[i] && position < sectionStarts[i + 1]) {
                return i;
            }
            i++;
        }

        return sectionStarts.length - 1;
    }

    // Expects tag to be set by onBind callback
    private boolean isEditTagged(View view) {
        Object tag = view.getTag(R.id.list_item_edit_mode);
        return tag != null && (boolean) tag;
    }

    @Override
    public void enterEditMode(TouchListener tl) {
        touchListener = tl;
        editMode = true;
        notifyDataSetChanged();
    }

    @Override
    public void exitEditMode() {
        editMode = false;
        notifyDataSetChanged();
    }

    @Override
    public void onItemTouch(View view, MotionEvent event) {
        if (!editMode) {
            return;
        }

        touchListener.onItemTouch(view, event);
    }

    @Override
    public boolean swapItems(int from, int to) {
        Item i1 = items.get(from);
        Item i2 = items.get(to);

        // Separator rows are never moved: the list stays unchanged and false is returned.
        if (viewFactory.isSeparatorType(viewFactory.getItemViewType(i1)) || viewFactory.isSeparatorType(viewFactory.getItemViewType(i2))) {
            return false;
        }

        items.set(from, i2);
        items.set(to, i1);
        notifyDataSetChanged();
        return true;
    }

    @Override
    public void onBind(BaseHolder holder, View view, Item item) {
        if (holder instanceof FavoritableHolder) {
            // The tag records the state a view was last put in, so recycled views already in that
            // state are left alone and enable or disable runs only on a change.
            if (editMode && !isEditTagged(view)) {
                view.setTag(R.id.list_item_edit_mode, true);

                ((FavoritableHolder) holder).enableFavorite(this);
            } else if (!editMode && isEditTagged(view)) {
                view.setTag(R.id.list_item_edit_mode, false);

                ((FavoritableHolder) holder).disableFavorite();
            }
        }
    }
}
