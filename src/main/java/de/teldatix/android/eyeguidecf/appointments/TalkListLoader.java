/*
 * Lists favourite lectures from VORTRAEGE with the list columns, restricting the inherited
 * favourite query to the single state value 8. mapCursor reads either list or detail fields
 * depending on the load mode.
 */
package de.teldatix.android.eyeguidecf.appointments;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.FavouritesRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;

public final class TalkListLoader extends FavouritesRepository {

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        Lecture item;
        // LIST mode reads only the list fields; every other mode reads the detail fields.
        if (mode == LoadMode.LIST) {
            item = new Lecture();
            item.readListFields(cursor);
        } else {
            item = new Lecture();
            item.readDetails(cursor);
        }
        return item;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        // Loading by ID is not offered; the call always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getItemClass() {
        return Lecture.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        // The list columns are chosen in every mode, and the int array holds the favourite state
        // values the query admits.
        return buildFavouriteQuery(LectureQuery.listColumns, "VORTRAEGE", "ID",
                new int[]{8}).build();
    }
}
