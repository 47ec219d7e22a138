/*
 * Answers screen queries for the app: density, metrics, orientation, physical diagonal and tablet
 * layout, all read through the application context. Density also drives asset lookup. getIconPath
 * and getSegmentPath rank the standard density buckets by closeness to the device's density, map
 * each bucket to a drawable-* folder under the pictures directory, and use the first folder that
 * exists on disk.
 */
package de.teldatix.android.eyeguidecf.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Various display and screen related queries
 */
final public class DisplayUtils {

    // Returns the configuration of the application
    private static Configuration getConfiguration3() {
        return getAppContext().getResources().getConfiguration();
    }

    private static Context getAppContext() {
        return EyeGuideCFApp.getInstance().getApplicationContext();
    }

    public static int getDensityDpi() {
        int densityDpi;
        DisplayMetrics metrics = EyeGuideCFApp.getInstance().getScreenMetrics();
        // When densityDpi is reported as 0, the scale factor is converted using the 160 dpi
        // baseline; for example, density 2.0 gives 320.
        if (metrics.densityDpi > 0) {
            densityDpi = metrics.densityDpi;
        }else {
            densityDpi = (int)(160.0f * metrics.density);
        }
        return densityDpi;
    }

    public static DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getAppContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    // Returns the orientation of the application (Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE)
    public static int getOrientation() {
        return getConfiguration3().orientation;
    }


    public static float getScreenDiagonalInches() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            // From API 17 the real display size including system bars is read; older versions fall
            // back to the window's metrics.
            if (Build.VERSION.SDK_INT >= 17) {
                WindowManager wm = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getRealMetrics(dm);
            } else {
                dm = getDisplayMetrics();
            }

            // The smaller of the two axis dpi values is used for both axes. Example: 1080x1920
            // pixels at 440 dpi gives 2.45 and 4.36 inches, so a diagonal of about 5.0.
            float screenInches = Math.min(dm.xdpi, dm.ydpi);
            return (float)Math.sqrt(Math.pow(dm.widthPixels/screenInches, 2) + Math.pow(dm.heightPixels/screenInches, 2));
        }
        catch (Exception exc) {
            AppLogger.logException(exc);
            // -1 signals that the metrics could not be read.
            return -1.0f;
        }
    }


    // Returns true if device has tablet layout
    public static boolean isTablet() {
        int sizeMask = getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Only the large and xlarge size classes count as tablets; small and normal do not.
        return (sizeMask == Configuration.SCREENLAYOUT_SIZE_LARGE) || (sizeMask == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    public static String getIconPath(String s) {
        String path = DisplayUtils.findExistingIconPath(DisplayUtils.getDensityDpi());
        // Null when no density folder exists; otherwise the name is joined to the folder with a
        // slash.
        return  path != null ? path + "/" + s : null;
    }

    public static String getSegmentPath(String s) {
        String path = DisplayUtils.findExistingSegmentPath(DisplayUtils.getDensityDpi());
        return path != null ? path + "/" + s : null;
    }

    private static String getSegmentDir(int densityDpi) {
        return getDensityDir(densityDpi, "/segments/");
    }

    private static String getDensityDir(int densityDpi, String folder) {
        // Only the exact bucket values map to a folder. For example, 240 with "/icons/" gives
        // <pictures>/icons/drawable-hdpi, and any other value returns null.
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return StorageManager.INSTANCE.getPicturesDir().getAbsolutePath() + folder + "drawable-ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return StorageManager.INSTANCE.getPicturesDir().getAbsolutePath() + folder + "drawable-mdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return StorageManager.INSTANCE.getPicturesDir().getAbsolutePath() + folder + "drawable-hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return StorageManager.INSTANCE.getPicturesDir().getAbsolutePath() + folder + "drawable-xhdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return StorageManager.INSTANCE.getPicturesDir().getAbsolutePath() + folder + "drawable-xxhdpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return StorageManager.INSTANCE.getPicturesDir().getAbsolutePath() + folder + "drawable-xxxhdpi";
        }

        return null;
    }

    private static String findExistingIconPath(int densityDpi) {
        List<Integer> buckets = getDensityBuckets(densityDpi);

        for (int i = 0 ; i < buckets.size(); i++) {
            int densityBucket = buckets.get(i);
            String path = getIconDir(densityBucket);

            // Buckets are tried in preference order, and the first directory that exists wins.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }

        return null;
    }

    private static String getIconDir(int densityDpi) {
        return getDensityDir(densityDpi, "/icons/");
    }

    private static String findExistingSegmentPath(int densityDpi) {
        List<Integer> buckets = getDensityBuckets(densityDpi);

        for (int i = 0 ; i < buckets.size(); i++) {
            int densityBucket = buckets.get(i);
            String path = getSegmentDir(densityBucket);

            // Same search as for icons, under the segments folder.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }

        return null;
    }

    /**
     * Orders the buckets by preference. All buckets at or above the device density come first in
     * ascending order, then the lower ones in descending order, so the nearest larger asset is
     * preferred and the nearest smaller one is the fallback. Example: 300 dpi on API 18+ gives
     * 320, 480, 640, 240, 160, 120.
     */
    private static List<Integer> getDensityBuckets(int densityDpi) {
        List<Integer> orderedBuckets = new ArrayList<>();

        orderedBuckets.add(DisplayMetrics.DENSITY_LOW);
        orderedBuckets.add(DisplayMetrics.DENSITY_MEDIUM);
        orderedBuckets.add(DisplayMetrics.DENSITY_HIGH);
        orderedBuckets.add(DisplayMetrics.DENSITY_XHIGH);

        // The two highest buckets are offered only on the API levels that define them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            orderedBuckets.add(DisplayMetrics.DENSITY_XXHIGH);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            orderedBuckets.add(DisplayMetrics.DENSITY_XXXHIGH);
        }

        List<Integer> buckets = new ArrayList<>();

        for (int bucket : orderedBuckets) {
            if (bucket >= densityDpi) {
                buckets.add(bucket);
            }
        }

        for (int i = (orderedBuckets.size() - 1); i >= 0; i--) {
            int bucket = orderedBuckets.get(i);

            if (bucket < densityDpi) {
                buckets.add(bucket);
            }
        }

        return buckets;
    }
}
