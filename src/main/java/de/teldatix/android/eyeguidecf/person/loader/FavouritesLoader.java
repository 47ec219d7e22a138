/*
 * Builds the favourites list from two sources. The inherited repository query supplies the stored
 * person favourites, using the PERSONEN table keyed by ID. findAll then walks the FAVOURITES table
 * in S_ORDER and splices in private contacts and networker entries, which are not PERSONEN rows.
 * Each spliced entry is placed after the person favourite that precedes it in that order. Private
 * contacts are fetched from SyncManager, and networkers are parsed from JSON stored in the TITLE
 * column.
 */
package de.teldatix.android.eyeguidecf.person.loader;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.FavouritesRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb.FavouritesTable;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.PermissionRequests;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesLoader extends FavouritesRepository {

    /**
     * When true, findAll skips the person favourites and keeps only NETWORKER rows from
     * FAVOURITES.
     */
    protected boolean networkersOnly = false;

    /**
     * Linear search for the first item whose key equals id. PersonWithPhoto items are passed over,
     * so a spliced private contact is never taken as the anchor; returns -1 when nothing matches.
     */
    private int indexOfEntity(ArrayList<Item> items, String id) {
        for (int i = 0; i < items.size(); ++i) {
            Item item = items.get(i);
            if (item.getKey().equals(id) && !(item instanceof PersonWithPhoto))
                return i;
        }
        return -1;
    }

    /**
     * Reads id, type, the TITLE payload and order of each favourite, sorted by S_ORDER, so findAll
     * meets the entries in display order.
     */
    private BuiltQuery buildFavouritesQuery() {
        final QueryBuilder builder = new QueryBuilder();

        builder.selectColumns(new String[]{
            "ENTITY_ID",
            "ENTITY_TYPE",
            "TITLE",
            "S_ORDER"});
        builder.fromTable("FAVOURITES");

        // private contacts, plus persons and networkers whose state is 4 or 8
        builder.where();
        builder.qualifiedEquals("FAVOURITES", "ENTITY_TYPE", EntityType.PRIVATE_CONTACT.toString());
        builder.or();
        // This outer group keeps the type test and the state test together, so the preceding OR
        // with private contacts applies to the combined condition as a whole.
        builder.appendToken("(");
            builder.appendToken("(");
                builder.qualifiedEquals("FAVOURITES", "ENTITY_TYPE", EntityType.PERSON.toString());
                builder.or();
                builder.qualifiedEquals("FAVOURITES", "ENTITY_TYPE", EntityType.NETWORKER.toString());
            builder.appendToken(")");
            builder.and();
            builder.appendToken("(");
            builder.qualifiedBitMask("FAVOURITES", "STATE", 4);
            builder.or();
            builder.qualifiedBitMask("FAVOURITES", "STATE", 8);
            // Closes the state group and the outer group together.
            builder.appendToken("))");

        builder.orderByColumn("FAVOURITES", "S_ORDER");

        return builder.build();
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        // Single favourites cannot be looked up by id; any such call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getItemClass() {
        return PersonItem.class;
    }

    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        // LIST mode selects the short person column set; every other mode selects the detail set.
        return  buildDefaultFavouriteQuery(mode == LoadMode.LIST ? PersonLoader.LIST_COLUMNS : PersonLoader.DETAIL_COLUMNS, "PERSONEN", "ID").build();
    }

    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        PersonItem person;
        // Only LIST reads list columns here; any other mode reads detail columns, which matches
        // the column choice in buildQuery.
        if (mode == LoadMode.LIST)
            person = new PersonItem().readList(cursor);
        else
            person = new PersonItem().readDetail(cursor);

        return person;
    }

    @Override
    public Collection<Class> getItemClasses() {
        // Contact is listed as well, because findAll returns networker Contact objects mixed in
        // with persons.
        ArrayList<Class> keyClasses = new ArrayList<>();
        keyClasses.add(PersonItem.class);
        keyClasses.add(Contact.class);
        return keyClasses;
    }

    @Override
    public ArrayList<Item> findAll(LoadMode mode) {
        ArrayList<Item> items = null;

        if (!networkersOnly) {
            items = super.findAll(LoadMode.LIST);
        }

        // A null from the repository, or skipping it for networkersOnly, becomes an empty list so
        // the inserts below can run.
        if (items == null)
            items = new ArrayList<>();

        BuiltQuery query = buildFavouritesQuery();

        Cursor cursor = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        // If the favourites query yields no cursor, only the person favourites are returned.
        if (cursor == null)
            return items;

        // if there are the same count of favourites as there count of
        // favourites in the database, the order and all items are correct.
        // If not there are entities where we have to find a proper position
        // to insert them into the findAll result list
        if (cursor.getCount() == items.size()) {
            cursor.close();
            return items;
        }

        // pos is where the next non-person entry goes. Example: FAVOURITES rows P1, C1 (private
        // contact), P2 with items [P1, P2]. P1 is found at 0, so pos becomes 1. C1 is inserted at
        // 1, giving [P1, C1, P2], and pos becomes 2. P2 is then found at 2, so pos becomes 3.
        int pos = 0;
        while (cursor.moveToNext()) {
            final String entityId = CursorValues.getString(cursor, "ENTITY_ID", "");
            final String entityType = CursorValues.getString(cursor, "ENTITY_TYPE", "");
            // Rows with an empty id or type are ignored.
            if (!TextUtils.isEmpty(entityId) && !TextUtils.isEmpty(entityType)) {
                if (networkersOnly && !EntityType.NETWORKER.toString().equals(entityType))
                    continue;

                // Without contact-read permission a private-contact row falls through to the last
                // branch, which can only move pos.
                if (EntityType.PRIVATE_CONTACT.toString().equals(entityType) &&
                        PermissionRequests.hasReadContacts(EyeGuideCFApp.getInstance().getApplicationContext())) {
                    // now add private contact items at the right view position
                    final PersonWithPhoto personItem = SyncManager.getInstance().getContact(entityId);
                    if (personItem != null) {
                        items.add(pos, personItem);
                        pos++;
                    } else {
                        // cleanup DB
                        BuiltQuery cleanup;
                        // A favourite whose contact SyncManager no longer returns is deleted from
                        // the table.
                        cleanup = FavouritesTable.deleteFavouriteById(PersonWithPhoto.class, entityId);

                        Database.getInstance().execSqlWithArgs(cleanup.getSql(), cleanup.getArgs());
                    }
                } else if (EntityType.NETWORKER.toString().equals(entityType)) {
                    // A networker's data is the JSON in TITLE; a row that fails to parse is
                    // logged, left out, and pos stays unchanged.
                    final String title = CursorValues.getString(cursor, "TITLE", "");
                    try {
                        Contact contact = Contact.fromJson(new JSONObject(title));
                        items.add(pos, contact);
                        pos++;
                    } catch (JSONException e) {
                        AppLogger.logException(e);
                    }
                } else {
                    // Any other row (a person) moves pos to just after that item when it is
                    // present in the list.
                    final int index = indexOfEntity(items, entityId);
                    if (index != -1) {
                        // following entries go after the item already in the list
                        pos = index + 1;
                    }
                }
            }
        }
        cursor.close();

        return items;
    }

}
