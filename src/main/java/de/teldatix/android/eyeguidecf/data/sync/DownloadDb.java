package de.teldatix.android.eyeguidecf.data.sync;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.db.BuiltQuery;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.data.db.StatementBuilder;
import de.teldatix.android.eyeguidecf.favourite.db.EntityType;
import de.teldatix.android.eyeguidecf.model.Listable;
import de.teldatix.android.eyeguidecf.resources.EntityResource;

import java.io.File;

/**
 * The downloaded resource files: one row per file, with the resource id and the entity it was
 * downloaded from. The table lives in the favourites database (FAVOURITE_DB), so it keeps its
 * rows when a new data pack replaces the content database. Files are stored under the storage
 * root in "downloads", named after the last segment of their URL.
 */
public final class DownloadDb {
    private static final DownloadDb INSTANCE = new DownloadDb();

    public static DownloadDb getInstance() {
        return INSTANCE;
    }

    public static String getTableName() {
        return "FAVOURITE_DB.DOWNLOADS";
    }

    private DownloadDb() {
    }

    // Creates the table in the favourites database attached to the current connection
    public void refresh() {
        Database.getInstance().execSql("CREATE TABLE IF NOT EXISTS " + getTableName()
                + " (ID TEXT PRIMARY KEY NOT NULL, ENTITY_ID TEXT DEFAULT NULL, ENTITY_TYPE TEXT DEFAULT NULL);");
    }

    // Local path of the file for this URL; null for an empty URL
    public String resolveLocalPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = Integer.toHexString(url.hashCode());
        }
        File dir = new File(StorageManager.INSTANCE.getStorageRoot(), "downloads");
        return new File(dir, name).getAbsolutePath();
    }

    public File getDownloadedFile(String url) {
        return new File(resolveLocalPath(url));
    }

    public void saveDownload(String resId, FlaggedItem lecture) {
        save(resId, lecture.getEntityId(), EntityType.fromEntityClass(lecture.getEntityClass()));
    }

    public void saveLegacyDownload(String resId, Listable company) {
        save(resId, company.getId(), company.getType());
    }

    private void save(String resId, String entityId, EntityType type) {
        BuiltQuery q = new StatementBuilder()
                .insert().or().replace().into(getTableName())
                .columns(new String[]{"ID", "ENTITY_ID", "ENTITY_TYPE"})
                .values(new String[]{resId, entityId, type.toString()})
                .build();
        Database.getInstance().execSqlWithArgs(q.getSql(), q.getArgs());
    }

    // Removes the row and the local file
    public void deleteDownload(EntityResource item) {
        BuiltQuery q = new StatementBuilder().delete().queryBuilder()
                .from(getTableName())
                .where()
                .isEqual(getTableName(), "ID", item.getId())
                .build();
        Database.getInstance().execSqlWithArgs(q.getSql(), q.getArgs());

        if (!TextUtils.isEmpty(item.getUrl())) {
            getDownloadedFile(item.getUrl()).delete();
        }
    }

    public long countRows() {
        QueryBuilder q = new QueryBuilder().select().countAll().from(getTableName());
        return Database.getInstance().queryForLong(q.toString(), null);
    }
}
