/*
 * Builds a join query with QueryBuilder and compares its SQL text and bound arguments against the
 * expected strings. It then runs the query on an in-memory SQLite database to show that the
 * statement is valid and selects the right rows.
 */
package de.teldatix.android.eyeguidecf.data.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The plain Application keeps the app's own start-up out of this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QueryBuilderTest {

    // Tokens are joined by single spaces and every value becomes a bound "?", in text order.
    @Test
    public void joinWithValuesBuildsBoundSqlThatRuns() {
        BuiltQuery q = new QueryBuilder("select")
                .appendToken(CursorValues.qualify("FIRMEN", "NAME"))
                .fromTables(new String[]{"FIRMEN", "FIRMEN_THEMEN_REL"})
                .where()
                .appendQualifiedColumn("FIRMEN", "ID").appendToken("=").appendQualifiedColumn("FIRMEN_THEMEN_REL", "FIRMA_ID")
                .and()
                .qualifiedInList("FIRMEN_THEMEN_REL", "THEMA_ID", Arrays.asList("t1", "t2"))
                .and()
                .qualifiedEquals("FIRMEN", "PARENT_ID", "-1")
                .orderByColumn("FIRMEN", "S_ORDER")
                .build();

        assertEquals("select FIRMEN.NAME FROM FIRMEN, FIRMEN_THEMEN_REL WHERE FIRMEN.ID = FIRMEN_THEMEN_REL.FIRMA_ID"
                + " AND FIRMEN_THEMEN_REL.THEMA_ID IN (?, ?) AND FIRMEN.PARENT_ID = ? ORDER BY FIRMEN.S_ORDER", q.getSql());
        // The arguments follow placeholder order: the two IN values first, then the PARENT_ID
        // value.
        assertArrayEquals(new String[]{"t1", "t2", "-1"}, q.getArgs());

        // A null path opens a database held only in memory, gone after close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE FIRMEN (ID TEXT, NAME TEXT, S_ORDER TEXT, PARENT_ID TEXT)");
        db.execSQL("CREATE TABLE FIRMEN_THEMEN_REL (FIRMA_ID TEXT, THEMA_ID TEXT)");
        // Traced: Zeta (t1) and Alpha (t2) match. Beta has topic t3, which is outside the list.
        // Child has t1 but PARENT_ID 1, not -1. Ordered by S_ORDER, Alpha (b) comes before Zeta
        // (c).
        db.execSQL("INSERT INTO FIRMEN VALUES ('1', 'Zeta', 'c', '-1'), ('2', 'Alpha', 'b', '-1'),"
                + " ('3', 'Beta', 'a', '-1'), ('4', 'Child', 'a', '1')");
        db.execSQL("INSERT INTO FIRMEN_THEMEN_REL VALUES ('1', 't1'), ('2', 't2'), ('3', 't3'), ('4', 't1')");

        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery(q.getSql(), q.getArgs());
        while (c.moveToNext()) {
            // Read by column name; null is the default passed for a missing value.
            names.add(CursorValues.getString(c, "NAME", null));
        }
        c.close();
        db.close();

        assertEquals(Arrays.asList("Alpha", "Zeta"), names);
    }
}
