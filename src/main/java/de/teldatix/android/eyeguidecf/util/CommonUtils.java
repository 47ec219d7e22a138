/*
 * Static helpers shared across the app: date parsing and formatting in fixed patterns (compact,
 * RFC 822, ISO 8601, UTC) and in the device's locale formats, cursor column reads with a
 * case-insensitive name lookup, talk date-range text, and drawable ids chosen from bit flags. They
 * also cover finding background and image files through StorageManager, and small UI, alarm, JSON
 * and file-writing helpers. Locale-dependent formatters come from the application context of
 * EyeGuideCFApp.getInstance() on each call, so those methods need the application object to exist.
 * Three SimpleDateFormat fields are shared between calls; the other formatters are built per call.
 * parseAnyDate chains the RFC 822 and ISO 8601 parsers, each looping over candidate patterns
 * through parseDate until one yields a date.
 */
package de.teldatix.android.eyeguidecf.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.model.Guidable;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class CommonUtils
{
    /**
     * Minute-precision pattern shared by parseDateTime and formatDateTimeMinutes; formatInZone and
     * parseInZone copy its pattern into a fresh formatter, so setting their zone leaves this
     * shared instance in the default zone.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
    /**
     * English locale keeps day and month names the same whatever the device language; used only by
     * formatRfc822.
     */
    private static final SimpleDateFormat rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
    /**
     * Has no separator between date and time because parseUtcDate strips 'T' and 'Z' first, so
     * "yyyy-MM-ddTHH:mm:ssZ" text collapses to this shape.
     */
    private static final DateFormat utcParseFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.ROOT);

    /**
     * Returns null on any failure instead of throwing, which lets callers loop over candidate
     * patterns until one succeeds. DateFormat.parse(String) only needs a match at the start of the
     * text, so a pattern matching a prefix already wins and the order of the candidate lists
     * decides the result.
     */
    private static Date parseDate(final String pattern, final String value, final Locale locale)
    {
        Date result = null;
        try
        {
            final DateFormat dateFormat = new SimpleDateFormat(pattern, locale);
            result = dateFormat.parse(value);
        } catch (final Exception ignored)
        {
        }
        return result;
    }

    /**
     * Tries the ISO 8601 patterns in order and returns the first successful parse, or null. The
     * input arrives upper-cased from parseAnyDate. Every 'Z' becomes "-0000". When the string is
     * longer than 20 characters, the colons from index 19 on are removed. Example:
     * "2016-08-01T14:30:00.123+01:00" becomes "2016-08-01T14:30:00.123+0100" before matching.
     */
    private static Date parseIso8601(final String value)
    {
        // Tried in order: numeric offset, fractional seconds with offset, then no zone at all,
        // which reads the text in the default time zone.
        final String[] dateFormats = {"yyyy-MM-dd'T'HH:mm:ssZZZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ", "yyyy-MM-dd'T'HH:mm:ss",};
        Date date = null;
        // a literal 'Z' (UTC) is mapped to a numeric zone offset
        String tmpVal = value.replace("Z", "-0000");

        // remove the colons from index 19 on (the zone offset), keeping the seconds
        final int indexMicroSecondDot = 19;
        if (tmpVal.length() > indexMicroSecondDot + 1)
        {
            tmpVal = tmpVal.substring(0, indexMicroSecondDot) + tmpVal.substring(indexMicroSecondDot).replace(":", "");
        }

        for (int i = 0; i < dateFormats.length && date == null; i++)
        {
            final String dateFormat = dateFormats[i];
            date = parseDate(dateFormat, tmpVal, Locale.ENGLISH);
        }
        return date;
    }

    /**
     * The pattern list depends on whether the text has a comma, i.e. whether a leading weekday
     * name is expected. Example: "1 Aug 2016 14:30 GMT" has no comma, so the alternatives run; "d
     * MMM yyyy HH:mm:ss zzz" fails at the missing seconds and "d MMM yyyy HH:mm zzz" succeeds on
     * the second try.
     */
    private static Date parseRfc822(final String value)
    {
        final String[] dateFormats = {"EEE, dd MMM yyyy HH:mm:ss ZZZ", "EEE, d MMM yyyy HH:mm:ss ZZZ", "EEE, d MMM yyyy HH:mm ZZZ", "EEE, d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm zzz", "EEE, d MMM yyyy HH:mm:ss", "EEE, d MMM yyyy HH:mm"};
        final String[] dateFormatsAlternatives = {"d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm zzz", "d MMM yyyy HH:mm:ss", "d MMM yyyy HH:mm"};

        Date date = null;

        if (value.contains(","))
        {
            for (int i = 0; i < dateFormats.length && date == null; i++)
            {
                final String dateFormat = dateFormats[i];
                date = parseDate(dateFormat, value, Locale.ENGLISH);
            }
        } else
        {
            for (int i = 0; i < dateFormatsAlternatives.length && date == null; i++)
            {
                final String dateFormat = dateFormatsAlternatives[i];
                date = parseDate(dateFormat, value, Locale.ENGLISH);
            }

        }
        return date;
    }

    /**
     * Returns "" rather than null for a null or empty cursor, an unknown column, a SQL NULL, or
     * the text "null" in any case. An unpositioned cursor is moved to the first row; otherwise the
     * current row is read, so callers walking rows position the cursor themselves. Synchronized on
     * the class, as is getColumnIndexIgnoreCase.
     */
    public static synchronized String getCursorString(final Cursor c, final String dbColumnName)
    {
        if (c == null || c.getCount() < 1)
        {
            return "";
        }

        String result = "";
        if (c.getPosition() == -1)
        {
            c.moveToFirst();
        }

        // try the column name as given, then in upper case, then in lower case
        int idx = c.getColumnIndex(dbColumnName);
        if (idx > -1)
        {
            result = c.getString(idx);
        } else
        {
            // The upper- and lower-case retries use the English locale, so the case mapping stays
            // the same whatever the device language.
            idx = c.getColumnIndex(dbColumnName.toUpperCase(Locale.ENGLISH));
            if (idx > -1)
            {
                result = c.getString(idx);
            } else
            {
                idx = c.getColumnIndex(dbColumnName.toLowerCase(Locale.ENGLISH));
                if (idx > -1)
                {
                    result = c.getString(idx);
                } else
                {
                    // A name found under none of the three spellings only logs this warning; the
                    // result stays "".
                    AppLogger.info("WARNING: unknown field: " + dbColumnName);
                }
            }
        }
        // Example: a column holding the text "NULL" yields "" exactly like a database NULL.
        if (result == null || (!TextUtils.isEmpty(result) && (result.equalsIgnoreCase("null"))))
        {
            result = "";
        }
        return result;
    }

    public static String formatDate(final Date d)
    {
        final DateFormat localeDateFormatter = localDateFormat();
        return localeDateFormatter.format(d);
    }

    /**
     * Returns {date, time} in the device's date and time formats; formatDateRangeOptional compares
     * these strings to detect same-day ranges and midnight times.
     */
    public static String[] formatDateAndTime(final Date d)
    {
        final DateFormat localeDateFormatter = localDateFormat();
        final DateFormat localeTimeFormatter = timeFormat();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        final String[] result = {localeDateFormatter.format(d), localeTimeFormatter.format(d)};
        return result;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm" in the default zone, e.g. "…14:30", and throws ParseException
     * otherwise; it uses the shared dateTimeFormat field.
     */
    public static Date parseDateTime(final String value) throws ParseException
    {
        return dateTimeFormat.parse(value);
    }

    /**
     * Second-precision text in UTC: an instant at 14:30 in a UTC+2 zone is written as "…
     * 12:30:00".
     */
    public static String formatUtcDateTime(final Date d)
    {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(d);
    }

    /**
     * Upper-casing with the default locale also turns a lower-case ISO 't' or 'z' into the 'T' and
     * 'Z' the ISO patterns and the 'Z' replacement expect. RFC 822 is tried before ISO 8601, and
     * null comes back when neither matches; a null argument throws NullPointerException.
     */
    public static Date parseAnyDate(final String d)
    {
        final String dateVal = d.toUpperCase();
        Date result = parseRfc822(dateVal);
        if (result == null)
        {
            result = parseIso8601(dateVal);
        }
        return result;
    }

    /**
     * Local time in the 14-digit compact form that parseCompactMillis reads back.
     */
    public static String currentDateTime()
    {
        return formatCompact(new Date());
    }

    public static String currentUtcDateTime()
    {
        return formatUtcDateTime(new Date());
    }

    /**
     * The string must parse as a float, or NumberFormatException escapes. It divides by 1024 at
     * most three times, so the unit stops at GBytes.
     */
    public static String formatFileSize(final String sizeInBytesStr)
    {
        float size = Float.parseFloat(sizeInBytesStr);
        String units = "Bytes";
        if (size >= 1024)
        {
            size /= 1024.0f;
            units = "KBytes";
        }
        if (size >= 1024)
        {
            size /= 1024.0f;
            units = "MBytes";
        }
        if (size >= 1024)
        {
            size /= 1024.0f;
            units = "GBytes";
        }
        // Two decimals are always printed, using the default locale's decimal separator: "1536"
        // gives 1.5 and "1.50 KBytes" where '.' is the separator, and since no integer digit is
        // required, "0" gives ".00 Bytes".
        final DecimalFormat df = new DecimalFormat("####.00");
        df.setMinimumFractionDigits(2);
        String res = "";
        try
        {
            res = df.format(size);
        } catch (final Exception e)
        {
            // ignore
        }
        return res + " " + units;
    }

    public static String formatTime(final Date d)
    {
        final DateFormat localeTimeFormatter = timeFormat();
        return localeTimeFormatter.format(d);
    }

    /**
     * The 'Z' and 'T' are removed to fit the shared utcParseFormat, and the remaining wall-clock
     * text is read as UTC. When parsing fails, the error is logged and null is returned.
     */
    public static Date parseUtcDate(final String date)
    {
        utcParseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            return utcParseFormat.parse(date.replace("Z", "").replace("T", ""));
        } catch (final ParseException e)
        {
            AppLogger.logException(e);
            return null;
        }
    }

    /**
     * Long date format from the device settings, used by formatLongDateOptionalTime.
     */
    private static DateFormat longDateFormat()
    {
        return android.text.format.DateFormat.getLongDateFormat(EyeGuideCFApp.getInstance().getApplicationContext());
    }

    /**
     * Short date format from the device settings, except when the default language is Chinese.
     * formatDate, formatDateAndTime, formatDayOfWeek and the date-range text all go through here,
     * so changes show up in all of them.
     */
    public static DateFormat localDateFormat()
    {
        if ("zh".equals(Locale.getDefault().getLanguage()))
        {
            // for Chinese return more like "2013年11月28日" and not "2013-11-28"
            return android.text.format.DateFormat.getLongDateFormat(EyeGuideCFApp.getInstance().getApplicationContext());
        }
        return android.text.format.DateFormat.getDateFormat(EyeGuideCFApp.getInstance().getApplicationContext());
    }

    /**
     * Parses the trimmed 14-digit compact text in the default zone and returns epoch milliseconds;
     * on ParseException it logs and returns 0, so 0 also stands for unparseable input.
     */
    public static long parseCompactMillis(final String dateInCompactFormat)
    {
        long result = 0;
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        try
        {
            final Date juActivityDate = formatter.parse(dateInCompactFormat.trim());
            result = juActivityDate.getTime();
        } catch (final ParseException e)
        {
            AppLogger.logThrowableWithMessage(CommonUtils.class.getName(), e);
        }
        return result;
    }

    /**
     * Inverse of parseCompactMillis, in the default zone; currentDateTime relies on it.
     */
    public static String formatCompact(final Date date)
    {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        return formatter.format(date);
    }

    /**
     * Joins a UTC date and a UTC time with 'T' and appends a literal 'Z'; parseUtcDate reads this
     * shape back by stripping both letters.
     */
    public static String formatUtcIso(final Date d)
    {
        final SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
        timeFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFmt.format(d) + "T" + timeFmt.format(d) + "Z";
    }

    /**
     * Returns -1 when the column is missing, NULL, empty or the text "null", since getCursorString
     * gives "" for all of them; any other non-numeric text throws NumberFormatException from
     * Integer.valueOf.
     */
    public static Integer getInteger(final Cursor c, final String dbColumnName)
    {
        final String tmp = getCursorString(c, dbColumnName);
        if (!TextUtils.isEmpty(tmp))
        {
            return Integer.valueOf(tmp);
        }
        return -1;
    }

    /**
     * Finds the device's time separator by formatting a time whose minute is 33 and taking the
     * character just before "33". Example: "0:33" or "12:33 AM" yields ":", while a result where
     * "33" is missing or comes first falls back to ":".
     */
    public static String timeSeparator()
    {
        final Calendar cal = GregorianCalendar.getInstance();
        cal.set(1900, 0, 1, 0, 33, 0);
        final DateFormat formatter = android.text.format.DateFormat.getTimeFormat(EyeGuideCFApp.getInstance().getApplicationContext());
        final String pattern = formatter.format(cal.getTime());
        final int sepPos = pattern.indexOf("33");
        String result = ":";
        if (sepPos >= 1)
        {
            result = pattern.substring(sepPos - 1, sepPos);
        }
        return result;
    }

    /**
     * Unlike getInteger, this looks the name up exactly as given, with no case fallback and no
     * cursor positioning; Double.MAX_VALUE marks a missing column.
     */
    public static Double getDouble(final Cursor c, final String dbColumnName)
    {
        final int dbColumnIndex = c.getColumnIndex(dbColumnName);
        if (dbColumnIndex > -1)
        {
            return c.getDouble(dbColumnIndex);
        }
        return Double.MAX_VALUE;
    }

    /**
     * One less than the numeric major version: version name "3.2.1" gives "2". An empty or
     * non-numeric major version is logged and yields "0".
     */
    public static String previousMajorVersion()
    {
        String result;
        final String curMajorVers = majorVersion();
        try
        {
            result = Integer.toString(Integer.parseInt(curMajorVers) - 1);
        } catch (final Exception e)
        {
            AppLogger.logException(e);
            result = "0";
        }
        return result;
    }

    private static DateFormat timeFormat()
    {
        return android.text.format.DateFormat.getTimeFormat(EyeGuideCFApp.getInstance().getApplicationContext());
    }

    /**
     * Needs a non-empty string containing '@' that also matches the platform EMAIL_ADDRESS
     * pattern; when that pattern is null, the '@' test alone decides.
     */
    public static boolean isValidEmail(final String email)
    {
        boolean result = false;
        if (!TextUtils.isEmpty(email) && email.contains("@"))
        {
            final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;

            if (EMAIL_ADDRESS_PATTERN == null || EMAIL_ADDRESS_PATTERN.matcher(email).matches())
            {
                result = true;
            }
        }
        return result;
    }

    public static String formatDateTimeMinutes(final Date d)
    {
        return dateTimeFormat.format(d);
    }

    /**
     * Same shape as the first pattern in parseRfc822: English names and a numeric zone offset.
     */
    public static String formatRfc822(final Date d)
    {
        return rfc822Format.format(d);
    }

    /**
     * Appends the time only when includeTime is true and HOUR_OF_DAY, MINUTE or SECOND is not 0,
     * so midnight shows the date alone. With includeTime false, as
     * formatLocalDate passes, the date alone is returned.
     */
    public static String formatDateOptionalTime(final Date d, final boolean includeTime)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        // Calendar.getInstance() uses the default zone, so the midnight test is against local
        // midnight.
        if (includeTime && (cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0 || cal.get(Calendar.SECOND) != 0))
        {
            return CommonUtils.localDateFormat().format(d) + " " + CommonUtils.timeFormat().format(d);
        }

        return CommonUtils.localDateFormat().format(d);
    }

    /**
     * Unlike formatDateOptionalTime, this appends the time whenever includeTime is true, even at
     * midnight, and always uses the long date format.
     */
    public static String formatLongDateOptionalTime(final Date d, final boolean includeTime)
    {
        String result = longDateFormat().format(d);
        if (includeTime)
        {
            result += " " + timeFormat().format(d);
        }
        return result;
    }

    /**
     * True once at least diffMillis have passed since someDate. A future date gives a negative
     * difference and so false for any non-negative diffMillis. Example: a date 10 minutes old with
     * diffMillis 600000 returns true.
     */
    public static boolean isOlderThan(final Date someDate, final long diffMillis)
    {
        final long now = System.currentTimeMillis();
        final long someTime = someDate.getTime();

        return (now - someTime) >= diffMillis;
    }

    /**
     * Same three-spelling lookup as getCursorString, but returns the index. The result is -1 for a
     * null or empty cursor, a null or empty name, or a name found in no spelling. The case mapping
     * here uses the default locale, while getCursorString uses English.
     */
    public static synchronized int getColumnIndexIgnoreCase(final Cursor c, final String dbColumnName)
    {
        if (c == null || c.getCount() < 1 || dbColumnName == null || TextUtils.isEmpty(dbColumnName))
        {
            return -1;
        }

        // try the column name as given, then in upper case, then in lower case
        int idx = c.getColumnIndex(dbColumnName);
        if (idx > -1)
        {
            return idx;
        } else
        {
            idx = c.getColumnIndex(dbColumnName.toUpperCase());
            if (idx > -1)
            {
                return idx;
            } else
            {
                idx = c.getColumnIndex(dbColumnName.toLowerCase());
            }
        }
        return idx;
    }

    /**
     * Text of versionName before the first '.': "3.2.1" gives "3". A name with no dot, or one
     * starting with a dot, is returned whole, and "" is returned if the package lookup throws.
     */
    public static String majorVersion()
    {
        String versionName = "";
        try
        {
            final PackageManager pm = EyeGuideCFApp.getInstance().getPackageManager();
            final PackageInfo packageInfo = pm.getPackageInfo(EyeGuideCFApp.getInstance().getPackageName(), 0);
            final int p = packageInfo.versionName.indexOf('.');
            versionName = packageInfo.versionName;
            if (p > 0)
            {
                versionName = packageInfo.versionName.substring(0, p);
            }
        } catch (final Exception e)
        {
            AppLogger.logException(e);
        }

        return versionName;
    }

    public static String formatLocalDate(final Date d)
    {
        return formatDateOptionalTime(d, false);
    }

    /**
     * Builds a default-locale SimpleDateFormat only to read its pattern, then returns its first
     * non-word character: '.' from "dd.MM.yy HH:mm" or '/' from "M/d/yy h:mm a". Returns "." when
     * there is none.
     */
    public static String dateSeparator()
    {
        final String separator;
        final String pattern = new SimpleDateFormat().toPattern();
        final Pattern p = Pattern.compile("[^\\w]");
        final Matcher m = p.matcher(pattern);

        if (m.find())
        {
            separator = m.group(0);
            if (!TextUtils.isEmpty(separator))
            {
                return separator;
            }
        }
        return ".";
    }

    /**
     * Only tests whether DataStore has a WORDLIST table, and logs the outcome on every call.
     */
    public static boolean isWordlistAvailable()
    {
        final boolean result = DataStore.INSTANCE.hasTable("WORDLIST");
        if (result)
        {
            AppLogger.info("wordlist is available");
        } else
        {
            AppLogger.info("wordlist is NOT available");
        }
        return result;
    }

    /**
     * Returns the named background file only when it exists; otherwise null.
     */
    public static File findDataFile(final String filename)
    {
        StorageManager.INSTANCE.getBackgroundDir();
        final File file = StorageManager.INSTANCE.getBackgroundFile(filename);
        if (file != null && file.exists())
        {
            return file;
        }
        return null;
    }

    /**
     * Example: one instant renders as "… 14:30" with a UTC+2 zone and "… 12:30" with UTC.
     */
    public static String formatInZone(final Date date, final TimeZone zone)
    {
        final SimpleDateFormat tmp =
                new SimpleDateFormat(dateTimeFormat.toPattern());

        tmp.setTimeZone(zone);

        return tmp.format(date);
    }

    /**
     * Inverse of formatInZone: the text is read as wall-clock time in the given zone, and
     * ParseException is thrown if it does not match.
     */
    public static Date parseInZone(final String dateString,
                                   final TimeZone zone)
            throws ParseException
    {
        final SimpleDateFormat tmp =
                new SimpleDateFormat(dateTimeFormat.toPattern());

        tmp.setTimeZone(zone);

        return tmp.parse(dateString);
    }

    /**
     * Takes the {date, time} pairs from formatDateAndTime and chooses one of three layouts:
     * all-day, identical start and end, or a from–to span. All tests compare formatted text, so
     * the outcome depends on the device's date and time formats.
     */
    private static String formatDateRangeParts(final String[] startParts, final String[] endParts, final boolean includeDate)
    {
        String result;
        final String allDay = EyeGuideCFApp.getInstance().getString(R.string.talk_details_allday);
        final String startsFrom = EyeGuideCFApp.getInstance().getString(R.string.talk_details_startsfrom);

        // Example of the all-day case: start "00:00" and end "23:59" on the same day give "<date>
        // <all-day text>"; on different days "<start date> - <end date>"; with includeDate false,
        // only the all-day text.
        if (startParts[1].endsWith("00:00") && (endParts[1].endsWith("00:00") || endParts[1].endsWith("23:59")))
        {
            // this is called an all-day event...
            final StringBuilder all = new StringBuilder();
            if (includeDate)
            {
                all.append(startParts[0]);
                if (!startParts[0].equals(endParts[0]))
                {
                    all.append(" - ").append(endParts[0]);
                } else
                {
                    all.append(' ').append(allDay);
                }
            } else
            {
                all.append(allDay);
            }

            result = all.toString();
        } else if (startParts[0].equals(endParts[0]) && startParts[1].equals(endParts[1]))
        {
            // start and end date/time is the same. Append 'Starts from [START_DATE] [TIME].
            // ex. 2016/08/01 Starts from 17:00
            final StringBuilder singleTalkBuilder = new StringBuilder();
            if (includeDate)
            {
                singleTalkBuilder.append(startParts[0]).append(' ');
            }
            result = singleTalkBuilder.append(startsFrom).append(" ").append(startParts[1]).toString();
        } else
        {
            // ex. 2016/8/23 14:30 - 15:00
            final StringBuilder ret = new StringBuilder();
            if (includeDate)
            {
                ret.append(startParts[0]).append(' ');
            }
            ret.append(startParts[1]).append(" - ");
            // The end date is repeated only when it differs from the start date; with includeDate
            // false, a multi-day range shows just the two times.
            if (includeDate && !endParts[0].equals(startParts[0]))
            {
                ret.append(endParts[0]).append(' ');
            }
            ret.append(endParts[1]);

            result = ret.toString();
        }

        return result;
    }

    /**
     * Same as formatDateRangeOptional with the dates included.
     */
    public static String formatDateRange(final Date startDate, final Date endDate)
    {
        return formatDateRangeOptional(startDate, endDate, true);
    }

    public static String formatDateRangeOptional(final Date startDate, final Date endDate, final boolean includeDate)
    {
        String result;
        final String[] startParts = formatDateAndTime(startDate);
        final String[] endParts = formatDateAndTime(endDate);

        result = formatDateRangeParts(startParts, endParts, includeDate);
        return result;
    }

    /**
     * Pairs the i-th entries of two pipe-separated lists and joins the pairs with ", ", putting
     * hallStandSeparator between the halves. With separator "/": "A|B" and "1|2" give "A/1, B/2",
     * and "A|B" and "1" give "A/1, B". An empty first list returns "", and an empty second list
     * returns the first list unchanged, pipes included.
     */
    public static String joinWithPipes(final String ceiLabels, final String labels)
    {
        if (TextUtils.isEmpty(ceiLabels))
        {
            return "";
        }

        if (TextUtils.isEmpty(labels))
        {
            return ceiLabels;
        }

        final String[] orderedCeiLabels = ceiLabels.split("\\|");
        final String[] labelsArr = labels.split("\\|");

        final StringBuilder result = new StringBuilder();

        for (int i = 0; i < orderedCeiLabels.length; i++)
        {
            final String ceiLabel = orderedCeiLabels[i];
            result.append(ceiLabel);
            if (labelsArr.length > i && !TextUtils.isEmpty(labelsArr[i]))
            {
                result.append(EyeGuideCFApp.getInstance().hallStandSeparator).append(labelsArr[i]);
            }
            result.append(", ");
        }

        // remove the trailing ", "
        result.delete(result.length() - 2, result.length());

        return result.toString().trim();
    }

    /**
     * Parses decimal r, g, b and an optional alpha (default 255) for Color.argb. A null array or
     * fewer than three entries give 0, and non-numeric text throws NumberFormatException. Example:
     * {"255","0","0"} gives 0xFFFF0000.
     */
    public static int parseColor(final String[] rgb)
    {
        int result = 0;
        if (rgb != null && rgb.length >= 3)
        {
            final int r = Integer.parseInt(rgb[0]);
            final int g = Integer.parseInt(rgb[1]);
            final int b = Integer.parseInt(rgb[2]);
            int a = 0xff;
            if (rgb.length > 3)
            {
                a = Integer.parseInt(rgb[3]);
            }
            result = Color.argb(a, r, g, b);
        }
        return result;
    }

    /**
     * Requests a width-suffixed variant: minWidth of 320 or more asks for the 640 version, smaller
     * values for the 320 version. Example: "logo.png" with minWidth 480 looks for "logo_640.png".
     * Only the first two dot-separated parts are used, and a name without a dot throws
     * ArrayIndexOutOfBoundsException.
     */
    public static File findImageFile(final String fileName, final int minWidth)
    {
        final String[] fileNameParts = fileName.split("\\.");
        final int desiredWidth = (minWidth >= 320) ? 640 : 320;
        final String finalPart = fileNameParts[0] + "_" + desiredWidth + "." + fileNameParts[1];

        final File file = StorageManager.INSTANCE.getBackgroundFile(finalPart);
        if (file != null && file.exists())
        {
            return file;
        }
        return null;
    }

    /**
     * With isBackground true, tries "<name>_<device language>", then "<name>_en", then the bare
     * name; with false, only the bare name. Each step takes the first entry of
     * listBackgroundFiles, so among several matches, that listing's order decides.
     */
    public static File findFileForLocale(final String fileName, final boolean isBackground)
    {
        if (isBackground)
        {
            // first, try the extended/localized native one, then the en one, then whatever...
            String tmpFileName = fileName + "_" + StorageManager.INSTANCE.getDeviceLanguage();
            File[] bckgrFile = StorageManager.INSTANCE.listBackgroundFiles(tmpFileName);
            if (bckgrFile != null && bckgrFile.length > 0)
            {
                return bckgrFile[0];
            }

            tmpFileName = fileName + "_en";
            bckgrFile = StorageManager.INSTANCE.listBackgroundFiles(tmpFileName);
            if (bckgrFile != null && bckgrFile.length > 0)
            {
                return bckgrFile[0];
            }
        }

        final File[] bckgrFile = StorageManager.INSTANCE.listBackgroundFiles(fileName);
        if (bckgrFile != null && bckgrFile.length > 0)
        {
            return bckgrFile[0];
        }
        return null;
    }

    /**
     * Widens Long, Integer and Short and parses String. Any other type, null included, throws a
     * plain Exception, and a non-numeric String throws NumberFormatException.
     */
    public static long toLong(final Object o) throws Exception
    {
        if (o instanceof Long)
        {
            return (Long) o;
        } else if (o instanceof Integer)
        {
            return Long.parseLong(((Integer) o).toString());
        } else if (o instanceof String)
        {
            return Long.parseLong((String) o);
        } else if (o instanceof Short)
        {
            return Long.parseLong(((Short) o).toString());
        }
        throw new Exception("Invalid type of source object");
    }

    /**
     * Base-2 logarithm; formatByteSize divides it by 10 to get the power of 1024.
     */
    private static double log2(final double n)
    {
        return Math.log(n) / Math.log(2);
    }

    public static String formatByteSize(final long bytes)
    {
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // make sure it's not <0
        final long nonNegative = Math.max(bytes, 0);
        // unit index in steps of 1024, capped at TB
        final double order = Math.min(Math.floor((nonNegative != 0 ? log2(nonNegative) : 0) / 10), units.length - 1);
        // Example: 1536 bytes gives log2 ≈ 10.58, so order 1 and 1536 / 1024 = 1.5, which rounds
        // to "2 KB". 1023 bytes stays at order 0 and prints "1023 B", and a negative input prints
        // "0 B".
        return Math.round((float) nonNegative / (1L << (int) (long) (10 * order))) + " " + units[(int) order];
    }

    /**
     * decodes (& caches) a Bitmap from the given File. This methods returns the cached Bitmap version if available.
     *
     * @param bitmapFile The file that will be decoded.
     * @param options    The options object to set the options to use for the decoding of the file.
     */
    public static Bitmap loadBitmap(final File bitmapFile, BitmapFactory.Options options)
    {
        if (options == null)
        {
            options = new BitmapFactory.Options();
        }

        // These flags are written into the caller's options object as well, so a passed-in Options
        // is changed by this call.
        options.inInputShareable = true;
        options.inPurgeable = true;
        options.inDither = false;
        options.inScaled = false;

        if (bitmapFile == null)
        {
            return null;
        }

        // Looked up by absolute path. On a miss, the file is decoded and whatever decodeFile
        // returns, null included, is passed to cacheBitmap.
        Bitmap result = EyeGuideCFApp.getInstance().getCachedBitmap(bitmapFile.getAbsolutePath());
        if (result == null)
        {
            AppLogger.info("Getting bitmap from Cache failed");
            result = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
            EyeGuideCFApp.getInstance().cacheBitmap(bitmapFile.getAbsolutePath(), result);
        }
        return result;
    }

    /**
     * Maps flags to a drawable id by testing, in order, "2 bit set or no flags", then the 4 bit,
     * then the 8 bit, so the earliest matching test wins. Examples: flags 12 (4|8) give
     * fav_checked, and flags 1 give 0.
     */
    public static int getFavoriteIcon(final FlaggedItem talk, final int isFavorite)
    {
        int iresult;
        if ((isFavorite & 2) != 0 || isFavorite == 0)
        {
            iresult = R.drawable.fav_unchecked;
        } else if ((isFavorite & 4) != 0)
        {
            iresult = R.drawable.fav_checked;
        } else if ((isFavorite & 8) != 0)
        {
            // For the 8 bit, a Lecture shows the reminder star only while SyncManager reports talk
            // reminders enabled; other items get fav_complete.
            if (talk instanceof Lecture)
            {
                final SyncManager talkRem = SyncManager.getInstance();
                if (talkRem.isTalkRemindersEnabled())
                {
                    iresult = R.drawable.icon_star_round_reminder;
                } else
                {
                    iresult = R.drawable.fav_checked;
                }
            } else
            {
                iresult = R.drawable.fav_complete;
            }
        } else
        {
            iresult = 0;
        }
        return iresult;
    }

    /**
     * Prefixes the device-format date with the weekday name, short ("EE") or full ("EEEE"), from a
     * default-locale formatter.
     */
    public static String formatDayOfWeek(final Date date, final boolean showLongWeekDay)
    {
        final String datestr = localDateFormat().format(date);

        String dateFormat = "EE";
        if (showLongWeekDay)
        {
            dateFormat = "EEEE";
        }
        final SimpleDateFormat newFormatter = new SimpleDateFormat(dateFormat);
        return newFormatter.format(date) + " " + datestr;
    }

    /**
     * The result lies in min..max inclusive. The remainder of nextInt lies within ±(max - min),
     * its absolute value in 0..max - min, and adding min shifts it into range. Example: min 3 and
     * max 5 give a remainder in -2..2, an absolute value in 0..2, and a result in 3..5.
     */
    public static int randomInt(final int min, final int max)
    {
        final Random r = new Random();
        return Math.abs(r.nextInt() % (max - min + 1)) + min;
    }

    /**
     * Scrolls at once, and if the view does not end up at the requested position, registers a
     * global-layout listener that retries. A non-null restoreScrollOnLayoutListener argument means
     * no listener is added; a newly created one is assigned only to the parameter, so the caller's
     * reference does not change.
     */
    public static void restoreScrollPosition(final NestedScrollView scrollView, ViewTreeObserver.OnGlobalLayoutListener restoreScrollOnLayoutListener, final int scrollX,
                                             final int scrollY)
    {
        scrollView.scrollTo(scrollX, scrollY);

        // if the position did not stick, retry on every layout pass until it does;
        // a coordinate that already matches is marked with -1 and left as it is
        if (scrollView.getScrollX() != scrollX || scrollView.getScrollY() != scrollY)
        {
            final int finalX = (scrollView.getScrollX() != scrollX) ? scrollX : -1;
            final int finalY = (scrollView.getScrollY() != scrollY) ? scrollY : -1;

            if (restoreScrollOnLayoutListener == null)
            {
                restoreScrollOnLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // Coordinates marked -1 take the view's current scroll offset, so only the
                        // axis that missed is forced.
                        int xpos2restore = finalX;
                        int ypos2restore = finalY;
                        if (xpos2restore == -1)
                        {
                            xpos2restore = scrollView.getScrollX();
                        }
                        if (ypos2restore == -1)
                        {
                            ypos2restore = scrollView.getScrollY();
                        }
                        final float currX = scrollView.getX();
                        final float currY = scrollView.getY();
                        scrollView.scrollTo(xpos2restore, ypos2restore);
                        // The listener removes itself once the target is reached, or when the
                        // view's getX/getY differ from the scroll offsets read after scrolling;
                        // otherwise it stays and retries on the next layout pass.
                        if ((scrollView.getScrollX() == xpos2restore && scrollView.getScrollY() == ypos2restore) ||
                                (currX != scrollView.getScrollX() || currY != scrollView.getScrollY()))
                        {
                            scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                };
                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(restoreScrollOnLayoutListener);
            }
        }
    }

    /**
     * Uses the most exact call the API level offers: setExactAndAllowWhileIdle from 23, setExact
     * from 19, plain set below. A SecurityException, which newer platforms raise when exact alarms
     * are not permitted, is logged and no alarm is set.
     */
    public static void setExactAlarm(final AlarmManager alarmManager, final int alarmType, final long triggerAtMillis, final PendingIntent alarmIntent)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= 23
                    // Marshmallow+
                    )
            {
                alarmManager.setExactAndAllowWhileIdle(alarmType, triggerAtMillis, alarmIntent);
            } else if (Build.VERSION.SDK_INT >= 19
                    // Kitkat+
                    )
            {
                alarmManager.setExact(alarmType, triggerAtMillis, alarmIntent);
            } else
            {
                alarmManager.set(alarmType, triggerAtMillis, alarmIntent);
            }
        } catch (final SecurityException e)
        {
            AppLogger.logException(e);
        }
    }

    /**
     * Disabled items get the grey-tinted drawable from tintDisabled; enabled items get the
     * drawable as loaded.
     */
    public static void setMenuItemState(final Context context, final boolean enabled, final MenuItem menuItem, final int icon)
    {
        menuItem.setEnabled(enabled);

        final Drawable drawable = context.getResources().getDrawable(icon);
        if (!enabled)
        {
            menuItem.setIcon(tintDisabled(drawable));
        } else
        {
            menuItem.setIcon(drawable);
        }
    }

    public static Drawable tintDisabled(final Drawable drawable)
    {
        if (drawable == null)
        {
            return null;
        }

        // mutate() keeps the color filter from reaching other drawables that share the same
        // constant state, such as other uses of the same resource; a null drawable is returned as
        // null.
        final Drawable mutableDrawable = drawable.mutate();
        // paint the whole drawable in grey
        mutableDrawable.setColorFilter(0xff888888, PorterDuff.Mode.SRC_IN);
        return mutableDrawable;
    }

    public static void setButtonDrawables(final Button button, final int left, final int top, final int right, final int bottom)
    {
        // on API 23 the compound drawable tint list is saved before and restored after setting the drawables
        final ColorStateList tintList;
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M &&
                sdkVersion < Build.VERSION_CODES.N)
        {
            tintList = button.getCompoundDrawableTintList();
        } else
        {
            tintList = null;
        }
        // The arguments are drawable resource ids, and 0 leaves that side without a drawable.
        button.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        if (sdkVersion >= Build.VERSION_CODES.M &&
                sdkVersion < Build.VERSION_CODES.N)
        {
            button.setCompoundDrawableTintList(tintList);
        }
    }

    /**
     * Returns false and shows a long toast when external storage is unavailable, so it must run on
     * a thread where Toast.makeText works, one with a Looper.
     */
    public static boolean checkSdCardAvailable()
    {
        if (!StorageManager.isExternalDirAvailable())
        {
            Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.sdcard_required_text, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Separates an absent key or JSON null, which return null, from a present value, which
     * optString renders as a string.
     */
    public static String optStringOrNull(final JSONObject obj, final String key)
    {
        if (!obj.isNull(key))
        {
            return obj.optString(key);
        }
        return null;
    }

    /**
     * Writes some text to a file.
     *
     * @param content     The text to write.
     * @param file        The file to write the text to.
     * @param keepContent If true, the target files content will be kept and the new text will be appended to it.
     * @return The file to which the text was written
     */
    public static File writeTextFile(final String content, final File file, final boolean keepContent)
    {
        if (content == null || file == null)
        {
            return file;
        }

        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;

        try
        {
            // A missing parent directory makes createNewFile throw, which the catch below logs.
            // The same file reference is still returned, so a non-null result does not prove the
            // text was written.
            if (!file.exists())
            {
                file.createNewFile();
            }

            // keepContent selects append mode; false truncates any existing content.
            fileWriter = new FileWriter(file.getAbsoluteFile(), keepContent);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(content);
        } catch (final Exception e)
        {
            Log.e("eyeguideCF", e.getMessage(), e);
        } finally
        {
            try
            {
                // Closing the BufferedWriter flushes its buffer into fileWriter and closes that
                // too; the second close on the already closed FileWriter has no further effect.
                if (bufferedWriter != null)
                {
                    bufferedWriter.close();
                }
                if (fileWriter != null)
                {
                    fileWriter.close();
                }
            } catch (final IOException e)
            {
                Log.e("eyeguideCF", e.getMessage(), e);
            }
        }
        return file;
    }

    /**
     * Same test order as getFavoriteIcon without the 8 bit: bookmark_off for no flags or the 2
     * bit, bookmark_on for the 4 bit, otherwise 0.
     */
    public static int bookmarkIcon(final int readingStatus)
    {
        int result;

        if ((readingStatus & 2) != 0 || readingStatus == 0)
        {
            result = R.drawable.bookmark_off;
        } else if ((readingStatus & 4) != 0)
        {
            result = R.drawable.bookmark_on;
        } else
        {
            result = 0;
        }

        return result;
    }

    /**
     * Like getFavoriteIcon, except the 8 bit always gives fav_complete, with no Lecture or
     * reminder check; the talk argument is never read.
     */
    @Deprecated
    public static int getFavIconForFlags(final Guidable talk, final int readingStatus)
    {
        int iResult;
        if ((readingStatus & 2) != 0 ||
                readingStatus == 0)
        {
            iResult = R.drawable.fav_unchecked;
        }
        else if ((readingStatus & 4) != 0)
        {
            iResult = R.drawable.fav_checked;
        }
        else if ((readingStatus & 8) != 0)
        {
            iResult = R.drawable.fav_complete;
        } else
        {
            iResult = 0;
        }
        return iResult;
    }
}
