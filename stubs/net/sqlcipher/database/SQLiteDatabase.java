// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its native library cannot load under Robolectric): delegates to android.database.sqlite, keys are accepted and not used.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import java.io.File;

public class SQLiteDatabase {

    /** Cursor factory type of the open methods; only null is passed. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Nothing to load: android's SQLite is built in. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public String getPath() {
        return db.getPath();
    }

    /** Binds each argument by its text; a null argument binds NULL. */
    public Cursor rawQuery(String sql, final Object[] args) {
        return db.rawQueryWithFactory(new android.database.sqlite.SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(android.database.sqlite.SQLiteDatabase database,
                                    android.database.sqlite.SQLiteCursorDriver driver, String editTable,
                                    android.database.sqlite.SQLiteQuery query) {
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        if (args[i] == null) {
                            query.bindNull(i + 1);
                        } else {
                            query.bindString(i + 1, String.valueOf(args[i]));
                        }
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    /** SQLite without a cipher parses the KEY clause of ATTACH ... KEY ? and ignores the key. */
    public void execSQL(String sql, Object[] args) {
        db.execSQL(sql, args != null ? args : new Object[0]);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }
}
