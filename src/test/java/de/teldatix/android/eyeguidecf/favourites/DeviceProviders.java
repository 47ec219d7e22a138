/*
 * Backs the device's calendar and contacts in Robolectric tests with two ContentProvider
 * subclasses, each on its own in-memory SQLite database built in onCreate. installCalendar and
 * installContacts register a fresh instance under the platform authority, so the app's
 * ContentResolver calls reach these tables. The test keeps the returned instance and seeds rows
 * through addEvent or addContact, which write to the same database the app's queries read. Most
 * URIs pick their table by their first path segment, so that segment must name a created table.
 */
package de.teldatix.android.eyeguidecf.favourites;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The device's calendar and contacts, which Robolectric does not provide: small content providers
 * on an in-memory database with the columns of CalendarContract and ContactsContract that the app
 * reads and writes.
 */
final class DeviceProviders {

    /**
     * Only the static installers are used; the class is never instantiated.
     */
    private DeviceProviders() {
    }

    /** The calendar provider with one visible primary calendar. */
    static Calendar installCalendar() {
        // Robolectric creates the provider, calls onCreate and registers it, so the seeded
        // calendar with _id 1 exists before the app first queries.
        return Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
    }

    /**
     * Registers a contacts provider whose tables start empty; rows come only from addContact,
     * since insert through the resolver returns null.
     */
    static Contacts installContacts() {
        return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Calendars and events (content://com.android.calendar/calendars, /events, /events/<id>). */
    public static class Calendar extends ContentProvider {
        /**
         * Belongs to this provider instance alone, so each install starts again from the seeded
         * state.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database; nothing is written to disk.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, calendar_displayName TEXT, calendar_location TEXT,"
                    + " calendar_timezone TEXT, isPrimary INTEGER, visible INTEGER)");
            // The one calendar row; addEvent pins every event it adds to this _id 1.
            db.execSQL("INSERT INTO calendars VALUES (1, 'visitor@example.org', 'Visitor', NULL, 'Europe/Berlin', 1, 1)");
            // AUTOINCREMENT makes event ids grow from 1 and never reuse a deleted id; allDay and
            // deleted read as 0 for rows that leave them out.
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER,"
                    + " eventLocation TEXT, allDay INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, eventStatus INTEGER, eventTimezone TEXT, description TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The first path segment names the table, so .../events queries events and
            // .../calendars queries calendars; for .../events/5 the id is ignored and only the
            // selection filters.
            return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, or -1 on failure, which is appended as it is: the
            // first event inserted through .../events yields .../events/1.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Ignores the passed selection and deletes the row whose _id is the last path segment,
            // so only item URIs such as .../events/3 delete anything; on .../events no _id equals
            // 'events' and 0 is returned.
            return db.delete(uri.getPathSegments().get(0), "_id = ?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** What the calendar app does with an insert intent: stores the event. */
        long addEvent(String title, long begin, long end, String location) {
            ContentValues values = new ContentValues();
            // Ties the event to the seeded calendar.
            values.put("calendar_id", 1);
            values.put("title", title);
            values.put("dtstart", begin);
            values.put("dtend", end);
            values.put("eventLocation", location);
            // Writes straight to the table without going through insert, and returns the new _id
            // or -1.
            return db.insert("events", null, values);
        }
    }

    /** Contacts and their data rows (content://com.android.contacts/contacts, /data, /data/phones, /data/emails). */
    public static class Contacts extends ContentProvider {
        /**
         * Created in onCreate and owned by this instance, like the calendar's database.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // One contacts row per person; data rows hold the details, tied to their person by
            // contact_id and told apart by mimetype, as ContactsContract lays them out.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_uri TEXT, has_phone_number INTEGER)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data4 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String path = uri.getPath();
            // Phones and emails are views on the data table: the caller's selection is wrapped in
            // parentheses and ANDed with the matching mimetype, so OR terms inside it stay
            // grouped; with a null selection the condition reads (null) AND ..., which matches no
            // rows.
            if (path.startsWith("/data/phones") || path.startsWith("/data/emails")) {
                String mime = path.startsWith("/data/phones") ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                return db.query("data", projection, "(" + selection + ") AND mimetype = '" + mime + "'", selectionArgs, null, null, sortOrder);
            }
            // Other paths, such as .../contacts or .../data, query the table named by their first
            // segment.
            return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** A contact as the contacts app stores it; returns its lookup key. */
        String addContact(String name, String company, String title, String mobile, String email) {
            // The lookup key comes from the name's hashCode, so two contacts with the same name
            // share a key; the same expression is built again for the return value. The string "1"
            // lands in an INTEGER column and SQLite stores it as 1.
            long id = db.insert("contacts", null, values("lookup", "lookup-" + name.hashCode(), "display_name", name, "has_phone_number", "1"));
            // Organization row: company in data1 and job title in data4, the columns
            // Organization.COMPANY and Organization.TITLE name.
            db.insert("data", null, values("contact_id", id, "mimetype", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                    "data1", company, "data4", title));
            // Phone row: number in data1 and TYPE_MOBILE in data2, found again by the /data/phones
            // mimetype filter.
            db.insert("data", null, values("contact_id", id, "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    "data1", mobile, "data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
            // Email row: address in data1 with no type, found by the /data/emails filter.
            db.insert("data", null, values("contact_id", id, "mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", email));
            return "lookup-" + name.hashCode();
        }

        /**
         * Builds ContentValues from alternating key and value arguments, each value turned into
         * text by String.valueOf, so a null value is stored as the text "null" rather than SQL
         * NULL; an odd count of arguments throws ArrayIndexOutOfBoundsException on the last key.
         */
        private static ContentValues values(Object... pairs) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < pairs.length; i += 2) {
                values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
            }
            return values;
        }
    }
}
