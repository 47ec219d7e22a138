package de.teldatix.android.eyeguidecf.data.db;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.database.DataStore;

import java.io.File;

/**
 * One SQLCipher connection. The shared one, on the installed content database, is held by
 * DataStore, which closes it before a pack install and opens it again on the next use; the
 * favourites database is attached to it as FAVOURITE_DB. Statements need no lock of their own:
 * the connection serialises them, and a transaction keeps it for the thread that began it.
 */
public class Database {
    // The key all database files share; FavouriteDb binds the same one to its ATTACH statements
    private static final String DB_KEY = "DB_KEY_PLACEHOLDER";

    private static boolean libsLoaded = false;

    private SQLiteDatabase db;

    public static Database getInstance() {
        return DataStore.INSTANCE.getDatabase();
    }

    public Database() {
    }

    /**
     * An absolute path opens that file; a bare name opens the file of that name in the app's
     * databases folder. The file is created when missing.
     */
    public synchronized void open(String nameOrPath) {
        Context context = EyeGuideCFApp.getInstance().getApplicationContext();
        synchronized (Database.class) {
            if (!libsLoaded) {
                SQLiteDatabase.loadLibs(context);
                libsLoaded = true;
            }
        }

        File file = new File(nameOrPath);
        if (!file.isAbsolute()) {
            file = context.getDatabasePath(nameOrPath);
            file.getParentFile().mkdirs();
        }

        db = SQLiteDatabase.openOrCreateDatabase(file, DB_KEY, null);
    }

    // The content database eyec.bin of the installed data pack
    public void openDefault() {
        open(StorageManager.INSTANCE.getEyecFile().getAbsolutePath());
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db.rawQuery(sql, (Object[]) args);
    }

    public void execSql(String sql) {
        db.execSQL(sql);
    }

    public void execSqlWithArgs(String sql, String[] args) {
        db.execSQL(sql, args);
    }

    // Runs an UPDATE or DELETE and returns the number of rows it changed
    public long executeUpdate(String sql, String[] args) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] == null) {
                        statement.bindNull(i + 1);
                    } else {
                        statement.bindString(i + 1, args[i]);
                    }
                }
            }
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    // First column of the first row; 0 when there is no row or the value is NULL
    public long queryForLong(String sql, String[] args) {
        Cursor c = db.rawQuery(sql, (Object[]) args);
        try {
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
            return 0;
        } finally {
            c.close();
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void commitTransaction() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Runs a statement that returns a value, such as a PRAGMA, and logs that value
    public void logFirstValue(String sql) {
        Cursor c = db.rawQuery(sql, (Object[]) null);
        try {
            if (c.moveToFirst()) {
                AppLogger.info(sql + ": " + c.getString(0));
            }
        } finally {
            c.close();
        }
    }
}
