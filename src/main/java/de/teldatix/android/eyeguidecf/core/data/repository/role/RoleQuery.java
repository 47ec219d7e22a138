/*
 * Reads roles from the ROLLEN table. buildQueryById selects every column of the row whose ID
 * equals the given id, and mapCursor builds a Role from each cursor row in any load mode.
 */
package de.teldatix.android.eyeguidecf.core.data.repository.role;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;

public class RoleQuery extends CursorItemRepository {


    @Override
    protected Item mapCursor(LoadMode mode, Cursor cursor) {
        Role role = new Role();
        role.fromCursor(cursor);

        return role;
    }

    @Override
    protected BuiltQuery buildQueryById(LoadMode mode, String id) {
        QueryBuilder qb = new QueryBuilder();

        qb.select();
        qb.appendToken("*");
        qb.fromTable("ROLLEN");
        qb.where();
        qb.columnEquals("ID",id);

        return qb.build();
    }


    @Override
    public Class getItemClass() {
        return Role.class;
    }

    /**
     * Returns null rather than a query for loading all roles, so this class builds only lookups by
     * id.
     */
    @Override
    protected BuiltQuery buildQuery(LoadMode mode) {
        return null;
    }

}
