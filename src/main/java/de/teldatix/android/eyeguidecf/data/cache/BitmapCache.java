package de.teldatix.android.eyeguidecf.data.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LruCache;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.util.DisplayUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory bitmaps up to a size in bytes; when a new bitmap does not fit, the least recently
 * used ones are dropped. Bitmaps from files are kept under the file's absolute path, icons and
 * segment images under their name.
 */
public class BitmapCache {

    private final LruCache<String, Bitmap> cache;
    private final Handler mainHandler;
    private final ExecutorService loader = Executors.newSingleThreadExecutor();

    public BitmapCache(Context context, int cacheBytes) {
        cache = new LruCache<String, Bitmap>(cacheBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        mainHandler = new Handler(context.getMainLooper());
    }

    public void putBitmap(String name, Bitmap bitmap) {
        if (name != null && bitmap != null) {
            cache.put(name, bitmap);
        }
    }

    public Bitmap getByName(String name) {
        return name == null ? null : cache.get(name);
    }

    /**
     * Only looks into the cache: null means the file has not been loaded (or was dropped).
     */
    public Bitmap get(File file) {
        return file == null ? null : getByName(file.getAbsolutePath());
    }

    /**
     * The cached bitmap of the file, else the file decoded now.
     */
    public Bitmap getBitmap(File file) {
        Bitmap bitmap = get(file);
        return bitmap != null ? bitmap : loadBitmap(file);
    }

    /**
     * Decodes the file now and caches it. Null when the file is missing or no image.
     */
    public Bitmap loadBitmap(File file) {
        Bitmap bitmap = decode(file);
        if (bitmap != null) {
            putBitmap(file.getAbsolutePath(), bitmap);
        }
        return bitmap;
    }

    private static Bitmap decode(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            AppLogger.error("cannot decode image: " + file.getAbsolutePath());
        }
        return bitmap;
    }

    /**
     * Decodes the file in the background and then runs onLoaded on the UI thread, where get(file)
     * returns it.
     */
    public void load(final File file, final Runnable onLoaded) {
        loader.execute(new Runnable() {
            @Override
            public void run() {
                if (getBitmap(file) != null && onLoaded != null) {
                    mainHandler.post(onLoaded);
                }
            }
        });
    }

    /**
     * A segment image ("segment3.png") from the pictures' segments folder for this screen density.
     */
    public Bitmap getCachedBitmap(String name) {
        return getNamed(name, DisplayUtils.getSegmentPath(name));
    }

    /**
     * An icon (POI types) from the pictures' icons folder for this screen density.
     */
    public Bitmap getIcon(String name) {
        return getNamed(name, DisplayUtils.getIconPath(name));
    }

    public Bitmap getBitmap(String iconName) {
        return getIcon(iconName);
    }

    private Bitmap getNamed(String name, String path) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Bitmap bitmap = getByName(name);
        if (bitmap == null && path != null) {
            bitmap = decode(new File(path));
            putBitmap(name, bitmap);
        }
        return bitmap;
    }

    public void clear() {
        cache.evictAll();
    }
}
