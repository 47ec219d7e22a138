// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its native library cannot load under Robolectric): delegates to android.database.sqlite, keys are accepted and not used.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    /** Cursor factory type of the open methods; only null is passed. */
    public interface CursorFactory {
    }

    // The KEY clause that closes an ATTACH statement: a placeholder or a quoted literal
    private static final Pattern ATTACH_KEY = Pattern.compile(
            "(?is)^(\\s*ATTACH\\b.*?)\\s+KEY\\s+(\\?|'(?:[^']|'')*')(\\s*;?\\s*)$");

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

    /** An ATTACH ... KEY ? statement runs without its KEY clause and the key argument. */
    public void execSQL(String sql, Object[] args) {
        Matcher m = ATTACH_KEY.matcher(sql);
        if (m.matches()) {
            if ("?".equals(m.group(2)) && args != null && args.length > 0) {
                // the key is the last placeholder of the statement
                Object[] rest = new Object[args.length - 1];
                System.arraycopy(args, 0, rest, 0, rest.length);
                args = rest;
            }
            sql = m.group(1) + m.group(3);
        }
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
