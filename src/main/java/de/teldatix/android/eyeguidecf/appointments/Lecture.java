/*
 * Holds one lecture row from the VORTRAEGE table. LectureQuery creates an empty instance and fills
 * it with readListFields or readDetails, depending on load mode, and the getters then serve list,
 * detail and search views. Begin date, end date, end of day, the all-day verdict and the search
 * tag are derived on first access and cached in fields; the dates are parsed from the BEGINN and
 * ENDE strings. Bits in the inherited flags drive the cancelled, warned and time-changed states,
 * and mostCommonColor summarises colors across a list of lectures.
 */
package de.teldatix.android.eyeguidecf.appointments;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.MultiValueItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.cache.base.Tagged;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Lecture extends MultiValueItem implements Named, Tagged {
    protected String category;
    protected int color;
    protected Date endDate;
    /**
     * Cached result of getEndOfDay, filled on its first call.
     */
    protected Date endOfDay;
    protected String info;
    protected String location;
    private String infoLanguage;
    private String parentId;
    protected String sortOrder;
    private String splashId;
    protected String beginString;
    protected Date beginDate;
    protected String title;
    protected String subtitle;
    /**
     * Cached search tag built by getTag; null or empty means it is rebuilt on the next call.
     */
    protected String searchText;
    /**
     * Tri-state: null means not yet determined, and isAllDay computes and stores the answer.
     */
    protected Boolean allDay;
    protected String logo;
    protected String speakerList;
    protected String endString;
    private String address;
    protected String city;
    protected String postalCode;
    private String country;
    private String searchWords;
    private boolean selected;
    private int maxParticipants;

    /**
     * Copies the raw begin and end strings but not the parsed dates or endOfDay, so the copy
     * re-parses them on first access; searchText is reset so getTag rebuilds it.
     */
    public Lecture(Lecture other) {
        super(other);
        this.category = other.category; //Category
        this.color = other.color; //Color
        this.endString = other.endString;
        this.info = other.info;
        this.location = other.location;
        this.infoLanguage = other.infoLanguage; //InfoLanguage
        this.parentId = other.parentId; //ParentId
        this.sortOrder = other.sortOrder; //SortOrder
        this.splashId = other.splashId; //SplashId
        this.beginString = other.beginString;
        this.title = other.title;
        this.subtitle = other.subtitle;
        this.searchText = null; //SearchText
        this.allDay = other.allDay; //AllDay
        this.logo = other.logo; //Logo
        this.speakerList = other.speakerList;
        this.address = other.address;
        this.city = other.city;
        this.postalCode = other.postalCode;
        this.country = other.country;
        this.searchWords = other.searchWords;
        this.selected = other.selected;
        this.maxParticipants = other.maxParticipants;
    }

    public Lecture() {
        super();
        this.category = ""; //Category
        // -1 marks a lecture without a color; mostCommonColor skips this value.
        this.color = -1; //Color
        this.endDate = null;
        this.info = ""; //Info
        this.location = ""; //Location
        this.infoLanguage = ""; //InfoLanguage
        this.parentId = ""; //ParentId
        this.sortOrder = ""; //SortOrder
        this.splashId = ""; //SplashId
        this.beginDate = null;
        this.title = ""; //Title
        this.subtitle = ""; //Subtitle
        this.searchText = null; //SearchText
        this.allDay = null; //AllDay, Unknown
        this.logo = ""; //Logo
        this.speakerList = ""; //Speaker
        this.address = "";
        this.city = "";
        this.postalCode = "";
        this.country = "";
        this.searchWords = "";
        this.selected = false;
    }

    public String getInfo() {
        return this.info;
    }

    /**
     * When allDay is unknown, it is true only if begin and end fall on the same calendar day,
     * begin is 00:00, and end is 00:00 or 23:59. For example, 12.05 00:00 to 12.05 23:59 gives
     * true, while 12.05 00:00 to 13.05 00:00 gives false because the days differ. The result is
     * stored, so later calls skip the formatting.
     */
    public boolean isAllDay() {
        if (this.allDay == null) {
            SimpleDateFormat dayFormat = new SimpleDateFormat("ddMMyyyy", Locale.ROOT);
            boolean equalDate = dayFormat.format(this.getBeginDate()).equals(dayFormat.format(this.getEndDate()));
            if (equalDate) {
                SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm", Locale.ROOT);
                String beginTime = timeFormat.format(this.getBeginDate());
                String endTime = timeFormat.format(this.getEndDate());
                this.allDay = ("0000".equalsIgnoreCase(beginTime) && ("0000".equalsIgnoreCase(endTime) || "2359".equalsIgnoreCase(endTime)));
            } else {
                this.allDay = false;
            }
        }
        return this.allDay;
    }

    /**
     * The three overrides below return fixed column and table names, not values of this lecture.
     */
    @Override
    public String getDisplayName() {
        return "VORTRAG_ID";
    }

    @Override
    public String getDescription() {
        return "STAND_ID";
    }

    @Override
    public String getCategory() {
        return "VORTRAEGE_STAENDE_REL";
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public Item copy() {
        return new Lecture(this);
    }

    /**
     * Reads the list columns first, so a detail item carries every list field plus the detail-only
     * columns listed in LectureQuery.detailColumns; returns this so mapCursor can create and fill
     * the object in one expression.
     */
    public Lecture readDetails(Cursor cursor) {
        readListFields(cursor);
        this.info = CursorValues.getString(cursor,"INFO","");
        this.splashId = CursorValues.getString(cursor,"SPLASH_ID","");
        this.infoLanguage =  CursorValues.getString(cursor,"INFO_LANG","");
        this.parentId = CursorValues.getString(cursor,"PARENT_ID","");
        this.subtitle = CursorValues.getString(cursor,"UNTERTITEL","");
        this.address = CursorValues.getString(cursor,"ADRESSE","");
        this.city = CursorValues.getString(cursor,"STADT","");
        this.postalCode = CursorValues.getString(cursor,"PLZ","");
        this.country = CursorValues.getString(cursor,"LAND","");

        return this;
    }

    /**
     * Fills the fields that match LectureQuery.listColumns. HALLE goes into the inherited
     * rawValues and STAND into secondaryValues, and FLAGS feeds hasFlag.
     */
    public Lecture readListFields(Cursor cursor) {
        this.key = CursorValues.getString(cursor,"ID",""); //Key
        this.sortOrder = CursorValues.getString(cursor,"S_ORDER",""); //SortOrder
        this.title =  CursorValues.getString(cursor,"TITEL",""); //Title
        this.rawValues = CursorValues.getString(cursor,"HALLE","");
        this.secondaryValues = CursorValues.getString(cursor,"STAND","");
        this.flags =  CursorValues.getInteger(cursor,"FLAGS",0);

        this.beginString = CursorValues.getString(cursor,"BEGINN", ""); //BeginDate
        this.endString = CursorValues.getString(cursor,"ENDE",""); // EndDate

        this.category = CursorValues.getString(cursor, "KATEGORIE", "");
        this.location = CursorValues.getString(cursor,"ORT",""); //Location
        this.logo = CursorValues.getString(cursor, "LOGO", null);

        // Only a six-character value is used, prefixed with "#": "FF8800" becomes the opaque color
        // 0xFFFF8800. Any other length keeps the previous color (-1 from the default constructor).
        // "FFFFFF" parses to -1, the same value that marks a lecture without a color.
        String colorString = CursorValues.getString(cursor,"FARBE", null); //Color
        if (null != colorString && colorString.length() == 6) {
            this.color = Color.parseColor("#" + colorString);
        }
        this.searchWords = CursorValues.getString(cursor,"SUCHWORTLISTE", null);
        this.maxParticipants = CursorValues.getInteger(cursor,"MAX_TEILNEHMER", 0);

        return this;
    }

    public int getColor() {
        return color;
    }

    public String getLocation() {
        return location;
    }

    public String getLogo() {
        return logo;
    }

    /**
     * Returns the logo only when splitting on "|" yields a single entry. "a.png" is returned,
     * while "a.png|b.png" gives null. A trailing "|" still yields one entry, because split drops
     * trailing empty strings.
     */
    public String getSingleLogo() {
        String result = null;
        if (null != logo) {
            String[] logos = logo.split("\\|");
            if (null != logos && logos.length == 1) {
                result = logo;
            }
        }
        return result;
    }

    /**
     * Returns logo entries, not names, aligned with the speakers: with three speakers and logo
     * "a|b", the result is ["a", "b", ""]. If there are at least as many logos as speakers, the
     * full logo array is returned unpadded. With no speakers the result is null.
     */
    public String[] getSpeakers() {
        String[] result = getSpeakerArray();
        if (null == result) {
            return null;
        }

        String[] logos = logo.split("\\|");
        if (logos.length < result.length) {
            ArrayList<String> oldArray = new ArrayList<>(Arrays.asList(logos));
            while (oldArray.size() < result.length) {
                oldArray.add("");
            }
            result = oldArray.toArray(new String[0]);
        } else {
            result = logos;
        }

        return result;
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    /**
     * Builds the text as follows: the title, then a venue line when a location exists, then, if
     * persons are enabled, the lecture's persons grouped under role headings.
     */
    public String getSummaryText() {
        StringBuilder sb = new StringBuilder();

        sb.append(getTitleText());

        if (!TextUtils.isEmpty(getLocation())) {
            sb.append("\n\n");
            sb.append(EyeGuideCFApp.getInstance().getString(R.string.talk_venue_text)).append(": ");
            String locationText = getLocation();
            if (isWarned()) {
                locationText = "\u26a0\ufe0f\ufe0f\u00a0" + locationText;
            }
            // The length check includes the warning prefix. A 25-character location keeps its
            // first 19 characters plus "…", so at most 20 characters are shown.
            if (locationText.length() > 20) {
                sb.append(locationText.substring(0, 19)).append("\u2026");
            } else {
                sb.append(locationText);
            }
        }
        if (EyeGuideCFApp.getInstance().isPersonsEnabled()) {
            List<PersonItem> persons = Repository.getLecturePersons(getKey());
            boolean lineFeed = false;
            if (null != persons && !persons.isEmpty()) {
                // templates records roles that already have a heading. A role seen before gets no
                // second heading, so its later names follow whichever heading came last.
                ArrayList<String> templates = new ArrayList<>();
                for (int i = 0; i < persons.size(); i++) {
                    PersonItem person = persons.get(i);
                    if (templates.isEmpty() || !templates.contains(person.getDisplayTextSingular())) {
                        templates.add(person.getDisplayTextSingular());
                        if (!lineFeed) {
                            sb.append("\n");
                            lineFeed = true;
                        }
                        sb.append("\n");
                        // Uses the plural heading only when the next person has the same role.
                        // Persons A and B as "Speaker", then C as "Moderator", produce
                        // "\n\nSpeakers:\nA\nB\nModerator:\nC".
                        if (persons.size() > i + 1 && persons.get(i + 1).getDisplayTextSingular().equals(person.getDisplayTextSingular())) {
                            sb.append(person.getDisplayTextPlural());
                        } else {
                            sb.append(person.getDisplayTextSingular());
                        }
                        sb.append(":");
                    }
                    sb.append("\n");
                    sb.append(person.getDisplayName());
                }
            }
        }

        return sb.toString();
    }

    public String getParentId() {
        return parentId;
    }

    public String getLectureCategory() {
        return category;
    }

    /**
     * Parses BEGINN once and caches it. If parsing yields null, it is retried on every call. A
     * date set through setBeginDate is returned without parsing.
     */
    public Date getBeginDate() {
        if (null == beginDate) {
            beginDate = CursorValues.parseDate(beginString);
        }
        return beginDate;
    }

    public String getSearchWords() {
        return searchWords;
    }

    /**
     * Works like getBeginDate, but for ENDE; a date set through setEndDate wins over the string.
     */
    public Date getEndDate() {
        if (null == endDate) {
            endDate = CursorValues.parseDate(endString);
        }
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getInfoLanguage() {
        return infoLanguage;
    }

    /**
     * A parent ID that is empty or "-1" means top level, matching the PARENT_ID condition in
     * LectureQuery.buildQuery.
     */
    public boolean hasParent() {
        return !TextUtils.isEmpty(this.getParentId()) && !"-1".equalsIgnoreCase(this.getParentId());
    }

    /**
     * For a zero-length lecture (end equals begin), this returns the last second of the end date's
     * day in the default time zone. For example, begin and end 14:30 on 12.05 give 23:59:59 on
     * 12.05; milliseconds are not cleared. Otherwise it returns the end date unchanged. The result
     * is cached.
     */
    public Date getEndOfDay() {
        if (null == endOfDay) {
            if (getEndDate().equals(getBeginDate())) {
                Calendar c = Calendar.getInstance();
                // Reads the field directly, which the getEndDate call in the condition has just
                // filled.
                c.setTime(this.endDate);
                c.add(Calendar.DAY_OF_YEAR, 1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.add(Calendar.SECOND, -1);
                endOfDay = c.getTime();
            } else {
                endOfDay = endDate;
            }
        }
        return endOfDay;
    }

    public String getTitleText() {
        return this.title;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    public String getSplashId() {
        return splashId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Cancelled, time-changed and warned each test a single bit of the inherited flags: 4096,
     * 16384 and 8192.
     */
    public boolean isCancelled() {
        return hasFlag(4096);
    }

    /**
     * Returns the sort order string, not the title.
     */
    @Override
    public String getName() {
        return this.sortOrder;
    }

    /**
     * Built once from the title, the category when present, the location or else the inherited
     * joined values, and the search words, combined through joinLines. The result is cached in
     * searchText until that field is emptied.
     */
    @Override
    public String getTag() {
        if (TextUtils.isEmpty(this.searchText)) {
            this.searchText = this.getTitleText();
            if (!TextUtils.isEmpty(this.getLectureCategory())) {
                this.searchText = joinLines(this.searchText, this.getLectureCategory());
            }
            if (!TextUtils.isEmpty(this.getLocation())) {
                this.searchText = joinLines(this.searchText, this.getLocation());
            } else {
                this.searchText = joinLines(this.searchText, this.getJoinedValues());
            }
            if (!TextUtils.isEmpty(this.getSearchWords())) {
                this.searchText = joinLines(this.searchText, this.getSearchWords());
            }
        }
        return this.searchText;
    }

    @Override
    public String getTitle() {
        return getTitleText();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Lays out the address over up to three lines: address; postal code and city; country. Each
     * newline follows only when text precedes it, and the final trim drops leftover whitespace.
     * Postal "12345" and city "City" alone give "12345 City"; all fields empty give "".
     */
    public String getPostalAddress() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getAddress());
        if (sb.length() != 0) {
            sb.append("\n");
        }
        String postal = this.getPostalCode();
        if (!TextUtils.isEmpty(postal)) {
            sb.append(postal).append(" ");
        }
        sb.append(this.getCity());
        if (sb.length() != 0) {
            sb.append("\n");
        }
        sb.append(this.getCountry());

        return sb.toString().trim();
    }

    /**
     * Puts the location on its own line above the postal address. If the postal address is empty,
     * the result ends with "\n".
     */
    public String getFullDescription() {
        String result;

        String location = this.getLocation();
        if (!TextUtils.isEmpty(location)) {
            result = location + "\n";
            result += getPostalAddress();
        } else {
            result = getPostalAddress();
        }

        return result;
    }

    public boolean isTimeChanged() {
        return hasFlag(16384);
    }

    public boolean isWarned() {
        return hasFlag(8192);
    }

    /**
     * Speakers are separated by U+2028, the Unicode line separator. An empty list gives null
     * rather than an empty array.
     */
    public String[] getSpeakerArray() {
        if (! TextUtils.isEmpty(this.speakerList)) {
            String[] speakers = speakerList.split("\u2028");
            return speakers;
        }
        return null;
    }

    public void setBeginDate(Date newDate) {
        this.beginDate = newDate;
    }

    /**
     * Non-paranoid variant: the most frequent color wins even when other colors occur.
     */
    public static int mostCommonColor(List<Lecture> lectures) {return mostCommonColor(lectures,false);}

    /**
     * Determine the most common color for a list of lectures.
     * @param lectures list of lectures
     * @param paranoid whether to return a color only if all colored lectures share it.
     * @return the most common color, or -1 if no such color is found.
     */
    public static int mostCommonColor(List<Lecture> lectures,boolean paranoid) {
        if (lectures != null && lectures.size() > 0) {
            // Maps each color to its number of lectures; uncolored lectures (-1) are not counted.
            HashMap<Integer, Integer> mapping = new HashMap<>();
            for (Lecture l : lectures) {
                int c = l.getColor();
                if (c == -1) {
                    continue;
                }
                Integer i = mapping.get(c);
                if (i != null) {
                    i++;
                } else {
                    i = new Integer(1);
                }
                mapping.put(c, i);
            }
            Integer max = null;
            int count = 0;
            // Keeps the first color with a strictly greater count. On a tie, HashMap iteration
            // order decides, and that order is not defined. Colors [red, red, blue] give red.
            for (Integer c: mapping.keySet()) {
                Integer i = mapping.get(c);
                if (i > count) {
                    count = i;
                    max = c;
                }
            }
            if (max != null) {
                if (paranoid) {
                    // In paranoid mode, any second distinct color yields -1. So [red, red, blue]
                    // gives -1, while [red, red, uncolored] gives red.
                    if (mapping.size() > 1) {
                        return -1;
                    }
                }
                return max;
            }
        }
        return -1;
    }
}
