/*
 * Opens an SQLCipher database at schema version 1 for an event file. Creation only logs the file
 * path, and version changes leave the schema as it is.
 */
package de.teldatix.android.eyeguidecf.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import de.teldatix.android.eyeguidecf.AppLogger;

public class DatabaseHelper extends SQLiteOpenHelper
{
    public static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context, String eventDbFile)
    {
        // A null cursor factory selects the library's default cursors.
        super(context, eventDbFile, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        AppLogger.info("database created: " + db.getPath());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // schema upgrades are not handled
    }
}
