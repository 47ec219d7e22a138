/*
 * An external resource row held in memory: key, title, size, thumbnail and URL, filled from a
 * cursor by column name. Equality and hashing use exactly those five values. Whether the file is
 * present on the device is worked out from the URL through DownloadDb, by resolving a local path
 * and checking that the file exists.
 */
package de.teldatix.android.eyeguidecf.resources;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.db.CursorValues;
import de.teldatix.android.eyeguidecf.data.sync.DownloadDb;

import java.io.File;
import java.io.Serializable;

public class ExternalResource extends AbstractItem implements Named, Serializable {

    /**
     * Title doubles as the display name through getName.
     */
    protected String  title;
    protected int     size;
    protected String  thumbnail;
    protected String  url;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Exact class comparison keeps a plain resource from ever equalling an EntityResource with
        // the same values. EntityResource adds no fields to this comparison, so two of them that
        // differ only in entity id compare equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ExternalResource that = (ExternalResource)o;

        if (this.size != that.size) {
            return false;
        }

        // Each reference field is null-safe: two nulls count as equal.
        if (this.key != null ? !this.key.equals(that.key) : that.key != null) {
            return false;
        }

        if (this.title != null ? !this.title.equals(that.title) : that.title != null) {
            return false;
        }

        if (this.url != null ? !this.url.equals(that.url) : that.url != null) {
            return false;
        }

        if (this.thumbnail != null ? !this.thumbnail.equals(that.thumbnail) : that.thumbnail != null) {
            return false;
        }

        return true;

    }

    @Override
    public int hashCode() {
        // Combines the same five values that equals compares, so equal objects hash alike.
        int result = this.key != null ? this.key.hashCode() : 0;
        result = (31 * result) + (this.title != null ? this.title.hashCode() : 0);
        result = (31 * result) + (this.url != null ? this.url.hashCode() : 0);
        result = (31 * result) + this.size;
        result = (31 * result) + (this.thumbnail != null ? this.thumbnail.hashCode() : 0);
        return result;
    }

    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public Item copy() {
        return new ExternalResource(this);
    }

    public boolean isDownloaded() {
        final String path = getLocalPath();
        // False for a null or empty resolved path, or for a path with no file on disk.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public String getLocalPath() {
        // Resolved on every call from the URL, through the shared DownloadDb instance.
        return DownloadDb.getInstance().resolveLocalPath(url);
    }

    public int getSize() {
        return size;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Field-by-field copy. The strings are shared, which is harmless since strings cannot change.
     */
    public ExternalResource(final ExternalResource res) {
        this.key = res.key;
        this.title = res.title;
        this.size = res.size;
        this.thumbnail = res.thumbnail;
        this.url = res.url;
    }

    public ExternalResource() {
        
    }

    public ExternalResource loadFromCursor(final Cursor cursor) {

        // The key field is inherited from AbstractItem.
        this.key = CursorValues.getString(cursor, "ID", "");
        this.title = CursorValues.getString(cursor, "NAME", "");
        this.url = CursorValues.getString(cursor, "URL", "");
        // A missing size reads as -1, never as 0.
        this.size = CursorValues.getInteger(cursor, "GROESSE", -1);
        this.thumbnail = CursorValues.getString(cursor, "THUMBNAIL", "");

        return this;
    }
}
