package de.teldatix.android.eyeguidecf.data.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    private static Bitmap bitmap(int height) {
        return Bitmap.createBitmap(10, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void leastRecentlyUsedBitmapsGoWhenTheBytesRunOut() {
        // room for three 10x10 bitmaps
        BitmapCache cache = new BitmapCache(RuntimeEnvironment.getApplication(), 3 * bitmap(10).getByteCount());
        cache.putBitmap("a", bitmap(10));
        cache.putBitmap("b", bitmap(10));
        cache.putBitmap("c", bitmap(10));
        assertNotNull(cache.getByName("a"));

        // a was used last, so the fourth one pushes out b
        cache.putBitmap("d", bitmap(10));
        assertNull(cache.getByName("b"));
        assertNotNull(cache.getByName("a"));
        assertNotNull(cache.getByName("c"));
        assertNotNull(cache.getByName("d"));

        // one bitmap as large as the whole cache leaves only itself
        cache.putBitmap("big", bitmap(30));
        assertNull(cache.getByName("a"));
        assertNull(cache.getByName("c"));
        assertNull(cache.getByName("d"));
        assertNotNull(cache.getByName("big"));
    }
}
