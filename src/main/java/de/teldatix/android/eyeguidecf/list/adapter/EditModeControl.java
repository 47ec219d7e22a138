/*
 * A list adapter contract that adds item swapping and entering and leaving an edit mode.
 */
package de.teldatix.android.eyeguidecf.list.adapter;

import android.widget.ListAdapter;

public interface EditModeControl extends ListAdapter {
    boolean swapItems(int from, int to);

    void enterEditMode(TouchListener tl);

    void exitEditMode();
}
