/*
 * Chooses and rotates the ad images the app shows: a banner strip, interstitial and splash
 * screens, a periodic nag ad and a popup. Each kind is found by file-name prefix through
 * StorageManager.listAdFiles. Banners pick a width from a fixed list ordered around the screen
 * width; the other kinds pick the size whose aspect ratio is nearest the screen's. attachBanner
 * must run before showBanner, which throws otherwise, and showBanner records the selection that
 * the banner's click handler later reports to analytics and to the AdClickListener. The private
 * constructor sets up the nag timer and the interstitial rotation, and advanceNag and
 * advanceInterstitial move them on.
 */
package de.teldatix.android.eyeguidecf.content;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.DisplayUtils;
import de.teldatix.android.eyeguidecf.views.BannerView;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Lazily created singleton; every public lookup reads its state or the app's configuration at call
 * time.
 */
public final class AdManager {
    /**
     * Receives the title part and the matching text part of the banner image the user tapped; the
     * text may be null.
     */
    public interface AdClickListener {
        public void onAdClick(String adKey, String adLabel);
    }

    /**
     * Created on the first getInstance call; the check is not synchronized.
     */
    private static AdManager instance = null;

    /**
     * Banner widths tried in portrait, kept in descending order because orderByWidth relies on
     * that.
     */
    private static final int[] WIDTHS = { 1080, 720, 640, 480 };
    /**
     * In landscape only this one banner width is considered.
     */
    private static final int[] LANDSCAPE_WIDTHS = { 1024 };

    /**
     * Width and height pairs that findBestFile compares with the screen's aspect ratio; only the
     * width is part of the file-name prefix.
     */
    private static final int[][] SIZES = { { 1080, 1920 }, { 720, 1280 }, { 640, 960 }, { 480, 800 },
            { 1024, 768 } };

    /**
     * Appends the separator that ends each name part before the size prefix, e.g. "home" becomes
     * "home_".
     */
    private String withUnderscore(String s) {
        return s + "_";
    }

    private Configuration getConfiguration2() {
        return getContext().getResources().getConfiguration();
    }

    private Context getContext() {
        return EyeGuideCFApp.getInstance().getApplicationContext();
    }

    /**
     * Not thread-safe: two threads arriving together could each build an instance and schedule
     * their own nag task.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Delay between nag ads once the first one has been shown, in milliseconds.
     */
    private long nagIntervalMillis;
    /**
     * Null when no first nag file exists at construction, so no nag timer runs.
     */
    private Handler handler;
    /**
     * Index of the nag file that is due, wrapped back to 0 when the next numbered file is missing.
     */
    private int nagCount;

    /**
     * Length of the configured interstitialList; 0 disables interstitials.
     */
    private int interstitialCount;
    /**
     * Position in interstitialList that is shown next, always below interstitialCount when the
     * count is positive.
     */
    private int interstitialIndex;

    /**
     * While this time lies in the future, getInterstitialText returns null.
     */
    private Date splashExpiry;
    /**
     * Set by the delayed task and cleared by advanceNag; isNagReady reports it.
     */
    private boolean nagShown;

    /**
     * Posted with a delay rather than run at once, so isNagReady turns true only after the
     * configured wait.
     */
    private final Runnable nagReadyTask = new Runnable() {
        @Override
        public void run() {
            nagShown = true;
        }
    };

    /**
     * Notified from the banner click handler after analytics tracking.
     */
    private AdClickListener listener = null;

    /**
     * Remembered banner image index for each key, so returning to a key resumes where its rotation
     * stopped.
     */
    private final HashMap<String, Integer> bannerIndexes;
    /**
     * Rotation position per pipe-separated key used by nextBannerText.
     */
    private final HashMap<String, Integer> interstitialIndexes;

    /**
     * Assigned by attachBanner; showBanner throws while it is null.
     */
    private BannerView bannerView;
    /**
     * The banner currently shown, read by the click handler at click time.
     */
    private AdSelection currentSelection;

    /**
     * Timer and rotation setup run first, reading the configuration through EyeGuideCFApp, before
     * the maps and banner state are cleared.
     */
    private AdManager() {
        initNag();
        initInterstitials();

        bannerIndexes = new HashMap<>();
        interstitialIndexes = new HashMap<>();

        bannerView = null;
        currentSelection = null;
    }

    /**
     * For a pipe-separated input such as "A|B|C", returns the part at the banner's current image
     * index, so labels stay aligned with images; a single value is returned as is.
     */
    public String pickBannerText(String input) {
        String[] entries = input.split("\\|");
        if (entries.length > 1) {
            return entries[bannerView.getCurrentIndex()];
        }
        return input;
    }

    /**
     * Cycles through the pipe-separated parts of the key, starting at a random part and then
     * stepping one forward and wrapping; for "a|b|c" starting at 2 the next call returns "a".
     */
    public String nextBannerText(String key) {
        Integer index = interstitialIndexes.get(key);
        String[] entries = key.split("\\|");
        index = cycleIndex(index, entries.length, true);
        interstitialIndexes.put(key, index);
        return entries[index];
    }

    /**
     * Uses a random starting interstitial. The count is 0 when the list is null or empty, which disables
     * getInterstitialText and getInterstitialUrl.
     */
    private void initInterstitials() {
        // The list is read only here for its length; later lookups read it again and index it with
        // interstitialIndex.
        String[] files = EyeGuideCFApp.getInstance().getUiConfig().getTypedArray("interstitialList", new String[0]);
        if (files != null && files.length > 0) {
            interstitialCount = files.length;
            interstitialIndex = CommonUtils.randomInt(0, interstitialCount - 1);
        } else {
            interstitialCount = 0;
            interstitialIndex = 0;
        }
        splashExpiry = null;
    }

    /**
     * Reads the first nag delay and the repeat interval, both configured in seconds with defaults
     * of 180 and 300.
     */
    private void initNag() {
        long delayMillis;
        try {
            // A conversion failure on either value drops both into the catch, so both fall back to
            // their defaults together.
            delayMillis = TimeUnit.SECONDS
                    .toMillis(CommonUtils.toLong(EyeGuideCFApp.getInstance().getMainConfig()
                            .optValue("nagScreenDelay", 180L)));

            nagIntervalMillis = TimeUnit.SECONDS
                    .toMillis(CommonUtils.toLong(EyeGuideCFApp.getInstance().getMainConfig()
                            .optValue("nagScreenInterval", 300L)));
        } catch (Exception e) {
            AppLogger.logException(e);

            delayMillis = TimeUnit.SECONDS.toMillis(180);
            nagIntervalMillis = TimeUnit.SECONDS.toMillis(300);
        }

        // Nag files are numbered from 0, so the first one looked up is the "nag_0000_" prefix.
        nagCount = 0;
        nagShown = false;

        // The timer is scheduled only when a first nag file exists; new Handler() binds to the
        // Looper of the thread that runs this constructor.
        File nagFile = getNagFile(nagCount);
        if (nagFile != null) {
            handler = new Handler();
            handler.postDelayed(nagReadyTask, delayMillis);
        } else {
            handler = null;
        }
    }

    /**
     * Snapshot of one showBanner call; the title and text arrays are split from the pipe-separated
     * key and text so that index i matches the i-th banner image.
     */
    public static final class AdSelection {
        public final String key;
        public final String url;

        public final String[] titles;
        public final String[] texts;

        /**
         * A null text leaves texts null, which the click handler checks before indexing.
         */
        public AdSelection(String key, String text, String u) {
            String[] keyParts = key.split("\\|");
            String[] textParts = text != null ? text.split("\\|") : null;

            this.key = key;
            titles = keyParts;
            texts = textParts;
            url = u;
        }
    }

    /**
     * Splash images are chosen by aspect ratio, like interstitials and nag ads.
     */
    public File getSplashFile(String value) {
        return findBestFile("splash_" + withUnderscore(value));
    }

    // Sizes not larger than the width come first, followed by the larger ones from smallest up
    private int[] orderByWidth(int[] sizes, int width) {
        // Widths under 320 are rejected with the raw screen width in the message.
        if (width < 320) {
            throw new RuntimeException("Base width can't be less than ldpi (baseWidth = " + width
                    + ", res width = " + EyeGuideCFApp.getInstance().getScreenMetrics().widthPixels);
        }

        // Number of leading sizes wider than the given width.
        int pivot = 0;

        // Example with WIDTHS and width 700: 1080 and 720 are wider, so pivot stops at 2 and the
        // result is 640, 480, 720, 1080.
        while (pivot < sizes.length && width < sizes[pivot]) {
            pivot++;
        }

        int[] ordered = new int[sizes.length];
        int out = 0;

        // First the sizes that fit, largest first.
        for (int i = pivot; i < sizes.length; i++) {
            ordered[out] = sizes[i];
            out++;
        }

        // Then the wider sizes in reverse, so the least oversized one comes next.
        for (int i = pivot - 1; i >= 0; i--) {
            ordered[out] = sizes[i];
            out++;
        }

        return ordered;
    }

    /**
     * True once the nag delay or interval has passed since the last scheduling.
     */
    public boolean isNagReady() {
        return nagShown;
    }

    /**
     * Zero-pads to four digits, so index 3 gives "0003_".
     */
    private String formatIndex(Integer index) {
        return String.format(Locale.US, "%04d", index) + "_";
    }

    /**
     * Returns null when no file with this index's prefix exists.
     */
    public File getNagFile(Integer index) {
        return findBestFile("nag_" + formatIndex(index));
    }

    /**
     * Moves to the next numbered nag file, or back to 0 when it does not exist, and waits the
     * interval before isNagReady turns true again.
     */
    public void advanceNag() {
        nagCount++;
        nagShown = false;

        // Checks existence as well, since findBestFile only matches names in the listing.
        File nagFile = getNagFile(nagCount);
        if (nagFile == null || !nagFile.exists()) {
            nagCount = 0;
        }

        // Uses the handler created in initNag.
        handler.postDelayed(nagReadyTask, nagIntervalMillis);
    }

    /**
     * Returns the interstitial list entry at the current position, or null when the list was empty
     * or the splash pause set by advanceInterstitial has not yet passed.
     */
    public String getInterstitialText() {
        if (interstitialCount <= 0) {
            return null;
        }

        // Date.before is false for an equal time, so the pause still holds at the exact expiry
        // millisecond.
        if (splashExpiry != null && !splashExpiry.before(new Date())) {
            return null;
        }

        // The list is read again here and indexed with a position that was sized from the length
        // read at startup.
        String[] files = EyeGuideCFApp.getInstance().getUiConfig().getTypedArray("interstitialList", new String[0]);
        return files[interstitialIndex];
    }

    /**
     * Looks up the image for one interstitial name by aspect ratio.
     */
    public File getInterstitialFile(String value) {
        return findBestFile("interstitial_" + withUnderscore(value));
    }

    /**
     * Steps to the next interstitial, wrapping to the first, and starts the splash pause when
     * configured.
     */
    public void advanceInterstitial() {
        interstitialIndex++;
        if (interstitialIndex >= interstitialCount) {
            interstitialIndex = 0;
        }

        // The pause length is in seconds; the default -1 and any value of 0 or less leave
        // splashExpiry unchanged.
        int secondsValue = EyeGuideCFApp.getInstance().getMainConfig()
                .optInt("splashScreenInterval", -1);

        // Example: a value of 60 sets splashExpiry to now plus 60000 ms, so getInterstitialText
        // returns null for that minute.
        if (secondsValue > 0) {
            splashExpiry = new Date();
            splashExpiry.setTime(splashExpiry.getTime() + TimeUnit.SECONDS.toMillis(secondsValue));
        }
    }

    /**
     * Returns the destination for the current interstitial, paired by position with
     * interstitialList.
     */
    public String getInterstitialUrl() {
        if (interstitialCount <= 0) {
            return null;
        }

        String[] urls = EyeGuideCFApp.getInstance().getUiConfig().getTypedArray("interstitialDestinations",
                new String[0]);
        // A destination list whose length differs from the interstitial count yields null, since
        // positions could not be matched.
        if (urls == null || urls.length != interstitialCount) {
            return null;
        }
        return urls[interstitialIndex];
    }

    /**
     * The analytics label of the nag ad that is due: its file name.
     */
    public String getFallbackText() {
        // Null when no nag file is found.
        File nagFile = getFallbackFile();
        return nagFile != null ? nagFile.getName() : null;
    }

    /**
     * The nag ad that is due, shown as dialog 14 once isNagReady.
     */
    public File getFallbackFile() {
        // Uses the nag index that advanceNag keeps.
        return getNagFile(nagCount);
    }

    /**
     * Prefers a popup for the current content language, such as "popup_de_", and falls back to the
     * language-free "popup_" prefix.
     */
    public File getPopupFile() {
        String value = "popup_" + ContentLoader.getContentLanguage() + "_";
        File file = findBestFile(value);
        if (file == null) {
            file = findBestFile("popup_");
        }
        return file;
    }

    /**
     * Looks up one banner file for each pipe-separated name; a name with no matching file leaves a
     * null at its position.
     */
    public File[] getBannerFiles(String names) {
        int[] order = getConfiguration2().orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_WIDTHS
                : WIDTHS;
        // Throws through orderByWidth on screens narrower than 320 pixels.
        int[] ordered = orderByWidth(order, DisplayUtils.getDisplayMetrics().widthPixels);

        // The array length equals the number of names, which showBanner uses as the rotation
        // count.
        String[] entries = names.split("\\|");
        File[] fileList = new File[entries.length];

        for (int i = 0; i < entries.length; i++) {
            fileList[i] = findAdFile(ordered, "banner_" + withUnderscore(entries[i]));
        }

        return fileList;
    }

    /**
     * Installs the click handler on the view; replacing the view or listener later calls this
     * again.
     */
    public void attachBanner(BannerView view, AdClickListener adListener) {
        bannerView = view;
        listener = adListener;

        // The handler reads currentSelection when the click happens, not when it was attached.
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before any showBanner call are ignored.
                if (currentSelection == null) {
                    return;
                }

                // The image index picks the title from the key's pipe-separated parts; a tracking
                // failure is logged and does not stop the listener call.
                int currentIndex = bannerView.getCurrentIndex();
                try {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    tracker.trackBannerClick(currentSelection.titles[currentIndex], currentSelection.url);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }

                // The text is passed only if the text list has an entry at the same index;
                // otherwise null.
                if (listener != null) {
                    String text = null;
                    if (currentSelection.texts != null && currentIndex < currentSelection.texts.length) {
                        text = currentSelection.texts[currentIndex];
                    }
                    listener.onAdClick(currentSelection.titles[currentIndex], text);
                }
            }
        });

        // Cleared so the next showBanner neither returns early nor stores an index for a selection
        // made before this view was attached.
        currentSelection = null;
    }

    /**
     * Starts from the remembered index for the key, if any.
     */
    private Integer nextIndex(String key, int count, boolean advance) {
        Integer index = bannerIndexes.get(key);
        return cycleIndex(index, count, advance);
    }

    /**
     * A known index advances only when asked, wrapping at count; with no index the start is random
     * when count is above 1, and 0 otherwise, including for count 0.
     */
    private Integer cycleIndex(Integer index, int count, boolean advance) {
        if (index != null) {
            if (advance) {
                // Example: index 2 with count 3 wraps to 0.
                if (index + 1 < count) {
                    index = index + 1;
                } else {
                    index = 0;
                }
            }
        } else {
            index = 0;
            if (count > 1) {
                index = CommonUtils.randomInt(0, count - 1);
            }
        }
        return index;
    }

    /**
     * Shows the banner images for a pipe-separated key, or hides the view when none can be set.
     */
    public void showBanner(String key, String text, String url, boolean keepSelection, boolean advance) {
        if (bannerView == null) {
            throw new RuntimeException("Attach banner view before using");
        }

        // The view is tracked on every call, including calls that then return early below.
        try {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            tracker.trackBannerView(key, url);
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        if (currentSelection != null) {
            // Same key while still visible: nothing is rebuilt, so the running rotation is not
            // reset.
            if (currentSelection.key.equals(key) && bannerView.getVisibility() == View.VISIBLE) {
                return;
            }
            // Saves the outgoing key's current image so a later showBanner for it can resume
            // there.
            bannerIndexes.put(currentSelection.key, bannerView.getCurrentIndex());
        }

        // File lookup happens before the new selection is stored, so a size exception leaves the
        // old selection in place.
        File[] files = getBannerFiles(key);
        currentSelection = new AdSelection(key, text, url);

        // Advance moves one past the remembered image; without it the remembered image is shown
        // again.
        Integer index = nextIndex(key, files.length, advance);
        // keepSelection disables the view's animation only when images were set; a false result
        // from setImages hides the view.
        if (bannerView.setImages(files, index)) {
            bannerView.setAnimationDisabled(keepSelection);
            if (bannerView.getVisibility() != View.VISIBLE) {
                bannerView.setVisibility(View.VISIBLE);
            }
        } else if (bannerView.getVisibility() != View.GONE) {
            bannerView.setVisibility(View.GONE);
        }
    }

    // For each width in order, a GIF is preferred over any other matching file
    private File findAdFile(int[] order, String value) {
        // Returns null when the storage listing itself is null.
        StorageManager storage = StorageManager.INSTANCE;
        File[] probFiles = storage.listAdFiles(value);
        if (probFiles == null) {
            AppLogger.logSource(AdManager.class, "probFiles is null " + value);
            return null;
        }

        // Widths are tried in the given order; the first width with any match decides the result.
        for (int i : order) {
            File selected = null;
            File pngCandidate = null;

            // Names are compared case-insensitively on the prefix followed by the width, e.g.
            // "banner_home_720".
            for (File file : probFiles) {
                if (file.getName().toLowerCase()
                        .startsWith(value.toLowerCase() + Integer.toString(i))) {
                    // When several files match one width, the last GIF wins, and otherwise the
                    // last non-GIF file.
                    if (storage.getFileExtension(file).toLowerCase().equals("gif")) {
                        selected = file;
                    } else {
                        pngCandidate = file;
                    }
                }
            }

            if (selected != null) {
                return selected;
            }

            if (pngCandidate != null) {
                return pngCandidate;
            }
        }

        AppLogger.logSource(AdManager.class, "ad file not found " + value);
        return null;
    }

    // Picks the file whose size prefix has the aspect ratio closest to the screen's
    public File findBestFile(String value) {
        // Example on a 1080 by 1920 screen: ratio 0.5625 matches both the 1080 and 720 entries
        // exactly, and the strict comparison keeps the first one found.
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics();
        StorageManager storage = StorageManager.INSTANCE;
        File[] probFiles = storage.listAdFiles(value);
        int orderIndex = 0;

        if (probFiles == null) {
            AppLogger.logSource(AdManager.class, "probFiles is null " + value);
            return null;
        }

        // Compared with SIZES width over height, so the orientation of the metrics decides whether
        // the landscape entry can win.
        float aspectRatio = (float) metrics.widthPixels / (float) metrics.heightPixels;
        File bestMatch = null;
        float bestRatio = 0.0f;

        while (orderIndex < SIZES.length) {
            float candidateRatio = (float) SIZES[orderIndex][0] / (float) SIZES[orderIndex][1];
            File selected = null;

            for (File file : probFiles) {
                // Only the first listed file for each width is considered.
                if (file.getName().toLowerCase().startsWith(
                        value.toLowerCase() + Integer.toString(SIZES[orderIndex][0]))) {
                    selected = file;
                    break;
                }
            }

            // A later size replaces the current best only when strictly closer, so ties keep the
            // earlier SIZES entry.
            if (selected != null && (bestMatch == null
                    || Math.abs(candidateRatio - aspectRatio) < Math.abs(bestRatio - aspectRatio))) {
                bestMatch = selected;
                bestRatio = candidateRatio;
            }

            orderIndex++;
        }

        // A null result is logged and returned.
        if (bestMatch == null) {
            AppLogger.logSource(AdManager.class, "ad file not found " + value);
        }

        return bestMatch;
    }
}
