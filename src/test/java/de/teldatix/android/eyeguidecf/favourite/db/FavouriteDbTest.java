/*
 * Checks that a favourite written through the attached favourites database survives closing and
 * reopening the shared connection. The test first writes a small content database with one company
 * row where the installed data is kept, then attaches the favourites database, inserts a favourite
 * with a built query and, after a reopen, reads it back through three different queries. The
 * shared DataStore connection is closed before and after each test, so every test opens its own.
 */
package de.teldatix.android.eyeguidecf.favourite.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb.FavouritesTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavouriteDbTest {

    // an earlier test class in the same JVM may have left the shared connection open and attached
    @Before
    @After
    public void closeDatabase() {
        DataStore.INSTANCE.close();
    }

    @Test
    public void favouriteIsStoredInAttachedDbAndReadAfterReopen() {
        // a small content database where the installed data pack keeps eyec.bin
        File eyec = StorageManager.INSTANCE.getEyecFile();
        // In a fresh test environment the folder may not exist yet, so it is created before the
        // database file is opened there.
        eyec.getParentFile().mkdirs();
        Database content = new Database();
        content.open(eyec.getAbsolutePath());
        content.execSql("CREATE TABLE FIRMEN (ID TEXT PRIMARY KEY, NAME TEXT, FLAGS INTEGER NOT NULL DEFAULT 0);");
        // The single company row with id c1 is what the favourite below refers to.
        content.execSql("INSERT INTO FIRMEN VALUES ('c1', 'Acme', 0);");
        content.close();

        FavouriteDb.attachFavouriteDb();
        // Marks entity c1 as a Stand favourite with state 4; the null arguments are left unset.
        BuiltQuery insert = FavouritesTable.insertFavourite("c1", Stand.class, null, 4, null);
        Database.getInstance().execSqlWithArgs(insert.getSql(), insert.getArgs());

        // as after a pack update: the shared connection is closed, reopened and attached again
        DataStore.INSTANCE.close();
        FavouriteDb.attachFavouriteDb();

        // The state filter takes an array of states; 4 matches the row inserted before the reopen.
        assertEquals(Collections.singletonList("c1"), entityIds(FavouritesTable.selectFavouritesByStates(Stand.class, new Integer[]{4})));
        // the export reads the rows and leaves them in place
        assertEquals(Collections.singletonList("c1"), entityIds(FavouritesTable.selectFavouriteRows(Stand.class)));

        BuiltQuery states = FavouriteDb.selectEntityStates("c1", Stand.class);
        Cursor c = Database.getInstance().rawQuery(states.getSql(), states.getArgs());
        assertTrue(c.moveToFirst());
        // The default -1 is returned when the value is missing, so only the stored state 4 passes.
        assertEquals(4, (int) CursorValues.getInteger(c, "FAV_STATE", -1));
        c.close();
    }

    /**
     * Runs a built query on the shared database and collects the ENTITY_ID of each row, closing
     * the cursor after reading.
     */
    private static List<String> entityIds(BuiltQuery q) {
        List<String> ids = new ArrayList<>();
        Cursor c = Database.getInstance().rawQuery(q.getSql(), q.getArgs());
        while (c.moveToNext()) {
            ids.add(CursorValues.getString(c, "ENTITY_ID", null));
        }
        c.close();
        return ids;
    }
}
