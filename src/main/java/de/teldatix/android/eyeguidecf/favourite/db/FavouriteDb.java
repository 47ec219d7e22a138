/*
 * Builds the SQL for a per-version favourites database holding favourites, text notes and picture
 * notes, and attaches that file to the shared Database instance under the schema name
 * FAVOURITE_DB. attachFavouriteDb must run before any query from the nested table classes is
 * executed, because every table name they use is qualified with FAVOURITE_DB. The nested classes
 * only return CREATE strings or BuiltQuery objects made with QueryBuilder and StatementBuilder;
 * hasFirmMappingTable is the one helper among them that runs SQL itself. readOldFavourites
 * attaches the previous major version's file as OLD_FAVOURITE_DB, collects stand ids not yet in
 * the current favourites (remapped through FIRMEN_FAV_MAPPING when it has rows), then detaches it.
 */
package de.teldatix.android.eyeguidecf.favourite.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.data.db.StatementBuilder;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FavouriteDb {
    /**
     * First part of every file name built by getDbName. It is not final, so changing it moves both
     * the current file and the previous-version file that is looked up.
     */
    private static String databasePrefix = "guide_fav_db";

    // Selects the favourite state and the note / picture note counts of one entity
    public static BuiltQuery selectEntityStates(String entityId, Class entityClass) {
        // Three scalar subqueries in one FROM-less SELECT give a single row. FAV_STATE is the
        // STATE of the matching favourite, or NULL when none exists. TEXT_STATE and PIC_STATE are
        // row counts, 0 when there are none. The FROM clauses use FAVOURITE_DB-qualified names
        // while the conditions name the bare tables.
        QueryBuilder q = new QueryBuilder()
                .selectKeyword()
                .raw("(")
                    .select(FavouritesTable.qualifiedColumn("STATE"))
                    .from(FavouritesTable.tableName())
                    .where()
                    .isEqual("FAVOURITES", "ENTITY_ID", entityId)
                    .and()
                    .isEqual("FAVOURITES", "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString())
                .raw(")")
                    .alias("FAV_STATE")
                    .raw(",")
                .raw("(")
                    .select("count(*)")
                    .from(NotesTable.tableName())
                    .where()
                    .isEqual("FAVOURITES_NOTES", "ENTITY_ID", entityId)
                    .and()
                    .isEqual("FAVOURITES_NOTES", "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString())
                .raw(")")
                    .alias("TEXT_STATE")
                    .raw(",")
                .raw("(")
                    .select("count(*)")
                    .from(PicNotesTable.tableName())
                    .where()
                    .isEqual("FAVOURITES_PIC_NOTES", "ENTITY_ID", entityId)
                    .and()
                    .isEqual("FAVOURITES_PIC_NOTES", "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString())
                .raw(")")
                    .alias("PIC_STATE");

        return q.build();
    }

    /**
     * Resolves the previous major version's file, not the current one that attachFavouriteDb
     * opens. This is the path readOldFavourites reads and backupDatabase renames.
     */
    private static String getDbPath() {
        // The name also depends on the language check in getDbName. A different device language
        // can therefore point at a different old file.
        String filbeName = getDbName(CommonUtils.previousMajorVersion());

        Context context = EyeGuideCFApp.getInstance().getApplicationContext();
        File file = context.getDatabasePath(filbeName);
        return file.getAbsolutePath();
    }

    /**
     * Returns null when the old file does not exist, otherwise a list that may be empty. Ids from
     * the migration query come first, then ids from the unmapped query. FAVOURITE_DB must already
     * be attached, because both queries compare against the current favourites table.
     */
    public static List<String> readOldFavourites() {
        String dbPath = getDbPath();

        List<String> result = null;

        File f = new File(dbPath);
        if (!f.exists()) {
            return null;
        }

        Database database = Database.getInstance();

        // Attaching the old file to the shared connection lets one SQL statement read
        // OLD_FAVOURITE_DB and FAVOURITE_DB together. The path, alias and key are all passed as
        // bound arguments.
        database.execSqlWithArgs("attach database ? as ? KEY ?;", new String[]{dbPath, "OLD_FAVOURITE_DB", "DB_KEY_PLACEHOLDER"});

        boolean hasMappingTable = false;

        // True only when FIRMEN_FAV_MAPPING exists and holds at least one row. Otherwise the
        // migration query reads old ids unchanged.
        hasMappingTable = FavouritesTable.hasFirmMappingTable();

        BuiltQuery qb = FavouritesTable.buildFirmMappingMigration("OLD_FAVOURITE_DB", hasMappingTable);

        // A null cursor is skipped, which leaves the result empty but still non-null.
        Cursor c = database.rawQuery(qb.getSql(), qb.getArgs());

        result = new ArrayList<>();

        if (c != null) {
            while (c.moveToNext()) {
                // The "" passed here is the fallback that CursorValues is given for ENTITY_ID.
                result.add(CursorValues.getString(c, "ENTITY_ID", ""));
            }

            c.close();
        }

        // The second pass runs only with a mapping table. It adds old stand ids that have no
        // ID_ALT entry, so favourites without a mapping still carry over unchanged.
        if (hasMappingTable) {
            qb = FavouritesTable.buildFirmMappingQuery("OLD_FAVOURITE_DB");
            c = database.rawQuery(qb.getSql(), qb.getArgs());
            if (c != null) {
                while (c.moveToNext()) {
                    result.add(CursorValues.getString(c, "ENTITY_ID", ""));
                }

                c.close();
            }
        }

        // Detaching frees the OLD_FAVOURITE_DB alias, so a later call can attach it again under
        // the same name.
        database.execSqlWithArgs("DETACH ?;", new String[]{"OLD_FAVOURITE_DB"});

        return result;
    }

    /**
     * Opens the current-version file on its own Database, creates the three tables if they are
     * missing, closes it, and then attaches the same file to the shared instance as FAVOURITE_DB.
     * Because every create uses IF NOT EXISTS, calling this again leaves existing rows untouched.
     */
    public static void attachFavouriteDb() {
        String filbeName = getDbName(CommonUtils.majorVersion());

        // A separate instance runs the CREATE statements against this file as its main schema.
        // That is why createTableSql uses bare table names and not FAVOURITE_DB-qualified ones.
        Database dbFav = new Database();
        dbFav.open(filbeName);

        dbFav.execSql(FavouritesTable.createTableSql());
        dbFav.execSql(NotesTable.createTableSql());
        dbFav.execSql(PicNotesTable.createTableSql());

        dbFav.close();

        Context context = EyeGuideCFApp.getInstance().getApplicationContext();
        // ATTACH takes a file path, so the full path in the app's database directory is resolved
        // from the same file name that was opened.
        String absolutePath = context.getDatabasePath(filbeName).getAbsolutePath();

        Database database = Database.getInstance();

        database.execSqlWithArgs("attach database ? as FAVOURITE_DB KEY ?;", new String[]{absolutePath, "DB_KEY_PLACEHOLDER"});

        AppLogger.info("Attached fav DB: " + absolutePath);
    }

    // File name: prefix, version and language suffix ("en" when no data database exists)
    private static String getDbName(String version) {
        // Example: version "5" with device language "de" gives "guide_fav_db_5_de". Without a data
        // database it gives "guide_fav_db_5_en".
        String filbeName = databasePrefix +
                "_" + version +
                "_";

        // The suffix follows the data database's state. Creating or removing that database, or
        // changing the language, selects a different favourites file.
        if (StorageManager.INSTANCE.databaseExists()) {
            filbeName += StorageManager.INSTANCE.getDeviceLanguage();
        } else {
            filbeName += "en";
        }

        return filbeName;
    }

    /**
     * Renames the previous-version file in place with a leading "_", for example guide_fav_db_4_en
     * becomes _guide_fav_db_4_en. After that, readOldFavourites no longer finds it and returns
     * null.
     */
    public static void backupDatabase() {
        String dbPath = getDbPath();
        File file = new File(dbPath);
        file.renameTo(new File(file.getParent() + "/_" + file.getName()));
    }

    // Excludes entities whose FLAGS value in the entity table is 2048
    public static void appendFlags(QueryBuilder builder, EntityType type, String tableName) {
        // The FLAGS column is read from the entity's own table, named by the EntityType, and not
        // from the favourites schema.
        String fieldName = type.getTableName();
        // The clause opens with AND, so the caller must already have started a WHERE. It produces:
        // AND table.ENTITY_ID NOT IN (SELECT ID FROM entity table WHERE FLAGS = 2048).
        builder.and();
        builder.qualifiedColumn(tableName, "ENTITY_ID");
        builder.not();
        builder.in();
        builder.raw("(");
        builder.select("ID");
        builder.from(fieldName);
        builder.where();
        builder.isEqual(fieldName, "FLAGS", 2048);
        builder.raw(")");
    }

    /**
     * AUTO_ID is the only key, so one entity can own any number of picture rows, one per FILE.
     */
    public static final class PicNotesTable {
        private static String tableName() {
            // The name is qualified with the FAVOURITE_DB schema, so queries using it only work
            // once attachFavouriteDb has attached the file.
            return "FAVOURITE_DB" + "." + "FAVOURITES_PIC_NOTES";
        }

        private static String qualifiedColumn(String column) {
            return CursorValues.qualify("FAVOURITES_PIC_NOTES", column);
        }

        /**
         * The name is unqualified because this runs on the separately opened file in
         * attachFavouriteDb. IF NOT EXISTS makes repeated runs harmless.
         */
        public static String createTableSql() {
            StatementBuilder builder = new StatementBuilder();

            builder
                    .create()
                    .table()
                    .ifKeyword()
                    .not()
                    .exists().identifier("FAVOURITES_PIC_NOTES")
                    .raw("(").identifier("AUTO_ID").raw("INTEGER PRIMARY KEY NOT NULL,")
                    .identifier("ENTITY_ID").raw("TEXT DEFAULT NULL,")
                    .identifier("ENTITY_TYPE").raw("TEXT DEFAULT NULL,")
                    .identifier("FILE").raw("TEXT DEFAULT NULL")
                    .raw(");");

            return builder.toString();
        }

        /**
         * No type filter is applied. The limit is unboxed later, so it must not be null; 0 or less
         * means no LIMIT.
         */
        public static BuiltQuery selectPicNotesByLimit(Integer limit) {
            return selectPicNotes(limit, null);
        }

        /**
         * Yields one FILE per picture note of the entity, which may be several rows.
         */
        public static BuiltQuery selectFileForEntity(String id, Class entityClass) {
            QueryBuilder q = new QueryBuilder()
                    .select(qualifiedColumn("FILE"))
                    .from(PicNotesTable.tableName())
                    .where()
                    .isEqual(PicNotesTable.tableName(), "ENTITY_ID", id)
                    .and()
                    .isEqual(PicNotesTable.tableName(), "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString());

            return q.build();
        }

        /**
         * A null entityClass leaves out the WHERE. A limit of -1 or 0 leaves out the LIMIT, and a
         * null limit throws on unboxing.
         */
        public static BuiltQuery selectPicNotes(Integer limit, Class entityClass) {
            QueryBuilder q = new QueryBuilder()
                    .selectRaw("*")
                    .from(PicNotesTable.tableName());

            if (entityClass != null) {
                q.where();
                q.isEqual(PicNotesTable.tableName(), "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString());
            }

            if (limit > 0) {
                q.limit(limit);
            }

            return q.build();
        }

        /**
         * Uses the same filters as selectPicNotes but returns only ENTITY_ID and ENTITY_TYPE, so
         * one pair repeats once for each picture row.
         */
        public static BuiltQuery selectPicNoteColumns(Integer limit, Class entityClass) {
            QueryBuilder qb = new QueryBuilder()
                    .selectColumns(new String[]{"ENTITY_ID", "ENTITY_TYPE"})
                    .from(PicNotesTable.tableName());

            if (entityClass != null) {
                qb.where();
                qb.isEqual(PicNotesTable.tableName(), "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString());
            }

            if (limit > 0) {
                qb.limit(limit);
            }

            return qb.build();
        }

        /**
         * Starts a StatementBuilder with delete() and fills its QueryBuilder. The returned value
         * comes from that QueryBuilder's build(). Matching on id, type and file singles out one
         * picture of the entity.
         */
        public static BuiltQuery selectPicNote (String id, Class entityClass, String file) {
            StatementBuilder builder = new StatementBuilder();

            builder.delete();

            QueryBuilder q = builder.queryBuilder();

            q.from(PicNotesTable.tableName())
                    .where()
                    .isEqual(PicNotesTable.tableName(), "ENTITY_ID", id)
                    .and()
                    .isEqual(PicNotesTable.tableName(), "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString())
                    .and()
                    .isEqual(PicNotesTable.tableName(), "FILE", file);

            return q.build();
        }

        /**
         * A plain INSERT that leaves out AUTO_ID, so SQLite assigns the INTEGER PRIMARY KEY.
         * Inserting the same file twice creates two rows.
         */
        public static BuiltQuery buildInsertPicNote(String id, Class entityClass, String picName) {
            StatementBuilder builder = new StatementBuilder();

            builder.insert().into(PicNotesTable.tableName())
                    .columns(new String[]{"ENTITY_ID", "ENTITY_TYPE", "FILE"})
                    .values(
                            new String[]{
                                    id,
                                    EntityType.fromEntityClass(entityClass).toString(),
                                    picName
                            }
                    );

            return builder.build();
        }
    }

    /**
     * ENTITY_ID is the primary key without ENTITY_TYPE, so there is at most one note per id,
     * whatever its type.
     */
    public static final class NotesTable {
        private static String tableName() {
            return "FAVOURITE_DB" + "." + "FAVOURITES_NOTES";
        }

        private static String qualifiedColumn(String column) {
            return CursorValues.qualify("FAVOURITES_NOTES", column);
        }

        public static String createTableSql() {
            StatementBuilder builder = new StatementBuilder();

            builder
                    .create()
                    .table()
                    .ifKeyword()
                    .not()
                    .exists().identifier("FAVOURITES_NOTES")
                    .raw("(").identifier("ENTITY_ID").raw("TEXT PRIMARY KEY NOT NULL,")
                    .identifier("ENTITY_TYPE").raw("TEXT DEFAULT NULL,")
                    .identifier("MODIFIED").raw("TEXT DEFAULT NULL,")
                    .identifier("TEXT").raw("TEXT DEFAULT NULL")
                    .raw(");");

            return builder.toString();
        }

        /**
         * No type filter and no FLAGS exclusion; a limit of 0 or less returns all notes.
         */
        public static BuiltQuery selectNotesLimit(Integer limit) {
            return selectNotes(limit, null, false);
        }

        /**
         * Passing true adds the FLAGS = 2048 exclusion through appendFlags, which applies because
         * a type is given.
         */
        public static BuiltQuery selectNotesWithDetails(Class entityClass) {
            return selectNotes(-1, entityClass, true);
        }

        public static BuiltQuery selectNotesForType(Class entityClass) {
            return selectNotes(-1, entityClass, false);
        }

        /**
         * Appends to the caller's builder and returns that same builder. The result is: SELECT
         * ENTITY_ID ... WHERE type matches AND (TEXT LIKE %k1% OR TEXT LIKE %k2% ...). For
         * ["a","b"] the group is (TEXT LIKE '%a%' OR TEXT LIKE '%b%'). With an empty array nothing
         * is placed between the parentheses.
         */
        public static QueryBuilder appendTextSearch(QueryBuilder q, Class entityClass, String[] keywords) {
            q.select(qualifiedColumn("ENTITY_ID"))
                    .from(NotesTable.tableName())
                    .where()
                    .isEqual(NotesTable.tableName(), "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString())
                    .and();

            q.raw("(");

            for (int i = 0; i < keywords.length; i++) {
                // Each keyword is wrapped in % on both sides. Any % or _ inside a keyword also
                // acts as a LIKE wildcard.
                q.like(NotesTable.tableName(), "TEXT", "%" + keywords[i] + "%");

                if (i < keywords.length - 1) {
                    q.or();
                }
            }

            q.raw(")");

            return q;
        }

        public static BuiltQuery selectTextForEntity(String id, Class entityClass) {
            QueryBuilder q = new QueryBuilder()
                    .select(qualifiedColumn("TEXT"))
                    .from(NotesTable.tableName())
                    .where()
                    .isEqual(NotesTable.tableName(), "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString())
                    .and()
                    .isEqual(NotesTable.tableName(), "ENTITY_ID", id);

            return q.build();
        }

        /**
         * INSERT OR REPLACE on the ENTITY_ID primary key means saving a note overwrites that
         * entity's earlier note and refreshes MODIFIED to the current UTC time.
         */
        public static BuiltQuery buildInsertNote(String id, Class entityClass, String noteText) {
            StatementBuilder builder = new StatementBuilder();

            builder.insert().or().replace().into(NotesTable.tableName())
                    .columns(new String[]{"ENTITY_ID", "ENTITY_TYPE", "MODIFIED", "TEXT"})
                    .values(
                            new String[]{
                                    id,
                                    EntityType.fromEntityClass(entityClass).toString(),
                                    CommonUtils.currentUtcDateTime(),
                                    noteText
                            }
                    );

            return builder.build();
        }

        /**
         * The FLAGS exclusion is only added when a type is given. appendFlags needs both the WHERE
         * opened here and the EntityType to find the entity table.
         */
        private static BuiltQuery selectNotes(Integer limit, Class entityClass, boolean appendDate) {
            QueryBuilder qb = new QueryBuilder()
                    .select("*")
                    .from(NotesTable.tableName());

            if (entityClass != null) {
                EntityType entityType = EntityType.fromEntityClass(entityClass);

                qb.where();
                qb.isEqual(NotesTable.tableName(), "ENTITY_TYPE", entityType.toString());

                if (appendDate) {
                    appendFlags(qb, entityType, NotesTable.tableName());
                }
            }

            // -1 from the public wrappers, or any value of 0 or less, means no LIMIT.
            if (limit > 0) {
                qb.limit(limit);
            }

            return qb.build();
        }
    }

    /**
     * S_ORDER is the INTEGER PRIMARY KEY and serves as the position. ENTITY_ID is not unique in
     * the schema, so duplicates of one entity are possible.
     */
    public static final class FavouritesTable {

        public static String tableName() {
            return "FAVOURITE_DB" + "." + "FAVOURITES";
        }

        public static String qualifiedColumn(String column) {
            return CursorValues.qualify("FAVOURITES", column);
        }

        public static String createTableSql() {
            StatementBuilder builder = new StatementBuilder();

            builder
                    .create()
                    .table()
                    .ifKeyword()
                    .not()
                    .exists().identifier("FAVOURITES")
                    .raw("(").identifier("S_ORDER").raw("INTEGER PRIMARY KEY NOT NULL,")
                    .identifier("ENTITY_ID").raw("TEXT NOT NULL,")
                    .identifier("ENTITY_TYPE").raw("TEXT DEFAULT NULL,")
                    .identifier("MODIFIED").raw("TEXT DEFAULT NULL,")
                    .identifier("STATE").raw("INTEGER DEFAULT 0,")
                    .identifier("TITLE").raw("TEXT DEFAULT NULL")
                    .raw(");");

            return builder.toString();
        }

        /**
         * No type filter, so states and the FLAGS exclusion are skipped too; only the limit
         * applies.
         */
        public static BuiltQuery selectFavouritesLimit(Integer limit) {
            return buildStatesQuery(limit, null, null, false);
        }

        /**
         * Builds WHERE type matches AND (STATE = s1 OR ...). A null or empty states array falls
         * back to the type filter alone.
         */
        public static BuiltQuery selectFavouritesByStates (Class entityClass, Integer[] states) {
            return buildStatesQuery(-1, entityClass, states, false);
        }

        public static BuiltQuery selectFavouritesByType (Class entityClass) {
            return selectFavouriteState(entityClass, false);
        }

        /**
         * Same as selectFavouritesByType, plus the FLAGS = 2048 exclusion from appendFlags.
         */
        public static BuiltQuery selectFavouritesWithMapping (Class entityClass) {
            return selectFavouriteState(entityClass, true);
        }

        /**
         * Both type and id must match, so the same id stored under another type is kept.
         */
        public static BuiltQuery deleteFavouriteById (Class entityClass, String entityId) {
            StatementBuilder builder = new StatementBuilder();

            builder.delete();

            QueryBuilder q = builder.queryBuilder();

            q.from(tableName())
                    .where()
                    .isEqual(tableName(), "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString())
                    .and()
                    .isEqual(tableName(), "ENTITY_ID", entityId);

            return q.build();
        }

        /**
         * All states of the type, with entities flagged 2048 left out.
         */
        public static BuiltQuery selectFavouriteRows (Class entityClass) {
            return buildStatesQuery(-1, entityClass, null, true);
        }

        /**
         * A null dateTime means the current UTC time is stored in MODIFIED. The state is written
         * as its string form, and a null state throws on toString().
         */
        public static BuiltQuery updateState (String entityId, Class entityClass, Integer state, String dateTime) {
            StatementBuilder builder = new StatementBuilder();

            builder.update(FavouritesTable.tableName());

            builder.set(
                    new String[] { "MODIFIED", "STATE" },
                    new String[] { dateTime == null ? CommonUtils.currentUtcDateTime() : dateTime, state.toString() }
            );

            QueryBuilder qb = builder.queryBuilder();
            qb
                .where()
                .isEqual(FavouritesTable.tableName(), "ENTITY_ID", entityId)
                .and()
                .isEqual(FavouritesTable.tableName(), "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString());

            return qb.build();
        }

        /**
         * S_ORDER is the primary key, so an order value already used by another row makes SQLite
         * reject the update with a constraint error.
         */
        public static BuiltQuery updateOrder (String entityId, Class entityClass, int order) {
            StatementBuilder builder = new StatementBuilder();

            builder.update(FavouritesTable.tableName());

            builder.set(
                    new String[] { "MODIFIED", "S_ORDER" },
                    new String[] { CommonUtils.currentUtcDateTime(), Integer.toString(order) }
            );

            QueryBuilder qb = builder.queryBuilder();
            qb
                    .where()
                    .isEqual(FavouritesTable.tableName(), "ENTITY_ID", entityId)
                    .and()
                    .isEqual(FavouritesTable.tableName(), "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString());

            return qb.build();
        }

        /**
         * The type is always NETWORKER here, so only networker favourites can be renamed through
         * this method.
         */
        public static BuiltQuery updateTitle (String entityId, String title) {
            StatementBuilder builder = new StatementBuilder();

            builder.update(FavouritesTable.tableName());

            builder.set(
                    new String[] { "MODIFIED", "TITLE" },
                    new String[] { CommonUtils.currentUtcDateTime(), title }
            );

            QueryBuilder qb = builder.queryBuilder();

            qb
                    .where()
                    .isEqual(FavouritesTable.tableName(), "ENTITY_ID", entityId)
                    .and()
                    .isEqual(FavouritesTable.tableName(), "ENTITY_TYPE", EntityType.NETWORKER.toString());

            return qb.build();
        }

        /**
         * TextUtils.isEmpty treats null and "" alike, and both store the current UTC time. S_ORDER
         * is left out, so SQLite assigns the next key. Nothing stops a second row for the same
         * entity.
         */
        public static BuiltQuery insertFavourite (String entityId, Class entityClass, String title, Integer state, String modifiedFromServer) {
            StatementBuilder builder = new StatementBuilder();

            builder.insert().into(FavouritesTable.tableName())
                    .columns(new String[]{"ENTITY_ID", "ENTITY_TYPE", "MODIFIED", "STATE", "TITLE"})
                    .values(
                            new String[]{
                                    entityId,
                                    EntityType.fromEntityClass(entityClass).toString(),
                                    TextUtils.isEmpty(modifiedFromServer) ? CommonUtils.currentUtcDateTime() : modifiedFromServer,
                                    state.toString(),
                                    title
                            }
                    );

            return builder.build();
        }

        public static BuiltQuery buildFirmMappingMigration(String database, boolean hasFirmMappingTable) {
            QueryBuilder cursor1;

            if (hasFirmMappingTable) {
                // With a mapping, each old stand id found in ID_ALT is returned as its ID_NEU,
                // aliased ENTITY_ID. The chain ends on ID_NEU, so the shared NOT IN below tests
                // the new id.
                cursor1 = new QueryBuilder()
                        .select("ID_NEU").alias("ENTITY_ID")
                        .from("FIRMEN_FAV_MAPPING")
                        .where().column("ID_ALT").in().raw("(").select("ENTITY_ID").from(database + ".FAVOURITES").where().isEqual(database + ".FAVOURITES", "ENTITY_TYPE", EntityType.fromEntityClass(Stand.class).toString()).raw(")")
                        .and().column("ID_NEU");
            } else {
                // Without a mapping, old stand ids are returned as they are. The trailing
                // ENTITY_ID becomes the subject of the NOT IN below.
                cursor1 = new QueryBuilder()
                        .select("ENTITY_ID")
                        .from(database + ".FAVOURITES")
                        .where().isEqual(database + ".FAVOURITES", "ENTITY_TYPE", EntityType.fromEntityClass(Stand.class).toString())
                        .and().raw("ENTITY_ID");
            }

            // Skip entities that are already in the current favourites
            cursor1.not().in()
                    .raw("(")
                        .select("ENTITY_ID")
                        .from(tableName())
                        .where()
                        .isEqual(tableName(), "ENTITY_TYPE", EntityType.fromEntityClass(Stand.class).toString())
                    .raw(")");

            return cursor1.build();
        }

        /**
         * Complements buildFirmMappingMigration. It returns old stand ids that are neither an
         * ID_ALT in FIRMEN_FAV_MAPPING nor already a current stand favourite. Together the two
         * queries cover every old stand id not yet present.
         */
        public static BuiltQuery buildFirmMappingQuery(String database) {
            return new QueryBuilder()
                    .select("ENTITY_ID")
                    .from(database + ".FAVOURITES")
                    .where()
                    .isEqual(database + ".FAVOURITES", "ENTITY_TYPE", EntityType.fromEntityClass(Stand.class).toString())
                    .and().qualifiedColumn(database + ".FAVOURITES", "ENTITY_ID")
                    .not().in()
                        .raw("(")
                        .select("ID_ALT")
                        .from("FIRMEN_FAV_MAPPING")
                        .raw(")")
                    .and().column("ENTITY_ID")
                    .not().in()
                        .raw("(")
                            .select("ENTITY_ID")
                            .from(tableName())
                            .where()
                            .isEqual(tableName(), "ENTITY_TYPE", EntityType.fromEntityClass(Stand.class).toString())
                        .raw(")")
                    .build();
        }

        /**
         * Example with a type and states [4, 8]: WHERE ENTITY_TYPE = t AND (STATE = '4' OR STATE =
         * '8'). With states and no type: WHERE STATE = '4' OR STATE = '8', with nothing else in
         * the clause.
         */
        private static BuiltQuery buildStatesQuery(Integer limit, Class entityClass, Integer[] states, boolean appendDate) {
            QueryBuilder q = new QueryBuilder()
                    .select("*")
                    .from(FavouritesTable.tableName());

            if (entityClass != null) {
                q.where();
                q.isEqual(FavouritesTable.tableName(), "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString());
            }

            if (states != null && states.length > 0) {
                // The parentheses are needed only after the type test. Without them, AND would
                // bind tighter than OR and the type filter would cover just the first state.
                if (entityClass == null) {
                    q.where();
                } else {
                    q.and();

                    q.raw("(");
                }

                for (int i = 0; i < states.length; i++) {
                    q.isEqual(FavouritesTable.tableName(), "STATE", states[i].toString());

                    if (i < states.length - 1) {
                        q.or();
                    }
                }

                if (entityClass != null) {
                    q.raw(")");
                }
            }

            // The flags clause starts with AND and needs the entity table, so it is added only
            // when a type, and therefore a WHERE, exists.
            if (entityClass != null && appendDate) {
                appendFlags(q, EntityType.fromEntityClass(entityClass), FavouritesTable.tableName());
            }

            if (limit > 0) {
                q.limit(limit);
            }

            return q.build();
        }

        /**
         * The count query only runs when the table exists. An existing but empty table gives
         * false, just like a missing one.
         */
        private static boolean hasFirmMappingTable() {
            boolean hasFunini = DataStore.INSTANCE.hasTable("FIRMEN_FAV_MAPPING");
            long count = 0;

            if (hasFunini) {
                // Built as plain text without arguments and run directly on the shared Database,
                // not returned as a BuiltQuery.
                QueryBuilder countQuery = new QueryBuilder().selectKeyword().countAll().fromKeyword().raw("FIRMEN_FAV_MAPPING");
                count = Database.getInstance().queryForLong(countQuery.toString(), null);
            }

            return hasFunini && count > 0;
        }

        /**
         * Fills the QueryBuilder of a StatementBuilder started with delete(), filtering by type.
         * appendDate adds the FLAGS exclusion, and the value returned is the QueryBuilder's
         * build().
         */
        private static BuiltQuery selectFavouriteState(Class entityClass, boolean appendDate) {
            EntityType entityType = EntityType.fromEntityClass(entityClass);

            StatementBuilder builder = new StatementBuilder();

            builder.delete();

            QueryBuilder q = builder.queryBuilder();

            q.from(FavouritesTable.tableName())
                    .where()
                    .isEqual(FavouritesTable.tableName(), "ENTITY_TYPE", entityType.toString());

            if (appendDate) {
                appendFlags(q, entityType, FavouritesTable.tableName());
            }

            return q.build();
        }

        /**
         * Yields one row: CHECK_CNT counts favourites of the type with STATE 4, and COMPL_CNT
         * those with STATE 8. A null rootId counts all favourites of the type.
         */
        public static BuiltQuery selectCountsByType (Class entityClass, String rootId) {
            QueryBuilder q = new QueryBuilder()
                .selectKeyword()
                    .raw("(");

            appendStateClause(q, entityClass, 4, rootId);

            q.raw(")")
                        .alias("CHECK_CNT")
                        .raw(",")
                    .raw("(");

            appendStateClause(q, entityClass, 8, rootId);

            q.raw(")")
                        .alias("COMPL_CNT");

            return q.build();
        }

        /**
         * Appends a complete SELECT count(*) into the parentheses the caller opened. The state is
         * passed here as an Integer, whereas buildStatesQuery passes strings.
         */
        private static QueryBuilder appendStateClause(QueryBuilder builder, Class entityClass, Integer state, String rootId) {
            builder.selectKeyword().count("*").from(FavouritesTable.tableName()).where()
                    .isEqual("FAVOURITES", "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString())
                    .and().isEqual("FAVOURITES", "STATE", state);

            // Restrict to entities below the given root topic
            if (rootId != null) {
                // Compares the qualified favourite ENTITY_ID with the ID of each THEMEN row whose
                // ROOT_ID equals rootId.
                builder.and()
                        .raw(CursorValues.qualify("FAVOURITES", "ENTITY_ID"))
                            .in().raw("(")
                                .select("ID").from("THEMEN").where().isEqual("THEMEN", "ROOT_ID", rootId)
                            .raw(")");
            }

            return builder;
        }
    }
}
