/*
 * Keeps a per-entity favourite state in local database tables and syncs it with a server. Each
 * state is an integer of bit flags: the favourite rows hold the base value, and the 0x10 and 0x20
 * bits mark a text note and photo notes. Reads go through an LRU cache of id#type keys. The cache
 * is filled from the tables when it is enabled and updated on every write, and each change is
 * pushed to the registered state listeners. A sync runs in an AsyncTask in one of two modes: with
 * an OAuth2 token it PATCHes a JSON:API bookmark export and imports the reply, and otherwise it
 * posts a flat JSON export with key credentials and imports the returned arrays. The singleton
 * also handles sort and reminder preferences, calendar events, device contacts and zip exports.
 */
package de.teldatix.android.eyeguidecf.data.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.GuideConfig;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.data.cache.base.FlagUtils;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.data.cache.brand.Brand;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.resources.EntityResource;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.licenses.License;
import de.teldatix.android.eyeguidecf.lib.data.cache.links.Link;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.person.loader.PersonWithPhoto;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.appointments.CompanyAppointment;
import de.teldatix.android.eyeguidecf.appointments.CompanyAppointment.CompanyAppointmentStatus;
import de.teldatix.android.eyeguidecf.appointments.FavouritesLoader;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.appointments.PrivateTalk;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.favourite.db.DatedEntry;
import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb.FavouritesTable;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb.NotesTable;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb.PicNotesTable;
import de.teldatix.android.eyeguidecf.favourite.db.ReminderType;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.HttpHelper;
import de.teldatix.android.eyeguidecf.util.IntentUtils;
import de.teldatix.android.eyeguidecf.util.JsonHelper;
import de.teldatix.android.eyeguidecf.util.StringUtils;

import androidx.collection.LruCache;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance; the cache, its flag and the three listener collections are plain
 * fields that the sync task's background and completion steps also read and change.
 */
public final class SyncManager {

  private static SyncManager instance = null;
  /**
   * Holds the combined flag value per id#type key; it is only read or written while cacheEnabled
   * is true, and its 500-entry capacity matches the 500-row limit that fillCache reads.
   */
  private final SizedCache cache = new SizedCache();
  /**
   * Starts false, so lookups hit the database until resetCache or a finished sync calls
   * setCacheEnabled(true).
   */
  private boolean cacheEnabled = false;
  /**
   * State listeners receive per-entity changes plus sort and reminder events; being a set, each
   * listener is called once per event.
   */
  private final HashSet<RequestCallback> stateListeners = new HashSet<RequestCallback>();
  /**
   * Every registered sync listener receives the result of every sync task, not only of the task
   * whose callback it was.
   */
  private final HashSet<ErrorCallback> syncListeners = new HashSet<ErrorCallback>();
  /**
   * A list, so a listener added twice receives the counts twice; only syncState notifies these
   * listeners.
   */
  private final Collection<ResultListener> refreshListeners =
      new ArrayList<ResultListener>();
  /**
   * Types covered by the flat export and the credential-based import, in the order their arrays
   * are written and read back.
   */
  private static final EntityType[] exportTypes = {
      EntityType.COMPANY,//COMPANY, AUSSTELLER
      EntityType.TALK, // VORTRAG, EVENT
      EntityType.PRODUCT, //PRODUKT
      EntityType.BRAND, //BRAND, HERSTELLER
      EntityType.PRESSINFO, //PRESSEINFO
      EntityType.THEME, //THEMA, KATEGORIE
      EntityType.JOB, //JOB
      EntityType.LICENSE //LIZENZ
    };

  /**
   * Types handled by the token-based JSON:API sync; each one is further filtered by the itemtypes
   * list in the sync URL.
   */
  private static final EntityType[] vmpTypes = {
      EntityType.COMPANY,
      EntityType.PRODUCT,
      EntityType.BRAND,
      EntityType.VEHICLE,
      EntityType.JOB,
      EntityType.PERSON,
      EntityType.PRESSINFO
    };

  /**
   * Created on the first call; later calls return the same object.
   */
  public static SyncManager getInstance() {
    if (instance == null) {
      instance = new SyncManager();
    }
    return instance;
  }

  private SyncManager() {

  }

  /**
   * Gives the JSON key for a type's notes array in the flat export and import. LICENSE yields
   * null, so both sides skip notes for it, and any type outside exportTypes throws.
   */
  private String getNotesName(final EntityType type) {
    switch (type) {
      case COMPANY:
        return "ExhibitorNotes";
      case TALK:
        return "EventNotes";
      case PRODUCT:
        return "ProductNotes";
      case BRAND:
        return "BrandNotes";
      case PRESSINFO:
        return "PressinfoNotes";
      case THEME:
        return "CategoryNotes";
      case JOB:
        return "JobNotes";
      case LICENSE:
        return null;
      default:
        throw new RuntimeException("Not supported exportType");
    }
  }

  /**
   * Gives the JSON key under which a type's favourites array is written and later read back;
   * unsupported types throw.
   */
  private String getPluralName(final EntityType type) {
    switch (type) {
      case COMPANY:
        return "Exhibitors";
      case TALK:
        return "Events";
      case PRODUCT:
        return "Products";
      case BRAND:
        return "Brands";
      case PRESSINFO:
        return "Pressinfos";
      case THEME:
        return "Categories";
      case JOB:
        return "Jobs";
      case LICENSE:
        return "Licenses";
      default:
        throw new RuntimeException("Not supported exportType");
    }
  }

  /**
   * Builds the flat export: for each export type, one array of favourite rows, one array of notes
   * where getNotesName is non-null, and a Time field. It also resets multiEventChildren, which
   * importItems reads later in the same sync to expand multi-event talks again.
   */
  private JSONObject buildExportJson() throws JSONException {

    final JSONObject top = new JSONObject();
    // Replaced on each export, so children recorded by an earlier sync are dropped.
    this.multiEventChildren = new HashMap<String, List<JSONObject>>();

    // Parent entries already emitted. The list is kept across all types, but only TALK rows add to
    // it.
    final List<JSONObject> topLevelTalks = new ArrayList<JSONObject>();
    for (final EntityType type : exportTypes) {

      // favorites
      final BuiltQuery qFavs =
          FavouritesTable.selectFavouriteRows(type.getEntityClass());
      final Cursor cur =
          Database.getInstance().rawQuery(qFavs.getSql(),
              qFavs.getArgs());
      final JSONArray favs = new JSONArray();
      while (cur.moveToNext()) {
        final JSONObject obj = new JSONObject();
        // Missing columns come out as the string 0 rather than being left out.
        obj.put("Id", CursorValues.getString(cur, "ENTITY_ID", "0"));
        obj.put("ModifiedDate", CursorValues.getString(cur, "MODIFIED", "0"));

        // The two tests are independent: bit 8 adds IsCompleted, and only a state of exactly 2
        // adds IsDeleted. For example, 10 passes the first test only.
        if ((CursorValues.getInteger(cur, "STATE", 0) & 8) != 0) {
          obj.put("IsCompleted", true);
        }

        if (CursorValues.getInteger(cur, "STATE", 0) == 2) {
          obj.put("IsDeleted", true);
        }

        if (type == EntityType.TALK) {
          final String id = obj.getString("Id");
          // Talk ids made of a parent, the .ECC_MULTIEVENT. marker and a suffix are folded into
          // one parent entry; position 0 is excluded, so the parent part must be non-empty.
          final int posMulti = id.indexOf(".ECC_MULTIEVENT.");
          if (posMulti > 0) {
            final String parent = id.substring(0, posMulti);
            // Only live children are remembered, so a deleted child is not expanded again on
            // import.
            if (!obj.has("IsDeleted")) {
              List<JSONObject> lst = multiEventChildren.get(parent);
              if (lst == null) {
                lst = new ArrayList<JSONObject>();
                multiEventChildren.put(parent, lst);
              }
              lst.add(obj);
            }
            // Example: rows T1.ECC_MULTIEVENT.1 then T1.ECC_MULTIEVENT.2 give one exported entry
            // with Id T1, built from the first row. If that first child was deleted and a later
            // one is not, the later one clears IsDeleted on the parent entry.
            boolean found = false;
            for (final JSONObject o : topLevelTalks) {
              if (o.getString("Id").equals(parent)) {
                if (o.has("IsDeleted") && !obj.has("IsDeleted")) {
                  o.remove("IsDeleted");
                }
                found = true;
                break;
              }
            }
            if (!found) {
              // The copy takes only the listed fields present on the child, so the parent carries
              // the child's date and flags. The child object itself keeps its full child id inside
              // multiEventChildren.
              JSONObject topTalk = new JSONObject(obj, new String[]{
                      "Id", "ModifiedDate", "IsCompleted", "IsDeleted"});
              topTalk.put("Id", parent);
              topLevelTalks.add(topTalk);
              favs.put(topTalk);
            }
          } else {
            favs.put(obj);
          }
        } else {
          favs.put(obj);
        }
      }
      cur.close();

      // notes
      final String noteName = getNotesName(type);
      // Skipped for LICENSE, whose notes name is null.
      if (!TextUtils.isEmpty(noteName)) {
        final JSONArray notes = new JSONArray();
        final BuiltQuery qNotes =
            NotesTable.selectNotesWithDetails(type.getEntityClass());
        final Cursor nocur =
            Database.getInstance().rawQuery(qNotes.getSql(),
                qNotes.getArgs());
        while (nocur.moveToNext()) {
          final JSONObject note = new JSONObject();
          // Each note row becomes Text, ModifiedDate and BelongsToId; BelongsToId links the note
          // to the favourite's Id.
          note.put("Text", CursorValues.getString(nocur, "TEXT", "0"));
          note.put("ModifiedDate", CursorValues.getString(nocur,
              "MODIFIED", "0"));
          note.put("BelongsToId", CursorValues.getString(nocur,
              "ENTITY_ID", "0"));
          notes.put(note);
        }
        nocur.close();
        top.put(noteName, notes);
      }

      // The favourites array is written even when it is empty, so every export type appears in the
      // payload.
      top.put(getPluralName(type), favs);
    }

    // Export timestamp from CommonUtils, sent next to the per-type arrays.
    top.put("Time", CommonUtils.currentUtcDateTime());

    return top;
  }

  /**
   * Maps a multi-event parent id to the child JSON objects recorded by the last buildExportJson
   * call; null until the first such call.
   */
  private HashMap<String, List<JSONObject>> multiEventChildren;

  /**
   * Gives the item type names used in outgoing bookmarks and when matching bookmarks in the server
   * reply. A type must also appear in the itemtypes parameter to be synced.
   */
  private String getApiName(final EntityType type) {
    switch (type) {
      case COMPANY:
        return "company";
      case PRODUCT:
        return "product";
      case BRAND:
        return "brands";
      case PRESSINFO:
        return "pressAnnouncement";
      case JOB:
        return "joboffer";
      case VEHICLE:
        return "additionalProduct";
      case PERSON:
        return "attendee";
      default:
        throw new RuntimeException("Not supported exportType");
    }
  }

  /**
   * Builds the JSON:API export: one bookmark resource per favourite row of each allowed vmp type,
   * carrying its note text and the later of the favourite and note dates.
   */
  private JSONObject buildExportJsonApi() throws JSONException {

    final JSONObject top = new JSONObject();
    final JSONObject jsonapi = new JSONObject();
    jsonapi.put("version", "1.0");
    top.put("jsonapi", jsonapi);

    final JSONArray data = new JSONArray();
    // Resource ids are numbered 1, 2, 3 across all types in the document, not per type.
    int id = 1;

    final Collection<String> allowedTypes = parseItemTypes();

    for (final EntityType type : vmpTypes) {
      final String typeName = getApiName(type);
      if (!allowedTypes.contains(typeName)) {
        AppLogger.info("skipping " + typeName);
        continue;
      }

      // Keyed by entity id, so if a type has two note rows for one id, the later row wins.
      final HashMap<String, JSONObject> noteMap = new HashMap<String, JSONObject>();
      // notes
      final BuiltQuery qNotes = NotesTable.selectNotesWithDetails(type.getEntityClass());
      final Cursor nocur = Database.getInstance().rawQuery(qNotes.getSql(), qNotes.getArgs());
      while (nocur.moveToNext()) {
        final JSONObject note = new JSONObject();
        note.put("Text", CursorValues.getString(nocur, "TEXT", "0"));
        note.put("ModifiedDate", CursorValues.getString(nocur, "MODIFIED", "0"));
        noteMap.put(CursorValues.getString(nocur, "ENTITY_ID", "0"), note);
      }
      nocur.close();

      // favorites
      final BuiltQuery qFavs = FavouritesTable.selectFavouriteRows(type.getEntityClass());
      final Cursor fc = Database.getInstance().rawQuery(qFavs.getSql(), qFavs.getArgs());
      while (fc.moveToNext()) {

        final Integer state = CursorValues.getInteger(fc, "STATE", 0);
        final String entId = CursorValues.getString(fc, "ENTITY_ID", "0");
        String modDate = CursorValues.getString(fc, "MODIFIED", "0");

        String noteText = null;
        final JSONObject noteObj = noteMap.get(entId);
        if (noteObj != null) {
          noteText = noteObj.getString("Text");
          final String noteDate = noteObj.getString("ModifiedDate");
          // The later of the two date strings becomes the bookmark date; a note edited after the
          // favourite was set moves the date forward.
          final Date nd = CursorValues.parseDate(noteDate);
          final Date favDate = CursorValues.parseDate(modDate);
          if (nd.after(favDate)) {
            modDate = noteDate;
          }
        }

        final JSONObject bookmark = new JSONObject();
        bookmark.put("type", "bookmark");
        bookmark.put("id", Integer.toString(id++));

        final JSONObject attrs = new JSONObject();

        //entryProperties
        final JSONObject entryProperties = new JSONObject();

        // Turns the space-separated stored date-time into the T-separated form with a trailing Z.
        // The same value fills createdAt and one of deletedAt or updatedAt.
        final String sdate = modDate.replace(" ", "T") + "Z";
        entryProperties.put("createdAt", sdate);

        // State 2 marks the bookmark deleted; any other state, completed ones included, is sent as
        // an update.
        if (state == 2) {
          entryProperties.put("deletedAt", sdate);
        } else {
          entryProperties.put("updatedAt", sdate);
        }

        attrs.put("entryProperties", entryProperties);

        // add item type
        final JSONObject item = new JSONObject();
        item.put("type", typeName);
        item.put("id", entId);
        attrs.put("item", item);

        // With no note, noteText is null, and org.json's put with a null value removes the key, so
        // the attribute is left out.
        attrs.put("note", noteText);

        // An empty appointment object is sent with every bookmark.
        attrs.put("appointment", new JSONObject());

        bookmark.put("attributes", attrs);

        data.put(bookmark);
      }
      fc.close();
    }

    top.put("data", data);

    return top;
  }

  /**
   * True when the url config holds a non-empty vmp_sync_url.
   */
  public boolean hasVmpSyncUrl() {
    return !StringUtils.isNullOrEmpty(EyeGuideCFApp.getInstance().getUrlConfig().getString("vmp_sync_url"));
  }

  /**
   * Attaches the favourite database first, because fillCache queries it. If the cache is already
   * on, setCacheEnabled does nothing and no refill happens.
   */
  public void resetCache() {
    FavouriteDb.attachFavouriteDb();
    setCacheEnabled(true);
  }

  /**
   * Also counts as done when no sync URL is configured, so setups without that URL do not wait for
   * authorisation.
   */
  public boolean isVmpSetupDone() {
    return EyeGuideCFApp.getInstance().getBoolPrefOr("vmpAuthDone", false)
        || !hasVmpSyncUrl();
  }

  /**
   * Reads the switchToPressVersion string pref, which the credential sync sets when a reply first
   * reports Press; true in any letter case counts.
   */
  public boolean isPressVersion() {
    return EyeGuideCFApp.getInstance().getPrefStringOr(
        "switchToPressVersion", "false").equalsIgnoreCase("true");
  }

  /**
   * @return true if enabled
   */
  public boolean isTalkRemindersEnabled() {
    // Defaults to enabled when the pref was never written.
    return EyeGuideCFApp.getInstance().getBoolPrefOr("talk_reminders", true);
  }

  /**
   * For id 42 of the company class, this gives 42# followed by that EntityType's toString value.
   */
  private String buildCacheKey(final String id, final Class<?> clz) {
    return id + "#" + EntityType.fromEntityClass(clz).toString();
  }

  private Integer getCachedState(final String id, final Class<?> clz) {
    return cache.get(buildCacheKey(id, clz));
  }

  /**
   * Probes calendar write access by inserting an event, deleting it again and returning its id
   * plus one, so a probe that got id 0 returns 1; -1 means no numeric id came back. Because
   * createCalendarEvent also calls syncState, the probe id also passes through the favourite
   * toggle.
   */
  public long checkCalendarWrite() {
    final String res = createCalendarEvent("asd", new java.util.Date(), new java.util.Date());
    Long l = null;
    try {
      // A null result from createCalendarEvent also lands in the catch, because parsing null
      // throws NumberFormatException.
      l = Long.parseLong(res);
    } catch (final NumberFormatException e) {
      l = null;
    }
    if (l != null) {
      deleteCalendarEvent(l);
      return l + 1;
    }

    return -1;
  }

  /**
   * Builds the state from the database when the cache cannot answer. FAV 4, TEXT 1 and PIC 1 give
   * 4|0x10|0x20 = 52. With no positive favourite value, the first positive note value is taken as
   * it is, so FAV 0 and TEXT 3 give 3. No row yields 0.
   */
  private Integer loadState(final String id, final Class<?> clz) {
    final BuiltQuery qState = FavouriteDb.selectEntityStates(id, clz);
    final Cursor cur =
        Database.getInstance().rawQuery(qState.getSql(),
            qState.getArgs());
    Integer res = 0;
    if (cur != null) {
      if (cur.moveToFirst()) {
        final Integer favState = CursorValues.getInteger(cur, "FAV_STATE", -1);
        if (favState > 0) {
          res = favState;
        }
        final Integer textState = CursorValues.getInteger(cur, "TEXT_STATE", -1);
        if (textState > 0) {
          res = (res == 0 ? textState : res | 0x10);
        }
        final Integer picState = CursorValues.getInteger(cur, "PIC_STATE", -1);
        if (picState > 0) {
          res = (res == 0 ? picState : res | 0x20);
        }
      }
      cur.close();
    }
    return res;
  }

  /**
   * Produces the ENTITY_ID#ENTITY_TYPE key shape that buildCacheKey also uses; missing columns
   * become empty strings, which gives just #.
   */
  private String entityKey(final Cursor cur) {
    return CursorValues.getString(cur, "ENTITY_ID", "") +
        '#' +
        CursorValues.getString(cur, "ENTITY_TYPE", "");
  }

  /**
   * Preloads up to 500 rows each from the favourites, notes and photo notes tables and merges them
   * per entity key. A key found only in notes gets 16 and one found only in photos gets 32; a
   * favourite of 4 that has both becomes 52.
   */
  private void fillCache() {
    final HashMap<String, Integer> favMap =
        new HashMap<String, Integer>();

    // Matches the 500-entry capacity of SizedCache.
    final Integer limit = 500;

    final BuiltQuery qFav = FavouritesTable.selectFavouritesLimit(limit);
    final Cursor fc =
        Database.getInstance().rawQuery(qFav.getSql(),
            qFav.getArgs());
    if (fc != null) {
      while (fc.moveToNext()) {
        favMap.put(entityKey(fc), CursorValues.getInteger(fc, "STATE", 0));
      }
      fc.close();
    }

    final BuiltQuery qText = NotesTable.selectNotesLimit(limit);
    final Cursor tc =
        Database.getInstance().rawQuery(qText.getSql(),
            qText.getArgs());
    if (tc != null) {
      while (tc.moveToNext()) {
        final String text = CursorValues.getString(tc, "TEXT", "");
        // Empty note texts are skipped, so a cleared note does not set the text bit.
        if (TextUtils.isEmpty(text)) {
          continue;
        }
        final String key = entityKey(tc);
        Integer val = favMap.get(key);
        if (val != null) {
          val = val | 0x10;
        } else {
          val = 16;
        }
        favMap.put(key, val);
      }
      tc.close();
    }

    final BuiltQuery qPic = PicNotesTable.selectPicNoteColumns(limit, null);
    final Cursor pc =
        Database.getInstance().rawQuery(qPic.getSql(),
            qPic.getArgs());
    if (pc != null) {
      while (pc.moveToNext()) {
        final String key = entityKey(pc);
        Integer val = favMap.get(key);
        if (val != null) {
          val = val | 0x20;
        } else {
          val = 32;
        }
        favMap.put(key, val);
      }
      pc.close();
    }

    // Entries are copied into the LRU cache, which evicts the least recently used key once more
    // than 500 arrive.
    for (final Map.Entry<String, Integer> kv : favMap.entrySet()) {
      final String key = kv.getKey();
      final Integer val = kv.getValue();
      cache.put(key, val);
    }
  }

  /**
   * A cache hit counts only while caching is on. A miss goes to loadState, and the loaded value is
   * not stored back, so repeated misses keep querying the database.
   */
  private Integer getFavoriteState(final String id, final Class<?> clz) {

    final Integer cachedValue = cacheEnabled ? getCachedState(id, clz) : null;
    if (cachedValue != null) {
      return cachedValue;
    }

    return loadState(id, clz);
  }

  /**
   * Collects one count entry per non-private type. Themes with configured root ids get one entry
   * per root, downloads use the download table's row count, and every other type uses getTypeCount
   * without a key. Null results are dropped.
   */
  public List<DatedEntry> getTypeCounts() {
    final ArrayList<DatedEntry> res = new ArrayList<DatedEntry>();

    for (final EntityType type : EntityType.values()) {
      if (type.isPrivate()) {
        continue;
      }

      if (type == EntityType.THEME) {
        // With no root ids configured, themes fall through to the single unkeyed count below.
        final String[] ids = EyeGuideCFApp.getInstance().getThemeFavoriteRootIds();
        if (ids != null) {
          for (final String id : ids) {
            final DatedEntry e = getTypeCount(type.getEntityClass(), id);
            if (e != null) {
              res.add(e);
            }
          }
          continue;
        }
      } else if (type == EntityType.DOWNLOAD) {
        final int count = (int) DownloadDb.getInstance().countRows();
        // Downloads get 0 in the first slot and the row count in the second, under the plain type
        // name download.
        res.add(new DatedEntry(0, count, getTypeName(type.getEntityClass()), null));
        continue;
      }

      final DatedEntry e = getTypeCount(type.getEntityClass(), (String) null);
      if (e != null) {
        res.add(e);
      }
    }

    return res;
  }

  /**
   * Expects the sync URL to carry an itemtypes query parameter. For itemtypes=company,product the
   * result is [company, product], matched exactly and without trimming.
   */
  private static Collection<String> parseItemTypes() {
    return Arrays.asList(Uri.parse(ServiceEndpoints.getSyncUrl()).getQueryParameter("itemtypes").split(","));
  }

  /**
   * Maps entity classes to the names used in count keys; any other class, subclasses included,
   * yields null, since Class.equals compares exact classes.
   */
  private String getTypeName(final Class<?> clazz) {
    if (Stand.class.equals(clazz)) {
      return "company";
    }

    if (ThemeRecord.class.equals(clazz)) {
      return "theme";
    }

    if (Lecture.class.equals(clazz)) {
      return "lecture";
    }

    if (Product.class.equals(clazz)) {
      return "product";
    }

    if (Vehicle.class.equals(clazz)) {
      return "vehicle";
    }

    if (Job.class.equals(clazz)) {
      return "job";
    }

    if (License.class.equals(clazz)) {
      return "license";
    }

    if (Brand.class.equals(clazz)) {
      return "brand";
    }

    if (Link.class.equals(clazz)) {
      return "bookmark";
    }

    if (PressInfo.class.equals(clazz)) {
      return "info";
    }

    if (PersonItem.class.equals(clazz)) {
      return "person";
    }

    if (EntityResource.class.equals(clazz)) {
      return "download";
    }

    return null;
  }

  /**
   * For the theme class and key root1 this gives theme_root1; a null key gives just theme.
   */
  private String getTypedKey(final Class<?> clazz, final String key) {
    final String typeName = getTypeName(clazz);

    return key != null ? typeName + "_" + key : typeName;
  }

  /**
   * Reads checked and completed counts for one class from the favourites table. Talks are the
   * exception: they are counted from the loaded lectures against the current time and also yield a
   * date. Returns null only when the query gives no cursor.
   */
  public DatedEntry getTypeCount(final Class<?> clazz, final String key) {
    final BuiltQuery q = FavouritesTable.selectCountsByType(clazz, key);
    final Cursor cur =
        Database.getInstance().rawQuery(q.getSql(),
            q.getArgs());
    if (cur != null) {
      Date lastTalkDate = null;

      cur.moveToFirst();

      final boolean isTalk = EntityType.TALK.getEntityClass().equals(clazz);
      int checked = 0;
      int active;
      int completed;
      // Talk counts ignore the cursor. Active talks are upcoming lectures, all-day lectures of
      // today, or lectures running now; every other loaded lecture counts as completed.
      if (isTalk) {
        @SuppressWarnings("unchecked")
        final List<Lecture> ls = (List<Lecture>) (List) createSyncSource().findAll(LoadMode.LIST);
        final Date now = new Date();
        final Calendar today = Calendar.getInstance();
        today.setTime(now);
        final Calendar lectCal = Calendar.getInstance();
        final int size = ls.size();
        active = 0;
        for (final Lecture lect : ls) {
          lectCal.setTime(lect.getBeginDate());
          // skip lectures that are over: not upcoming, not an all-day lecture of today and not running
          if (!lect.getBeginDate().after(now)
              && (lectCal.get(Calendar.YEAR) != today.get(Calendar.YEAR)
                  || lectCal.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)
                  || !lect.isAllDay())
              && (!lect.getBeginDate().before(now) || !lect.getEndDate().after(now))) {
            // Example: a timed lecture that ran from 10:00 to 11:00 yesterday fails all three
            // tests and is skipped. One that began at 10:00 and ends at 12:00, checked at 11:00,
            // counts as running.
            continue;
          }

          ++active;

          if (lect.isAllDay()) {
            // all-day lectures count until 23:59
            lectCal.set(Calendar.HOUR_OF_DAY, 23);
            lectCal.set(Calendar.MINUTE, 59);
          } else {
            // the count changes when the talk ends
            lectCal.setTime(lect.getEndDate());
          }

          // The pick is replaced whenever a lecture's end date falls before the current pick. For
          // timed lectures ending at 12:00 and 15:00, the entry carries 12:00.
          if (lastTalkDate == null) {
            lastTalkDate = lectCal.getTime();
          } else if (lect.getEndDate().before(lastTalkDate)) {
            lastTalkDate = lectCal.getTime();
          }
        }
        // For example, 10 loaded lectures with 3 active give 7 completed.
        completed = size - active;
      } else {
        active = CursorValues.getInteger(cur, "CHECK_CNT", 0);
        completed = CursorValues.getInteger(cur, "COMPL_CNT", 0);
      }
      // Private contacts report their count as completed and leave checked at 0; every other type
      // reports it as checked.
      if (EntityType.PRIVATE_CONTACT.getEntityClass().equals(
          clazz)) {
        completed = active;
      } else {
        checked = active;
      }
      // Person counts also add the entries for PersonWithPhoto and Contact, each read by a
      // recursive call with the same key: each entry's getPage goes into checked and its getCount
      // into completed.
      if (EntityType.PERSON.getEntityClass().equals(clazz)) {
        final DatedEntry en1 = getTypeCount(PersonWithPhoto.class, key);
        checked += en1.getPage();
        completed += en1.getCount();
        final DatedEntry en2 = getTypeCount(Contact.class, key);
        checked += en2.getPage();
        completed += en2.getCount();
      }

      final DatedEntry res =
          new DatedEntry(checked, completed, getTypedKey(clazz, key),
              lastTalkDate);
      cur.close();
      return res;
    }
    return null;
  }

  /**
   * For HTML entities, and for talks while talk reminders are off, bit 8 is replaced by bit 2: 8
   * becomes 2 and 0x18 becomes 0x12. Other classes and states pass through unchanged.
   */
  private Integer normalizeState(final Class<?> clazz, final Integer state) {
    if (clazz.equals(EntityType.HTML.getEntityClass()) ||
        (clazz.equals(EntityType.TALK.getEntityClass()) &&
            !isTalkRemindersEnabled())) {

      if ((state & 0x08) != 0) {
        return (state & ~0x08) | 0x02;
      }
    }
    return state;
  }

  private void updateEntry(final String id, final Class<?> clazz, final String title, final Integer state) {
    upsertEntry(id, clazz, title, state, null);
  }

  /**
   * Tries an update first and inserts only when no row changed, so one call either creates or
   * refreshes a favourite row; a null date is passed through to both queries.
   */
  private void upsertEntry(final String id, final Class<?> clazz, final String title, final Integer state, final String date) {
    final BuiltQuery qFav = FavouritesTable.updateState(id, clazz, state, date);
    final long rows = Database.getInstance().executeUpdate(qFav.getSql(), qFav.getArgs());
    if (rows <= 0) {
      final BuiltQuery qFavIns = FavouritesTable.insertFavourite(id, clazz, title, state, date);
      Database.getInstance().execSqlWithArgs(qFavIns.getSql(), qFavIns.getArgs());
    }
  }

  /**
   * Acts only on a real change: turning the cache off evicts all entries, and turning it on
   * refills from the database before the flag is set.
   */
  private void setCacheEnabled(final boolean enabled) {
    if (enabled != cacheEnabled) {
      if (!enabled) {
        cache.evictAll();
      } else {
        fillCache();
      }
      cacheEnabled = enabled;
    }
  }

  /**
   * Writes are dropped while caching is off, as it is during a sync, so the cache is rebuilt by
   * fillCache afterwards.
   */
  private void updateCache(final String key, final Integer state) {
    if (cacheEnabled) {
      cache.put(key, state);
    }
  }

  private void notifyStateChanged(final String id, final Class<?> clz, final Integer newState) {
    for (final RequestCallback listener : stateListeners) {
      listener.onResponse(id, clz, newState);
    }
  }

  public void registerSyncListener(final ErrorCallback callback) {
    syncListeners.add(callback);
  }

  public void unregisterSyncListener(final ErrorCallback callback) {
    syncListeners.remove(callback);
  }

  public void removeRefreshListener(final ResultListener callback) {
    refreshListeners.remove(callback);
  }

  /**
   * Removing a listener that was never added does nothing.
   */
  public void removeStateListener(final RequestCallback callback) {
    if (stateListeners.contains(callback)) {
      stateListeners.remove(callback);
    }
  }

  /**
   * Returns the first note row's text, or an empty string when there is no row or no cursor.
   */
  public String getText(final String id, final Class<?> clz) {
    final BuiltQuery qText = NotesTable.selectTextForEntity(id, clz);
    final Cursor cur =
        Database.getInstance().rawQuery(qText.getSql(),
            qText.getArgs());
    String txt = "";
    if (cur != null) {
      if (cur.moveToFirst()) {
        txt = CursorValues.getString(cur, "TEXT", "");
      }
      cur.close();
    }
    return txt;
  }

  /**
   * Returns every stored photo note file for the entity, or an empty array rather than null when
   * there are none.
   */
  public String[] getFileNames(final String id, final Class<?> clz) {
    final BuiltQuery qFile = PicNotesTable.selectFileForEntity(id, clz);
    final Cursor cur =
        Database.getInstance().rawQuery(qFile.getSql(),
            qFile.getArgs());
    final ArrayList<String> names = new ArrayList<String>();
    if (cur != null) {
      while (cur.moveToNext()) {
        names.add(CursorValues.getString(cur, "FILE", ""));
      }
      cur.close();
    }
    final String[] ret = new String[names.size()];
    names.toArray(ret);
    return ret;
  }

  /**
   * Lists photo note files from all rows (limit -1) and keeps only the files still present on
   * disk.
   */
  public List<File> getExistingFiles() {
    final List<File> files = new ArrayList<File>();
    final BuiltQuery qPicNotes = PicNotesTable.selectPicNotesByLimit(-1);
    final Cursor pc =
        Database.getInstance().rawQuery(qPicNotes.getSql(),
            qPicNotes.getArgs());
    if (pc != null) {
      while (pc.moveToNext()) {
        final File f = new File(CursorValues.getString(pc, "FILE", ""));
        if (f.exists()) {
          files.add(f);
        }
      }
      pc.close();
    }

    return files;
  }

  /**
   * Delegates to getState, which uses the cache when it is enabled and the database otherwise.
   */
  public Integer getItemState(final FlaggedItem item) {
    return getState(item.getEntityId(), item.getEntityClass());
  }

  public Integer getState(final String id, final Class<?> clz) {
    return getFavoriteState(id, clz);
  }

  /**
   * Deletes one photo note row, then reloads the remaining file names. When none remain, the photo
   * bit is cleared in the cache and listeners are told, so 36 becomes 4. The favourites row itself
   * is not rewritten. Analytics is sent only while caching is on.
   */
  public String[] removeFile(final String id, final Class<?> clz,
      final String name,
      final String file) {
    final BuiltQuery qDelFile = PicNotesTable.selectPicNote(id, clz, file);

    Database.getInstance().execSqlWithArgs(qDelFile.getSql(), qDelFile.getArgs());
    final String[] files = getFileNames(id, clz);
    if (cacheEnabled) {
      try {
        AnalyticsTracker.getInstance().trackPhotoDeleted(clz, id, name);
      } catch (final Exception e) {
        AppLogger.logException(e);
      }
    }
    if (files == null || files.length == 0) {
      // remove the photo flag
      final Integer state = getState(id, clz) & ~0x20;
      updateCache(buildCacheKey(id, clz), state);
      notifyStateChanged(id, clz, state);
    }

    return files;
  }

  /**
   * Invisible items return 0 without touching the database. Otherwise the favourite state is
   * toggled through syncState, and analytics failures are logged rather than thrown.
   */
  public Integer storeItem(final FlaggedItem item) {
    if (!item.isVisible()) {
      // ignore invisible
      return 0;
    }
    final Integer state = syncState(item.getEntityId(), item.getEntityClass(), item.getLabel());
    try {
      AnalyticsTracker.getInstance().trackModelFavoriteByFlags(item, state);
    } catch (final Exception e) {
      AppLogger.logException(e);
    }
    return state;
  }

  private void saveEntry(final String id, final Class<?> clz,
      final String content) {
    final BuiltQuery qInsPic = PicNotesTable.buildInsertPicNote(id, clz, content);
    Database.getInstance().execSqlWithArgs(qInsPic.getSql(), qInsPic.getArgs());
  }

  private void saveNote(final String id, final Class<?> clz,
      final String content) {
    final BuiltQuery qInsNote = NotesTable.buildInsertNote(id, clz, content);
    Database.getInstance().execSqlWithArgs(qInsNote.getSql(), qInsNote.getArgs());
  }

  /**
   * Reads the current state, lets FlagUtils compute the next one and applies normalizeState. It
   * then writes the row, updates the cache and state listeners, and recomputes all type counts for
   * the refresh listeners. Each call runs getTypeCounts, which loads the whole lecture list for
   * talks.
   */
  public Integer syncState(final String id, final Class<?> clazz, final String title) {
    final Integer oldState = getFavoriteState(id, clazz);
    final Integer newState = normalizeState(clazz, FlagUtils.toggleFlagState(oldState));
    updateEntry(id, clazz, title, newState);
    updateCache(buildCacheKey(id, clazz), newState);
    notifyStateChanged(id, clazz, newState);
    final List<DatedEntry> typeCounts = getTypeCounts();
    for (final ResultListener listener : refreshListeners) {
      listener.onResults(typeCounts);
    }
    return newState;
  }

  /**
   * Sets the photo bit, so 4 becomes 36 and 0 becomes 32, and stores the file name as a photo note
   * row. The favourites table is not written here.
   */
  public Integer setPictureState(final String id, final Class<?> clz, final String title,
      final String fileName) {
    final Integer oldState = getState(id, clz);
    Integer newState = (oldState != 0) ? oldState | 0x20 : 32;
    saveEntry(id, clz, fileName);
    updateCache(buildCacheKey(id, clz), newState);
    if (cacheEnabled) {
      try {
        AnalyticsTracker.getInstance().trackPhotoAdded(clz, id, title);
      } catch (final Exception e) {
        AppLogger.logException(e);
      }
    }
    notifyStateChanged(id, clz, newState);
    return newState;
  }

  /**
   * Sets or clears the text bit depending on whether content is empty, and stores the content as a
   * note. Empty content on an entity without the bit returns early without writing. Empty content
   * with the bit saves the empty note and clears the bit, so 20 becomes 4. Non-empty content turns
   * 4 into 20 and 0 into 16.
   */
  public Integer setTextState(final String id, final Class<?> clz, final String title, final String content) {
    final Integer oldState = getState(id, clz);
    final boolean empty = TextUtils.isEmpty(content);
    Integer newState = oldState;
    if (empty) {
      if ((newState & 0x10) != 0) {
        // remove the text flag
        newState = newState & ~0x10;
      } else {
        return newState;
      }
    } else {
      newState = (oldState != 0) ? oldState | 0x10 : 16;
    }
    saveNote(id, clz, content);
    updateCache(buildCacheKey(id, clz), newState);
    if (cacheEnabled) {
      try {
        AnalyticsTracker.getInstance().trackNoteEdited(clz, id, title);
      } catch (final Exception e) {
        AppLogger.logException(e);
      }
    }
    notifyStateChanged(id, clz, newState);
    return newState;
  }

  /**
   * Writes new S_ORDER values inside one transaction, starting after the current maximum so the
   * listed items follow every existing value. With a maximum of 7, three items get 8, 9 and 10 in
   * list order.
   */
  public void saveOrder(final List<FlaggedItem> itemList) {
    Database.getInstance().beginTransaction();

    final Database db = Database.getInstance();
    final QueryBuilder qb = new QueryBuilder();
    qb.select();
    qb.appendToken("MAX(S_ORDER)+1");
    qb.fromTable(FavouritesTable.tableName());
    final Long base = db.queryForLong(qb.toString(), null);
    for (int i = 0; i < itemList.size(); ++i) {
      final BuiltQuery bq = FavouritesTable.updateOrder(itemList.get(i).getEntityId(), itemList.get(i).getEntityClass(), base.intValue() + i);
      Database.getInstance().executeUpdate(bq.getSql(), bq.getArgs());
    }

    Database.getInstance().commitTransaction();
  }

  /**
   * With no stored sort, companies default to hall and booth, lectures to custom, persons to
   * numerics-first and all others to manual. A stored value goes through SortOrder.parse with hall
   * and booth as its fallback, and any exception yields manual.
   */
  public SortOrder getFavoriteSort(final Class<?> clzz) {
    final EntityType type = EntityType.fromEntityClass(clzz);
    final String sortKey = EyeGuideCFApp.getInstance().getPrefStringOr("fav_sort_" + type.toString(), (String) null);
    if (TextUtils.isEmpty(sortKey)) {
      if (clzz == Stand.class) {
        return SortOrder.HALL_AND_BOOTH;
      }
      if (clzz == Lecture.class) {
        return SortOrder.CUSTOM;
      }
      if (clzz == PersonItem.class) {
        return SortOrder.S_ORDER_NUMERICS_FIRST;
      }
      return SortOrder.MANUAL;
    } else {
      try {
        return SortOrder.parse(sortKey, SortOrder.HALL_AND_BOOTH);
      } catch (final Exception e) {
        AppLogger.logTypedException(SyncManager.class, e);
        return SortOrder.MANUAL;
      }
    }
  }

  /**
   * getTypeCount casts everything this loader returns to Lecture.
   */
  private ItemRepository createSyncSource() {
    return new FavouritesLoader();
  }

  /**
   * Runs one sync off the main thread: a token selects the JSON:API path, and a key and value
   * select the credential path. doInBackground returns null on success, an Integer HTTP status, or
   * the caught exception, and onPostExecute passes that on.
   */
  private final class SyncTask extends AsyncTask<Object, Object, Object> {

    private final OAuth2AccessToken request;
    private final String paramKey;
    private final String paramValue;

    /**
     * Removed from syncListeners when this task finishes.
     */
    private final ErrorCallback listener;

    public SyncTask(OAuth2AccessToken request, ErrorCallback listener) {
      this(null, null, request, listener);
    }

    public SyncTask(String paramKey, String paramValue, ErrorCallback listener) {
      this(paramKey, paramValue, null, listener);
    }

    private SyncTask(String paramKey, String paramValue, OAuth2AccessToken request, ErrorCallback listener) {
      this.paramKey = paramKey;
      this.paramValue = paramValue;
      this.request = request;
      this.listener = listener;
    }

    @Override
    protected Object doInBackground(final Object... params) {
      try {
        // Turning the cache off first evicts it, so during the import getState reads the database
        // and setTextState skips cache writes and analytics. The cache is refilled only at the end
        // of the success path.
        setCacheEnabled(false);
        if (request != null) {

          final JSONObject json = buildExportJsonApi();
          final String jsonString = json.toString();

          // One OAuth service signs both the appointment request and the sync request with the
          // same token.
          OAuth20Service client = ServiceEndpoints.getInstance().createService(ServiceEndpoints.getOauthAuthRequest());

          ArrayList<CompanyAppointment> appointments = null;

          // get appointments
          if (!TextUtils.isEmpty(ServiceEndpoints.getAppointmentUrl())) {
            // This branch runs only when an appointment URL is configured; otherwise the
            // appointment list stays null and no appointments are stored.
            OAuthRequest appointmentRequest = new OAuthRequest(Verb.GET, ServiceEndpoints.getAppointmentUrl());
            client.signRequest(request, appointmentRequest);
            String appointmentResult = client.execute(appointmentRequest).getBody();
            appointments = parseAppointments(appointmentResult);
            AppLogger.info("appointments: " + appointmentResult);
          }

          OAuthRequest syncRequest = new OAuthRequest(Verb.PATCH, ServiceEndpoints.getSyncUrl());
          // The export is sent via PATCH as UTF-8 bytes with the JSON:API media type.
          syncRequest.setPayload(jsonString.getBytes(Charset.forName("UTF-8")));
          syncRequest.addHeader("Content-Type", "application/vnd.api+json");
          client.signRequest(request, syncRequest);
          String content = client.execute(syncRequest).getBody();
          AppLogger.info("finished: " + content);

          // Drops anything before the first {"jsonapi" in the body. If that marker is missing,
          // substring(-1) throws and the task reports the exception.
          content = content.substring(content.indexOf("{\"jsonapi\""));
          final JSONObject jresult = new JSONObject(content);
          final JSONArray data = jresult.getJSONArray("data");

          final Collection<String> allowedTypes = parseItemTypes();

          for (final EntityType type : vmpTypes) {
            final String typeName = getApiName(type);

            if (!allowedTypes.contains(typeName)) {
              AppLogger.info("skipping " + typeName);
              continue;
            }

            // Completion is not read from the reply: ids selected locally for state 8 are gathered
            // first, and reply items in that set are imported as completed.
            final BuiltQuery select = FavouritesTable.selectFavouritesByStates(type.getEntityClass(), new Integer[] { 8 });
            final Cursor cursor = Database.getInstance().rawQuery(select.getSql(), select.getArgs());

            final List<String> completedItems = new ArrayList<String>();

            while (cursor.moveToNext()) {
              completedItems.add(CursorValues.getString(cursor, "ENTITY_ID", "0"));
            }
            cursor.close();

            final JSONArray elements = new JSONArray();
            final JSONArray notes = new JSONArray();

            // Every bookmark in the reply is scanned once per type, keeping those whose item type
            // equals this type's name.
            for (int i = 0; i < data.length(); ++i) {
              final JSONObject d = data.getJSONObject(i);

              final JSONObject attributes = d.getJSONObject("attributes");
              final JSONObject item = attributes.getJSONObject("item");
              final String it = item.getString("type");
              if (!typeName.equals(it)) {
                continue;
              }

              final String key = item.getString("id");

              Date d2 = null;
              final JSONObject entryProperties = attributes.optJSONObject("entryProperties");
              if (entryProperties != null) {
                // createdAt becomes the ModifiedDate of the flat format. A bookmark without
                // entryProperties gets no date, which reaches upsertEntry as an empty string.
                final String sd = entryProperties.getString("createdAt");
                d2 = JsonHelper.parseDate(sd);
              }

              final JSONObject ojson = new JSONObject();
              ojson.put("Id", key);
              ojson.put("IsCompleted", completedItems.contains(key));
              if (d2 != null) {
                ojson.put("ModifiedDate", CommonUtils.formatUtcDateTime(d2));
              }

              // A JSON null note and a missing note both give null, so only actual text is
              // imported as a note.
              final String note = attributes.isNull("note") ? null : attributes.optString("note", null);
              if (note != null) {
                final JSONObject noteObj = new JSONObject();
                noteObj.put("BelongsToId", key);
                noteObj.put("Text", note);
                notes.put(noteObj);
              }

              elements.put(ojson);
            }

            // Rebuilds this type's favourites from the reply, then applies its notes through
            // setTextState.
            importItems(type, elements, appointments);
            saveNotes(type, notes);

          }

          // A final talk pass with no elements and remove set to false keeps the existing talk
          // rows; it only stores the fetched appointments and reorders.
          importItems(EntityType.TALK, new JSONArray(), appointments, false);

        } else {
          final StringBuffer sb = new StringBuffer();

          final String jsonString = buildExportJson().toString();
          // Posts the flat export with credentials filled from the key and value; the response
          // body is appended to sb.
          final Integer result = HttpHelper.postText(
              HttpHelper.fillCredentials(GuideConfig.empty, paramKey, paramValue),
              jsonString, "application/json", sb);

          // A non-200 status is returned as an Integer. This return and the empty-body return
          // below skip setCacheEnabled(true), so caching stays off.
          if (result != 200) {
            return result;
          }

          if (sb.length() <= 0) {
            return null;
          }

          String jsonData = sb.toString();
          // An empty JSON array reply becomes an empty object so the parse below accepts it.
          if ("[]".equals(jsonData)) {
            jsonData = "{}";
          }

          final JSONObject json = new JSONObject(jsonData);

          final boolean wasPressVersion =
              Boolean.parseBoolean(EyeGuideCFApp.getInstance().getPrefStringOr("pressVersion", "false"));

          // A Press:true reply records pressVersion, and sets switchToPressVersion only when
          // pressVersion was not yet true.
          final boolean isPressObject = json.optBoolean("Press", false);
          if (isPressObject) {
            if (!wasPressVersion) {
              EyeGuideCFApp.getInstance().putStringPref("switchToPressVersion", "true");
            }
            EyeGuideCFApp.getInstance().putStringPref("pressVersion", "true");
          }

          final String token = json.optString("Token");
      
          // A non-empty Token in the reply replaces the app's session key.
          if (!TextUtils.isEmpty(token)) {
            EyeGuideCFApp.getInstance().setSessionKey(token);
          }

          ArrayList<CompanyAppointment> appointments = null;

          final JSONArray apps = json.optJSONArray("Appointments");

          // Without an Appointments array the list stays null, and importItems stores no
          // appointments.
          if (apps != null) {
            appointments = new ArrayList<CompanyAppointment>();

            for (int i = 0; i < apps.length(); ++i) {
              final JSONObject obj = apps.optJSONObject(i);
              final Stand company = Repository.getCompany(obj.getString("BelongsToId"));
              String appDate = obj.getString("Date");
              // Longer values are cut to their first 16 characters; values of up to 16 characters
              // pass unchanged.
              if (appDate != null && appDate.length() > 16) {
                appDate = appDate.substring(0, 16);
              }

              // Status defaults to requested; only confirmed and cancelled change it.
              CompanyAppointmentStatus status = CompanyAppointmentStatus.CAStatusRequested;


              final String s = obj.optString("Status");
              if ("confirmed".equals(s)) {
                status = CompanyAppointmentStatus.CAStatusConfirmed;
              } else if ("cancelled".equals(s)) {
                status = CompanyAppointmentStatus.CAStatusCancelled;
              }

              appointments.add(new CompanyAppointment(obj.getString("Id"), company, obj.optString("Subject"),
                  appDate, null, status, obj.optString("Text")));
            }
          }

          // Imports each export type's favourites array and notes array where present; a missing
          // favourites array leaves that type's rows untouched.
          for (final EntityType type : exportTypes) {
            final JSONArray elements = json.optJSONArray(getPluralName(type));
            if (elements != null) {
              importItems(type, elements, appointments);
            }

            final String noteName = getNotesName(type);
            if (!TextUtils.isEmpty(noteName)) {
              final JSONArray notes = json.optJSONArray(noteName);
              if (notes != null) {
                saveNotes(type, notes);
              }
            }
          }
        }

        // Reached only when no exception was thrown and no early return happened.
        setCacheEnabled(true);

      } catch (final Exception e) {
        AppLogger.logTypedException(SyncTask.class, e);
        // The exception is returned rather than thrown, so onPostExecute can hand it to the
        // listeners.
        return e;
      }

      return null;
    }

    /**
     * Entries without a BelongsToId are skipped. Every other entry goes through setTextState with
     * an empty title, so an empty Text clears an existing note and does nothing otherwise.
     */
    private void saveNotes(final EntityType type, final JSONArray notes) {
      for (int i = 0; i < notes.length(); ++i) {
        final JSONObject obj = notes.optJSONObject(i);
        if (obj == null) {
          continue;
        }
        final String belongsToId = obj.optString("BelongsToId");
        final String text = obj.optString("Text");
        if (!TextUtils.isEmpty(belongsToId)) {
          setTextState(belongsToId, type.getEntityClass(), "", text);
        }
      }
    }

    /**
     * Matches by exact runtime class and equal key, returning the first index or -1.
     */
    private int findIndex(final FlaggedItem obj, final List<FlaggedItem> items) {
      for (int i = 0; i < items.size(); ++i) {
        if (obj.getClass() == items.get(i).getClass() && obj.getKey().equals(items.get(i).getKey())) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Example: old [A, B, C] with only B an enabled item of this type, and new [B, A, C]. Moving C
     * gives [B, C, A], and moving A then gives [A, B, C]; an item with no earlier enabled
     * neighbour goes to the front. Any move writes the whole new order through saveOrder.
     */
    private void reorderItems(final EntityType type, final List<FlaggedItem> oldItems, final List<FlaggedItem> newItems) {
      // move each item that is not an enabled item of this type back behind its former predecessor
      boolean changeDetected = false;
      if (oldItems != null && !oldItems.isEmpty()) {
        for (int i = oldItems.size() - 1; i >= 0; --i) {
          final FlaggedItem oldItem = oldItems.get(i);
          if (oldItem.getClass() == type.getEntityClass() && oldItem.isEnabled()) {
            continue;
          }

          final int currInd = findIndex(oldItem, newItems);
          // Items no longer present after the import are left where they are.
          if (currInd < 0) {
            continue;
          }
          final FlaggedItem item = newItems.remove(currInd);
          int newInd = 0;
          for (int j = i - 1; j >= 0; --j) {
            final FlaggedItem ref = oldItems.get(j);
            if (ref.getClass() == type.getEntityClass() && ref.isEnabled()) {
              final int refInd = findIndex(ref, newItems);
              if (refInd >= 0) {
                newInd = refInd + 1;
                break;
              }
            }
          }
          changeDetected = true;
          newItems.add(newInd, item);
        }
      }

      if (changeDetected) {
        SyncManager.this.saveOrder(newItems);
      }
    }

    private void importItems(final EntityType type, final JSONArray elements, final List<CompanyAppointment> appointments) throws JSONException {
      importItems(type, elements, appointments, true);
    }

    /**
     * Rewrites one type's favourite rows from sync elements. Talk elements are first expanded to
     * their multi-event children. If remove is set, the type's rows are cleared. Each remaining
     * element is then upserted with state 8 when completed or 4 otherwise, talk appointments are
     * stored, and the previous order is restored.
     */
    @SuppressWarnings("unchecked")
    private void importItems(final EntityType type, final JSONArray elements, final List<CompanyAppointment> appointments, boolean remove) throws JSONException {

      // Loaded before any change, so reorderItems can compare the old order with the one after the
      // import.
      List list = Repository.createDetailLoader(type.getEntityClass()).findAll(LoadMode.LIST);

      final JSONArray effectiveElements;
      if (type == EntityType.TALK) {
        // expand multi events

        final HashMap<String, List<String>> multiEvents = new HashMap<String, List<String>>();

        // get database values for multi events
        final Cursor cur = Database.getInstance().rawQuery("SELECT ID FROM VORTRAEGE;", new String[0]);
        // Groups every database talk id that contains the multi-event marker by its parent part,
        // so T1.ECC_MULTIEVENT.1 and T1.ECC_MULTIEVENT.2 both fall under T1.
        if (cur != null) {
          while (cur.moveToNext()) {
            final String id = cur.getString(0);
            final int posMulti = id.indexOf(".ECC_MULTIEVENT.");
            if (posMulti > 0) {
              final String parent = id.substring(0, posMulti);
              List<String> lst = multiEvents.get(parent);
              if (lst == null) {
                lst = new ArrayList<String>();
                lst.add(id);
                multiEvents.put(parent, lst);
              } else {
                lst.add(id);
              }
            }
          }
          cur.close();
        }

        final List<JSONObject> jobList = new ArrayList<JSONObject>();

        for (int i = 0; i < elements.length(); ++i) {
          final JSONObject obj = elements.optJSONObject(i);

          if (obj != null) {
            final String id = obj.optString("Id");

            // Only elements whose Id is such a parent are expanded. For example, element T1 with
            // database children .1 and .2 becomes two copies of T1's fields under the child ids,
            // unless the last flat export recorded children for T1.
            final List<String> multis = multiEvents.get(id);
            if (multis != null) {
              // multi event: use the exported children or create one entry per database event
              List<JSONObject> lst = multiEventChildren.get(id);
              if (lst != null) {
                jobList.addAll(lst);
              } else {
                for (final String s : multis) {
                  final JSONObject o = new JSONObject(obj, new String[]{
                          "Id", "ModifiedDate", "IsCompleted", "IsDeleted"});
                  o.put("Id", s);
                  jobList.add(o);
                }
              }
            } else {
              // if not, add the original json
              jobList.add(obj);
            }
          }
        }

        // The expanded list replaces the input for the rest of the import.
        effectiveElements = new JSONArray(jobList);
      } else {
        effectiveElements = elements;
      }


      if (remove) {
        // remove all to resync
        final BuiltQuery qDelSync = FavouritesTable.selectFavouritesWithMapping(type.getEntityClass());
        Database.getInstance().execSqlWithArgs(qDelSync.getSql(), qDelSync.getArgs());
      }

      for (int i = 0; i < effectiveElements.length(); ++i) {
        final JSONObject obj = effectiveElements.optJSONObject(i);
        if (obj != null) {
          // Only an IsDeleted value that reads as the string 1 skips the element.
          final String del = obj.optString("IsDeleted");
          if (del != null && del.equals("1")) {
            continue;
          }

          final String id = obj.optString("Id");
          // A missing IsCompleted reads as false.
          final Boolean completed = obj.optBoolean("IsCompleted");

          if (!TextUtils.isEmpty(id)) {
            // Person ids that the repository cannot resolve are not stored.
            if (type == EntityType.PERSON && Repository.getPersonDetail(id) == null) {
              AppLogger.info("ignoring unknown person id : " + id);
              continue;
            }
            // The ModifiedDate string is written with the row, as an empty string if it is absent.
            final Integer state = completed ? 8 : 4;
            upsertEntry(id, type.getEntityClass(), "", state, obj.optString("ModifiedDate"));
          }
        }
      }

      // Appointments are stored only during a talk import, after their tables are created.
      if (type == EntityType.TALK) {
        if (appointments != null) {
          AppointmentDb.getInstance().createTables();

          for (final CompanyAppointment a : appointments) {
            AppointmentDb.getInstance().saveAppointment(a);
          }
        }
      }

      // Reloads the list after the writes so the new order can be compared with the old one in
      // list.
      reorderItems(type, list, (List) Repository.createDetailLoader(type.getEntityClass()).findAll(LoadMode.LIST));
    }

    /**
     * Parses a JSON:API appointment list into CompanyAppointment objects. Non-appointment entries
     * and unknown statuses set an error flag, which is logged once at the end; trashbin entries
     * are dropped without setting it. Returns null if the body is not an object with a data array.
     */
    private ArrayList<CompanyAppointment> parseAppointments(final String result) {
      ArrayList<CompanyAppointment> appointments = null;
      boolean error = false;
      try {
        final JSONObject jo = new JSONObject(result);
        final JSONArray ja = jo.getJSONArray("data");

        appointments = new ArrayList<CompanyAppointment>();
        for (int i = 0; i < ja.length(); ++i) {
          final JSONObject jo2 = ja.getJSONObject(i);
          final String type = JsonHelper.getOptionalString(jo2, "type");
          if (!"appointment".equals(type)) {
            AppLogger.info("unknown type: " + type);
            error = true;
            continue;

          }
          final String id = JsonHelper.getOptionalString(jo2, "id");
          final JSONObject attributes = jo2.getJSONObject("attributes");

          final String at = JsonHelper.getOptionalString(attributes, "type");
          final String st = JsonHelper.getOptionalString(attributes, "status");
          final CompanyAppointmentStatus status;

          // Private entries accept only private and trashbin. Other entries map requested,
          // rejected, accepted, revoked and pending to their VMP statuses, and any other value
          // falls back to the private status.
          if ("private".equals(at)) {
            switch (st) {
              case "private":
                status = CompanyAppointmentStatus.CAStatusVMPPrivate;
                break;
              case "trashbin":
                // ignore
                continue;
              default:
                AppLogger.info("unknown private status: " + st);
                status = CompanyAppointmentStatus.CAStatusVMPPrivate;
                error = true;
                break;
            }
          } else {
            switch (st) {
              case "requested":
                status = CompanyAppointmentStatus.CAStatusVMPRequested;
                break;
              case "rejected":
                status = CompanyAppointmentStatus.CAStatusVMPRejected;
                break;
              case "accepted":
                status = CompanyAppointmentStatus.CAStatusVMPAccepted;
                break;
              case "revoked":
                status = CompanyAppointmentStatus.CAStatusVMPRevoked;
                break;
              case "pending":
                status = CompanyAppointmentStatus.CAStatusVMPPending;
                break;
              case "trashbin":
                // ignore
                continue;
              default:
                AppLogger.info("unknown status: " + st);
                status = CompanyAppointmentStatus.CAStatusVMPPrivate;
                error = true;
                break;
            }
          }
          final String startDate = JsonHelper.getOptionalString(attributes, "startdate");
          // The end is the start plus duration minutes, so a 10:00 start with duration 45 ends at
          // 10:45. A missing duration throws and stops parsing.
          final int duration = attributes.getInt("duration");
          final Date d1 = JsonHelper.parseDate(startDate);
          final Date d2 = new Date(d1.getTime() + TimeUnit.MINUTES.toMillis(duration));
          final String subject = JsonHelper.getOptionalString(attributes, "subject");
          final String location = JsonHelper.getOptionalString(attributes, "location");
          final String description = JsonHelper.getOptionalString(attributes, "description");
          final String personalNote = JsonHelper.getOptionalString(attributes, "personalNote");

          // Builds the HTML info text as paragraphs: the description, then the personal note under
          // a localized heading, then the other person's name.
          final StringBuilder infoText = new StringBuilder();
          if (!TextUtils.isEmpty(description)) {
            infoText.append("<p>").append(description).append("</p>");
          }

          if (!TextUtils.isEmpty(personalNote)) {
            infoText.append("<p><b>");
            infoText.append(EyeGuideCFApp.getInstance().getString(R.string.vmp_personal_note));
            infoText.append("</b></p>");
            infoText.append("<p>").append(personalNote).append("</p>");
          }

          String personId = null;
          String companyId = null;

          if (attributes.has("otherPerson")) {
            final JSONObject person = attributes.getJSONObject("otherPerson");
            personId = JsonHelper.getOptionalString(person, "id");

            final String title = JsonHelper.getOptionalString(person, "title");
            final String firstname = JsonHelper.getOptionalString(person, "firstname");
            final String lastname = JsonHelper.getOptionalString(person, "lastname");
            final String companyName = JsonHelper.getOptionalString(person, "companyname");

            // The name block is added only when a first or last name exists. It joins title, first
            // and last name, trimmed, and appends the company name behind the separator string
            // when one is present.
            if (!TextUtils.isEmpty(firstname) || !TextUtils.isEmpty(lastname)) {
              infoText.append("<p><b>");
              infoText.append(EyeGuideCFApp.getInstance().getString(R.string.vmp_appointment_with));
              infoText.append("</b></p>");

              final StringBuilder name = new StringBuilder();
              if (!TextUtils.isEmpty(title)) {
                name.append(title).append(" ");
              }

              if (!TextUtils.isEmpty(firstname)) {
                name.append(firstname).append(" ");
              }

              if (!TextUtils.isEmpty(lastname)) {
                name.append(lastname);
              }

              final StringBuilder detail = new StringBuilder(name.toString().trim());
              if (!TextUtils.isEmpty(companyName)) {
                detail.append(" ").append(EyeGuideCFApp.getInstance().getString(R.string.person_detail_info_separator))
                        .append(" ").append(companyName);
              }
              infoText.append("<p>").append(detail.toString()).append("</p>");

            }

            // The company id is read from the other person, so appointments without otherPerson
            // have neither a company nor a person.
            companyId = JsonHelper.getOptionalString(person, "companyId");
          }

          // Empty ids skip the repository lookups and leave company or person null.
          final Stand company = TextUtils.isEmpty(companyId) ? null : Repository.getCompany(companyId);
          final PersonItem person = TextUtils.isEmpty(personId) ? null : Repository.getPersonDetail(personId);

          // Ids get the CompanyAppointment prefix, and both times are formatted in
          // AppConfig.getEventTimeZone().
          appointments.add(new CompanyAppointment(CompanyAppointment.withCaPrefix(id), company, person, subject, location,
              CommonUtils.formatInZone(d1, AppConfig.getEventTimeZone()), CommonUtils.formatInZone(d2, AppConfig.getEventTimeZone()),
              status, infoText.toString()));
        }

      } catch (JSONException ex) {
        // parsing stops at the first broken entry; entries read so far are kept
        AppLogger.error("invalid appointment data: " + result);
      }

      if (error) {
        AppLogger.error("parse errors while importing appointment data: " + result);
      }
      return appointments;
    }

    /**
     * Runs on the main thread after doInBackground. Every registered sync listener gets the
     * outcome: an Integer as an HTTP error code, an Exception with code 0, or null as done.
     * Afterwards this task's own listener is removed.
     */
    @Override
    protected void onPostExecute(Object result) {
      for (final ErrorCallback cb : syncListeners) {
        if (result instanceof Integer) {
          cb.onError(null, (Integer)result);
        } else if (result instanceof Exception) {
          cb.onError((Exception) result, 0);
        } else if (result == null) {
          cb.onDone();
        }
      }
      syncListeners.remove(listener);
    }

  }

  /**
   * An LRU cache that counts entries, not bytes: each value weighs 1, so the 500 passed to the
   * superclass is the maximum number of keys.
   */
  private final class SizedCache extends LruCache<String, Integer> {
    public SizedCache() {
      super(500);
    }

    @Override
    protected int sizeOf(final String key, final Integer value) {
      return 1;
    }
  }

  /**
   * Registers the callback and starts the token-based sync; the task removes the callback again
   * when it finishes.
   */
  public void startRequestSync(final OAuth2AccessToken rq, final ErrorCallback callback) {
    syncListeners.add(callback);
    EyeGuideCFApp.getInstance().executeTask(new SyncTask(rq, callback), new Object[0]);
  }

  /**
   * Registers the callback and starts the credential-based sync with key and session key as the
   * credential pair.
   */
  public void startSync(final String key, final String sessionKey, final ErrorCallback callback) {
    syncListeners.add(callback);
    EyeGuideCFApp.getInstance().executeTask(new SyncTask(key, sessionKey, callback), new Object[0]);
  }

  /**
   * A finishing sync does not remove listeners added here unless the same object was also passed
   * to a start method.
   */
  public void addSyncListener(final ErrorCallback callback) {
    syncListeners.add(callback);
  }

  public void addRefreshListener(final ResultListener callback) {
    refreshListeners.add(callback);
  }

  /**
   * A duplicate registration is ignored.
   */
  public void addStateListener(final RequestCallback callback) {
    if (!stateListeners.contains(callback)) {
      stateListeners.add(callback);
    }
  }

  /**
   * True when the type's table has at least one row. Theme and person types return false at once
   * when their favourites are disabled in AppConfig.
   */
  public boolean hasData(final Class<?> clazz) {
    final EntityType type = EntityType.fromEntityClass(clazz);
    final QueryBuilder qb = new QueryBuilder();
    qb.select();
    qb.selectCount();
    qb.from();
    switch (type) {
    case THEME:
      if (!AppConfig.isThemeFavoritesEnabled()) {
        return false;
      }
      break;
    case PERSON:
      if (!AppConfig.isPersonFavoritesEnabled()) {
        return false;
      }
      break;
    default:
      break;
    }
    qb.appendToken(type.getTableName());
    return Database.getInstance().queryForLong(qb.toString(), null) > 0;
  }

  public void setVmpAuthDone(final boolean done) {
    EyeGuideCFApp.getInstance().putBoolPref("vmpAuthDone", done);
  }

  /**
   * Stores the enum name under fav_sort_ plus the type name, so getFavoriteSort can parse it back,
   * then tells the state listeners.
   */
  public void setFavoriteSort(final Class<?> clazz, final SortOrder order) {
    final EntityType type = EntityType.fromEntityClass(clazz);
    EyeGuideCFApp.getInstance().putStringPref("fav_sort_" + type.toString(), order.name());
    for (final RequestCallback callback : stateListeners) {
      callback.onSortChanged();
    }
  }

  /**
   * Writes the pref and notifies listeners only when the value changes.
   */
  public void setTalkReminders(boolean enabled) {
    if (enabled != isTalkRemindersEnabled()) {
      EyeGuideCFApp.getInstance().putBoolPref("talk_reminders", enabled);
      for (final RequestCallback callback : stateListeners) {
        callback.onFinish();
      }
    }
  }

  /**
   * Stores the reminder type and amount in one edit and notifies the state listeners on every
   * call.
   */
  public void setTalkReminder(ReminderType type, int minutes) {
    EyeGuideCFApp.getInstance().getPrefs().edit()
      .putInt("talk_reminders_type", type.getValue())
      .putInt("talk_reminders_amount", minutes)
      .apply();

    for (final RequestCallback callback : stateListeners) {
      callback.onFinish();
    }
  }

  /**
   * Defaults to 15 when never set.
   */
  public int getTalkReminderAmount() {
    return EyeGuideCFApp.getInstance().getIntPref("talk_reminders_amount", 15);
  }

  /**
   * Defaults to the MINUTES_BEFORE value when never set.
   */
  public ReminderType getTalkReminderType() {
    final int type =
        EyeGuideCFApp.getInstance().getIntPref("talk_reminders_type", ReminderType.MINUTES_BEFORE.getValue());
    return ReminderType.fromValue(type);
  }

  public String buildExportName() {
    return new ExportManager().buildDetailText();
  }

  /**
   * Creates a directory named export plus the current time under the temp dir; the mkdir result is
   * not checked before ExportManager writes the filtered zip.
   */
  public File exportWithSettings(final int preset, final CountListener listener) {
    final String exportName = "export" + CommonUtils.currentDateTime();
    final File targetDir = new File(StorageManager.INSTANCE.getTempDir(), exportName);
    targetDir.mkdir();

    // create exports
    return new ExportManager().exportFilteredZip(targetDir, preset, listener);
  }

  /**
   * Uses the same directory setup as exportWithSettings, but hands the directory to the unfiltered
   * exportZip.
   */
  public File exportFile(final CountListener listener) {
    final String exportName = "export" + CommonUtils.currentDateTime();
    final File targetDir = new File(StorageManager.INSTANCE.getTempDir(), exportName);
    targetDir.mkdir();

    // create exports
    return new ExportManager().exportZip(targetDir, listener);
  }

  /**
   * Loads one calendar event by row id; a missing or deleted event gives null. All-day events get
   * begin and end set to midnight of their begin day in the device zone, so both strings are
   * equal.
   */
  public PrivateTalk getCalendarEvent(final String id) {
    PrivateTalk event = null;
    final ContentResolver cr = EyeGuideCFApp.getInstance().getContentResolver();
    final Cursor cursor =
        cr.query(Events.CONTENT_URI, new String[] {
            Events.DTSTART, Events.DTEND, Events.DELETED, Events.TITLE, Events._ID, Events.EVENT_LOCATION, Events.ALL_DAY
            }, "_id = ?", new String[] {
            id
          }, null);

    if (cursor != null) {
      if (cursor.moveToFirst() && !CursorValues.getBoolean(cursor, Events.DELETED, false)) {
        final String eid = CursorValues.getString(cursor, Events._ID, "");
        final String title = CursorValues.getString(cursor, Events.TITLE, "");
        // Long.MIN_VALUE is the fallback when a time column is missing.
        final Long begin = CursorValues.getLong(cursor, Events.DTSTART, Long.MIN_VALUE);
        final Long end = CursorValues.getLong(cursor, Events.DTEND, Long.MIN_VALUE);
        final Boolean allDay = CursorValues.getBoolean(cursor, Events.ALL_DAY, false);
        final String location = CursorValues.getString(cursor, Events.EVENT_LOCATION, "");
        final String beginDate;
        final String endDate;
        if (allDay) {
          // all-day events start and end at midnight of the begin day
          final Calendar day = Calendar.getInstance();
          day.setTime(new Date(begin));
          day.set(Calendar.HOUR_OF_DAY, 0);
          day.set(Calendar.MINUTE, 0);
          beginDate = CommonUtils.formatDateTimeMinutes(day.getTime());
          endDate = beginDate;
        } else {
          beginDate = CommonUtils.formatDateTimeMinutes(new Date(begin));
          endDate = CommonUtils.formatDateTimeMinutes(new Date(end));
        }
        event =
            new PrivateTalk(eid, title, beginDate, endDate, location);
      }
      cursor.close();
    }
    return event;
  }

  /**
   * Builds a PersonWithPhoto from the device contact with this lookup key, reading phones, the
   * first email, the first organisation and the photo. If several contacts match, the last one
   * wins; no match returns null.
   */
  public PersonWithPhoto getContact(final String id) {
    PersonWithPhoto personWithPhoto = null;
    final ContentResolver cr = EyeGuideCFApp.getInstance().getContentResolver();
    Cursor curs = EyeGuideCFApp.getInstance().getContentResolver()
        .query(Contacts.CONTENT_URI, null, Contacts.LOOKUP_KEY + " = ?", new String[]{id}, null);
    while (curs.moveToNext()) {
      final String contactId = curs.getString(curs.getColumnIndex(Contacts._ID));
      final String name = curs.getString(curs.getColumnIndex(Contacts.DISPLAY_NAME));
      final String photoUri = curs.getString(curs.getColumnIndex(Contacts.PHOTO_URI));

      String mobilePhone = null;
      String phone = null;
      String email = null;
      // Get all phone numbers
      if (Integer.parseInt(curs.getString(curs.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {
        final Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?",
            new String[]{contactId}, null);
        // Mobile and work mobile numbers go to mobile, the last one winning. A work number
        // replaces phone every time; any other type fills it only while it is empty. So home then
        // work leaves the work number, and work then home keeps the work number.
        while (pCur.moveToNext()) {
          int phoneType = pCur.getInt(pCur.getColumnIndex(Phone.TYPE));
          final String phoneNo = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
          if (phoneType == Phone.TYPE_MOBILE ||
              phoneType == Phone.TYPE_WORK_MOBILE) {
            mobilePhone = phoneNo;
          } else if (phoneType == Phone.TYPE_WORK || TextUtils.isEmpty(phone)) {
            phone = phoneNo;
          }
        }
        pCur.close();
      }
      // Only one email address is supported
      final Cursor emailCursor = cr.query(
          Email.CONTENT_URI,
          null,
          Email.CONTACT_ID + " = ?",
          new String[] {
              contactId
          }, null);
      if (emailCursor.moveToNext()) {
        email = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));
      }
      emailCursor.close();

      String organisation = null;
      String organisationTitle = null;
      final Cursor organisationCursor = cr.query(
          ContactsContract.Data.CONTENT_URI,
          null,
          ContactsContract.Data.CONTACT_ID + " = ? AND " +
              ContactsContract.Data.MIMETYPE + " = ?",
          new String[] {
              contactId,
              ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
          }, null);
      if (organisationCursor.moveToNext()) {
        // Only one organisation will be stored
        organisation =
            organisationCursor.getString(organisationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
        organisationTitle =
            organisationCursor.getString(organisationCursor.getColumnIndex(
                ContactsContract.CommonDataKinds.Organization.TITLE));
      }
      organisationCursor.close();
      Bitmap photo = null;
      if (photoUri != null) {
        // A photo that cannot be read is printed as a stack trace and left null.
        try {
          photo =
              MediaStore.Images.Media.getBitmap(EyeGuideCFApp.getInstance()
                  .getContentResolver(), Uri
                  .parse(photoUri));
        } catch (final FileNotFoundException e) {
          e.printStackTrace();
        } catch (final IOException e) {
          e.printStackTrace();
        }
      }
      personWithPhoto = new PersonWithPhoto(id);
      personWithPhoto.setDisplayName(name);
      personWithPhoto.setCompany(organisation);
      personWithPhoto.setPosition(organisationTitle);
      personWithPhoto.setEmail(email);
      personWithPhoto.setPhone(phone);
      personWithPhoto.setMobile(mobilePhone);
      personWithPhoto.setPhoto(photo);
    }
    curs.close();
    return personWithPhoto;
  }

  /**
   * Inserts an event into the primary calendar, or into calendar 1 when none is found, using the
   * device time zone. Returns the new row id as a string, or null if the insert failed. The new id
   * is also passed to syncState as a PrivateTalk, which toggles its favourite state.
   */
  public String createCalendarEvent(final String title, final Date begin, final Date end) {
    final ContentResolver cr = EyeGuideCFApp.getInstance().getContentResolver();

    final ContentValues values = new ContentValues();

    final IntentUtils.CalendarAccount primaryCalendar =
        IntentUtils.findPrimaryCalendar(EyeGuideCFApp
            .getInstance().getApplicationContext());
    values.put("calendar_id", primaryCalendar != null ? primaryCalendar.getCalendarId()
        : "1");

    values.put("dtstart", begin.getTime());
    values.put("dtend", end.getTime());
    values.put("title", title);
    values.put("eventStatus", 1);
    values.put("eventTimezone", Calendar.getInstance().getTimeZone().getID());

    final Uri url = cr.insert(Events.CONTENT_URI, values);
    if (url != null) {
      final String res = url.getLastPathSegment();
      syncState(res, PrivateTalk.class, title);
      return res;
    }
    return null;
  }

  public void deleteCalendarEvent(final long id) {
    final Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, id);
    EyeGuideCFApp.getInstance().getContentResolver().delete(deleteUri, null, null);
  }

  /**
   * For each company in the repository list, finds the first change with the same key; when
   * isSameContact reports a difference, the change's label is written as the favourite title.
   */
  public void pushChanges(final List<Contact> changes) {
    final List<Contact> events = Repository.getCompanyList();
    if (events != null) {
      for (final Contact e : events) {
        for (final Contact c : changes) {
          if (c.getKey().equals(e.getKey())) {
            if (!c.isSameContact(e)) {
              // update title
              final BuiltQuery q = FavouritesTable.updateTitle(e.getKey(), c.getLabel());
              Database.getInstance().executeUpdate(q.getSql(), q.getArgs());

            }
            break;
          }
        }
      }
    }
  }

  /**
   * A fixed path in the temp dir; the file is not created here.
   */
  public File getExportFile() {
    return new File(StorageManager.INSTANCE.getTempDir(), "export.zip");
  }
}
