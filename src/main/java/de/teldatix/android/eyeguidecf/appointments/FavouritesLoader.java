/*
 * Assembles the favourites list: lecture favourites come from the inherited favourite query on
 * VORTRAEGE, then private calendar talks and company appointments are inserted among them in
 * S_ORDER order. findAll walks the FAVOURITES rows in order and keeps an insertion index. A
 * lecture row moves the index to just after that lecture, and a private talk or appointment row is
 * inserted at the index, which then advances. Favourite rows for appointments that no longer exist
 * are logged and deleted from the database during the walk.
 */
package de.teldatix.android.eyeguidecf.appointments;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.FavouritesRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.PermissionRequests;

import java.util.ArrayList;

public final class FavouritesLoader extends FavouritesRepository {

    //CHECKSTYLE:OFF

    private int indexOfEntityById(ArrayList<Item> items, String entityId) {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.getKey().equals(entityId) &&
                    !(item instanceof PrivateTalk) && !(item instanceof CompanyAppointment))
                return i;
        }
        return -1;
    }

    private BuiltQuery buildFavouritesQuery() {
        // The resulting condition is ENTITY_TYPE = private talk OR ENTITY_TYPE = company
        // appointment OR (ENTITY_TYPE = talk AND (STATE = 4 OR STATE = 8)), and the final "))"
        // closes both opened groups.
        QueryBuilder qb = new QueryBuilder();
        qb.selectColumns(new String[]{"ENTITY_ID", "ENTITY_TYPE", "S_ORDER"});
        qb.fromTable("FAVOURITES");
        qb.where();
        qb.qualifiedEquals("FAVOURITES", "ENTITY_TYPE", EntityType.PRIVATE_TALK.toString());
        qb.or();
        qb.qualifiedEquals("FAVOURITES", "ENTITY_TYPE", EntityType.COMPANY_APPOINTMENT.toString());
        qb.or();
        qb.appendToken("(");
        qb.qualifiedEquals("FAVOURITES", "ENTITY_TYPE", EntityType.TALK.toString());
        qb.and();
        qb.appendToken("(");
        qb.qualifiedEquals("FAVOURITES", "STATE", Integer.valueOf(4));
        qb.or();
        qb.qualifiedEquals("FAVOURITES", "STATE", Integer.valueOf(8));
        qb.appendToken("))");
        qb.orderByColumn("FAVOURITES", "S_ORDER");
        return qb.build();
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        // Favourites cannot be loaded by ID through this loader; the call always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getItemClass() {
        return Lecture.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        // List mode selects the list columns and every other mode selects the detail columns,
        // matching what mapCursor reads.
        return buildDefaultFavouriteQuery(mode == LoadMode.LIST ? LectureQuery.listColumns :
                LectureQuery.detailColumns, "VORTRAEGE", "ID").build();
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        Lecture item;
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
    public ArrayList<Item> findAll(LoadMode mode) {
        // Lectures are always loaded in LIST form whatever mode is requested, while appointments
        // below use the requested mode.
        ArrayList<Item> items = super.findAll(LoadMode.LIST);
        if (items == null) {
            items = new ArrayList<Item>();
        }
        // All appointments are fetched once so that each favourite row can be matched by key in
        // memory instead of with one query per row.
        ArrayList<Item> companyAppointments = new CompanyAppointmentLoader().findAll(mode);
        BuiltQuery qb = buildFavouritesQuery();
        Cursor c = Database.getInstance().rawQuery(qb.getSql(), qb.getArgs());
        // Insertion position for the next non-lecture item; starting at 0 puts items that come
        // before any known lecture at the front.
        int index = 0;
        if (c != null) {
            // When the favourites rows number exactly as many as the lectures already loaded, the
            // list is returned without merging anything.
            if (c.getCount() == items.size()) {
                c.close();
                return items;
            }
            while (c.moveToNext()) {
                String entityId = CursorValues.getString(c, "ENTITY_ID", "");
                String type = CursorValues.getString(c, "ENTITY_TYPE", "");
                if (TextUtils.isEmpty(entityId) || TextUtils.isEmpty(type)) {
                    continue;
                }
                // Private talks are only read when the calendar permission is granted; otherwise
                // their rows are skipped and nothing is inserted.
                if (EntityType.PRIVATE_TALK.toString().equals(type) && PermissionRequests.hasReadCalendar(EyeGuideCFApp.getInstance().getApplicationContext())) {
                    PrivateTalk privateTalk = SyncManager.getInstance().getCalendarEvent(entityId);
                    if (privateTalk != null) {
                        // Example: items [L1, L2] and rows A1, L1, P1 in order: A1 goes in at 0,
                        // giving [A1, L1, L2] with index 1; L1 is found at 1, so index becomes 2;
                        // P1 goes in at 2, giving [A1, L1, P1, L2].
                        items.add(index, privateTalk);
                        index++;
                    }
                } else if (EntityType.COMPANY_APPOINTMENT.toString().equals(type)) {
                    boolean found = false;
                    for (Item item : companyAppointments) {
                        CompanyAppointment appointment = (CompanyAppointment)item;
                        if (entityId.equals(appointment.getKey())) {
                            items.add(index, appointment);
                            index++;
                            found = true;
                            break;
                        }
                    }
                    // A favourite that points to no loaded appointment has its row deleted, so the
                    // lookup does not fail again on later loads.
                    if (!found) {
                        AppLogger.error("company appointment not found: " + entityId);
                        BuiltQuery qbDelete = FavouriteDb.FavouritesTable.deleteFavouriteById(CompanyAppointment.class, entityId);
                        Database.getInstance().execSqlWithArgs(qbDelete.getSql(), qbDelete.getArgs());
                    }
                } else {
                    // A talk row only moves the insertion point to just after its lecture; a
                    // lecture that is not in the list leaves the index unchanged.
                    int indexFound = indexOfEntityById(items, entityId);
                    if (indexFound != -1) {
                        index = indexFound + 1;
                    }
                }
            }
            // The early return above closes the cursor as well, so every path that opens it also
            // closes it.
            c.close();
        }

        return items;
    }

    // CHECKSTYLE:ON
}
