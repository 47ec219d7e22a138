package de.teldatix.android.eyeguidemap.lib.graphic;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded tiles by key, least recently used first out, capped by their size in bytes.
 */
class BitmapCache {

    private final LruCache<String, Bitmap> cache;

    BitmapCache(int maxBytes) {
        cache = new LruCache<String, Bitmap>(Math.max(1, maxBytes)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    Bitmap get(String key) {
        return cache.get(key);
    }

    void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    void clear() {
        cache.evictAll();
    }
}
