/*
 * Lists external resources that have a matching row in the download table, mapping each row to an
 * EntityResource carrying the row's entity id and type. The join is written as a two-table FROM
 * plus an equality in WHERE. Lookup by id is not provided and returns null.
 */
package de.teldatix.android.eyeguidecf.resources;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.data.cache.base.CursorItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.data.sync.DownloadDb;

public class EntityResourceQuery extends CursorItemRepository {

    /**
     * Built once when the class loads, using the download table name at that moment. ID is taken
     * only from EXTERNE_RESSOURCEN, so the download table's ID does not appear as a second ID
     * column. The last two columns are the ones EntityResource.loadFromCursor reads.
     */
    public static final String columns = 
            CursorValues.qualify("EXTERNE_RESSOURCEN", "ID") + "," +
            CursorValues.qualify("EXTERNE_RESSOURCEN", "NAME") + "," +
            CursorValues.qualify("EXTERNE_RESSOURCEN", "GROESSE") + "," +
            CursorValues.qualify("EXTERNE_RESSOURCEN", "THUMBNAIL") + "," +
            CursorValues.qualify("EXTERNE_RESSOURCEN", "URL") + "," +
            CursorValues.qualify(DownloadDb.getTableName(), "ENTITY_ID") + "," +
            CursorValues.qualify(DownloadDb.getTableName(), "ENTITY_TYPE");

    @Override
    protected Item mapCursor(final LoadMode loadMode, final Cursor cursor) {
        return new EntityResource().loadFromCursor(cursor);
    }

    @Override
    protected BuiltQuery buildQueryById(final LoadMode loadMode, final String id) {
        // No single-row query exists for this repository.
        return null;
    }

    @Override
    protected BuiltQuery buildQuery(final LoadMode loadMode) {
        final QueryBuilder builder = new QueryBuilder();
        builder.selectRaw(columns);
        // Listing both tables gives every pairing of their rows. The WHERE equality below cuts
        // that to an inner join.
        builder.fromTable("EXTERNE_RESSOURCEN, " + DownloadDb.getTableName());
        builder.where();
        // Only resources whose ID also occurs in the download table survive. Resource IDs 1 and 2
        // with a download row only for 2 give one result.
        builder.appendToken(CursorValues.qualify("EXTERNE_RESSOURCEN", "ID"));
        builder.appendToken("=");
        builder.appendToken(CursorValues.qualify(DownloadDb.getTableName(), "ID"));
        return builder.build();
    }

    @Override
    public Class getItemClass() {
        return EntityResource.class;
    }
}
