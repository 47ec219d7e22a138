package de.teldatix.android.eyeguidecf.data.db;

import android.database.Cursor;
import android.text.TextUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads cursor columns by name with a default for a missing column or NULL, qualifies column
 * names and parses the date texts of the database.
 */
public final class CursorValues {
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd"
    };

    private CursorValues() {
    }

    public static String qualify(String table, String column) {
        if (TextUtils.isEmpty(table)) {
            return column;
        }
        return table + "." + column;
    }

    // Index of the column, or -1 when it is missing or NULL in the current row
    private static int valueIndex(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        if (i < 0 || c.isNull(i)) {
            return -1;
        }
        return i;
    }

    public static String getString(Cursor c, String column, String def) {
        int i = valueIndex(c, column);
        return i < 0 ? def : c.getString(i);
    }

    public static Integer getInteger(Cursor c, String column, Integer def) {
        int i = valueIndex(c, column);
        return i < 0 ? def : Integer.valueOf(c.getInt(i));
    }

    public static Long getLong(Cursor c, String column, Long def) {
        int i = valueIndex(c, column);
        return i < 0 ? def : Long.valueOf(c.getLong(i));
    }

    public static Float getFloat(Cursor c, String column, Float def) {
        int i = valueIndex(c, column);
        return i < 0 ? def : Float.valueOf(c.getFloat(i));
    }

    public static Double getDouble(Cursor c, String column, Double def) {
        int i = valueIndex(c, column);
        return i < 0 ? def : Double.valueOf(c.getDouble(i));
    }

    /**
     * A number other than 0 is true, and so is the text "1", "t" or "true" in any case.
     */
    public static Boolean getBoolean(Cursor c, String column, Boolean def) {
        int i = valueIndex(c, column);
        if (i < 0) {
            return def;
        }
        if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER || c.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
            return c.getDouble(i) != 0;
        }
        String s = c.getString(i).trim();
        return "1".equals(s) || "t".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s);
    }

    /**
     * Accepts date and time with or without seconds, with a space or a T between them, or a date
     * alone, in the default time zone; the longest pattern that matches the start of the text
     * wins. Returns null for null, empty or unparsable text.
     */
    public static Date parseDate(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(s, pos);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /**
     * Runs a count query on the shared connection and returns the first column of its first
     * row, or 0 when there is none.
     */
    public static int countRows(BuiltQuery query) {
        Cursor c = Database.getInstance().rawQuery(query.getSql(), query.getArgs());
        int count = 0;
        if (c != null) {
            if (c.moveToFirst() && !c.isNull(0)) {
                count = c.getInt(0);
            }
            c.close();
        }
        return count;
    }
}
