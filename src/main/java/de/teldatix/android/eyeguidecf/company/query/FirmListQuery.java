/*
 * Narrows the stands from the theme source to those whose parent id equals the id of some company
 * from the filter source, and keeps the theme source's order. Both sources load with the same
 * mode. An empty result from either source ends the work early with an empty list. The row count
 * handed to the database layer is taken from that filtered list, not computed in SQL.
 */
package de.teldatix.android.eyeguidecf.company.query;

import de.teldatix.android.eyeguidecf.data.cache.base.BaseRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.base.QueryProvider;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;

import java.util.ArrayList;
import java.util.HashSet;

public class FirmListQuery extends BaseRepository implements QueryProvider {
    final CompanyFilterQuery firstSource;
    final ThemeCompanyQuery secondSource;

    public FirmListQuery(CompanyFilterQuery t, ThemeCompanyQuery r) {
        firstSource = t;
        secondSource = r;
    }

    @Override
    public ArrayList<Item> findAll(LoadMode mode) {
        final ArrayList<Item> stands = new ArrayList<>();

        final ArrayList<Item> firsts = firstSource.findAll(mode);

        // If the filter source returns null or nothing, the theme source is never queried.
        if (firsts == null || firsts.isEmpty()) {
            return stands;
        }

        final ArrayList<Item> seconds = secondSource.findAll(mode);

        if (seconds == null || seconds.isEmpty()) {
            return stands;
        }

        // A hash set makes each parent lookup constant time, and duplicate company ids collapse
        // into one entry.
        final HashSet<String> parentStandIds = new HashSet<>();

        for (Item e : firsts) {
            final String id = e.getId();

            parentStandIds.add(id);
        }


        for (Item s : seconds) {

            // Every item from the theme source must be a Stand, or this cast throws
            // ClassCastException.
            final Stand stand = (Stand) s;

            final String parentId = stand.getParentId();

            // Example: company ids {A, B} and stand parents A, C, B keep the first and third
            // stands in that order. A null parent matches only if some company had a null id.
            if (parentStandIds.contains(parentId) ) {

                stands.add(s);
            }

        }

        return stands;
    }

    @Override
    public Item findOne(LoadMode mode, String id) {

        // Single lookup is not supported: every id yields null.
        return null;
    }

    @Override
    public BuiltQuery createQuery() {

         // need to count rows.
        ArrayList<Item> items = findAll(LoadMode.LIST);
        // The whole filtered list is loaded just to count it. Three stands give "SELECT 3 AS
        // count;" with no bound arguments.
        String query = "SELECT " + items.size() + " AS count;";
        BuiltQuery bq = new BuiltQuery(query, new String[0]);
        return bq;
    }

        @Override
    public Class getItemClass() {
        return Stand.class;
    }

}
