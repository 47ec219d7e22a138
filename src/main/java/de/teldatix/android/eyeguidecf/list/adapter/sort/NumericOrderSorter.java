package de.teldatix.android.eyeguidecf.list.adapter.sort;

import de.teldatix.android.eyeguidecf.company.query.CompanyQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;

import java.util.ArrayList;

// For numeric sort orders on stand lists, adds each stand's sort-order variant before sorting
// and removes entries with duplicate keys afterwards.
public class NumericOrderSorter extends SectionSortAdapter {

    public NumericOrderSorter(boolean useIndex) {
        super(useIndex);
    }

    @Override
    protected void sortItems(ArrayList<Item> items, SectionEntry sectionEntry) {
        // Set only when extra stands were added, so duplicates are removed only then.
        boolean merge_extension_stand = false;
        switch (sectionEntry.getSortMode()) {
            // Both numeric modes share one path. The fall-through into default only reaches its
            // break.
            case S_ORDER_NUMERICS_LAST:
            case S_ORDER_NUMERICS_FIRST:
                // for stand groups that are not company queries with stands,
                // add the sort-order variant of each stand that has one
                if (sectionEntry.getGroup().getItemClass() == Stand.class &&
                        (!(sectionEntry.getGroup() instanceof CompanyQuery) ||
                                !((CompanyQuery) sectionEntry.getGroup()).hasStands())) {

                    ArrayList<Stand> additional = new ArrayList<>();
                    for (int i = 0; i < items.size(); ++i) {
                        // Items are stands here because the group's uuid is Stand.class. A stand
                        // with no sort-order variant yields null.
                        Stand s = ((Stand) items.get(i)).withSortOrder();
                        if (s != null) {
                            additional.add(s);
                        }
                    }
                    // Variants are added only when some, but not all, stands have one. With 10
                    // stands and 3 variants, 13 items are sorted.
                    if (!additional.isEmpty() && additional.size() < items.size()) {
                        items.addAll(additional);
                        merge_extension_stand = true;
                    }
                }
            default:
                break;
        }

        // Sorting must come first, because the removal below compares only neighbours.
        super.sortItems(items, sectionEntry);

        // remove duplicates created above
        if (merge_extension_stand) {
            Stand last = null;
            for (int i = 0; i < items.size(); ++i) {
                Stand s = (Stand) items.get(i);
                // Of neighbours with equal keys, the first in sorted order stays. Keys A, A, B
                // become A, B, and --i rechecks the shifted index.
                if (last != null && s.getKey().equals(last.getKey())) {
                    items.remove(i);
                    --i;
                } else {
                    last = s;
                }
            }
        }
    }
}
