package de.teldatix.android.eyeguidecf.entitylist;

import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;

public final class ListHelper {

    public static boolean canFastScroll(SectionedListAdapter adapter) {

        int count = adapter.getCount();
        // Fast scrolling needs at least 20 rows: 20 / 2 = 10 passes, but 19 / 2 = 9 does not.
        int comparisonCount = count / 2;

        // fast scrolling needs sections and enough items in the list
        return adapter.getSections() != null && adapter.getSections().length > 0 && comparisonCount >= 10;
    }
}
