/*
 * An Android Application subclass that serves as the process-wide holder for the app's URI host
 * names, configuration plists, shared preferences and bitmap cache, reached through getInstance.
 * onCreate runs initialize, which sets up crash logging, reads the host names from string
 * resources, opens the preferences, picks a storage location, sizes the bitmap cache and may start
 * the beacon monitor. loadConfigs then reads the plists from data storage, resolves the update
 * URLs and the app name base, and fills the web tours template. detectEntityTypes counts rows in
 * database tables to set the feature flags that the isXxxEnabled getters return. Preferences are
 * read and written either under raw keys or under version-scoped keys built by scopedKey, and
 * handleDeepLink can reset them, override the update URLs and store kiosk settings.
 */
package de.teldatix.android.eyeguidecf;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.beacon.BeaconMonitor;
import de.teldatix.android.eyeguidecf.content.ContentLoader;
import de.teldatix.android.eyeguidecf.content.PackType;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;
import de.teldatix.android.eyeguidecf.data.cache.BitmapCache;
import de.teldatix.android.eyeguidecf.data.cache.brand.Brand;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.licenses.License;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.resources.ExternalResource;
import de.teldatix.android.eyeguidecf.data.query.Stand;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.data.db.Database;
import de.teldatix.android.eyeguidecf.data.db.QueryBuilder;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.FontHelper;
import de.teldatix.android.eyeguidecf.util.PlistMap;
import de.teldatix.android.eyeguidecf.util.PushRegistration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;
import java.util.zip.ZipException;

/**
 * Single instance per process; it is recorded in the static field by initialize, so getInstance
 * returns null until onCreate has run.
 */
public final class EyeGuideCFApp extends MultiDexApplication {
    public static boolean debugEnabled;

    /** true until StartActivity has run the startup and opens the main activity */
    public static boolean startupPending = true;

    /**
     * Written only by initialize and onCreate; getInstance is synchronized on the class when
     * reading it.
     */
    private static EyeGuideCFApp instance;

    /**
     * URI host names used together with uriSchema; initialize fills each of them from a string
     * resource, so they are null until onCreate has run.
     */
    public String picsHost;
    public String imageHost;
    public String notesHost;
    public String catStartHost;
    public String handshakeHost;
    public String webviewHost;
    public String webdataHost;
    public String browserHost;
    public String wifiHost;
    public String linkedinAuthHost;
    public String mybookfairAuthHost;
    public String vmpSyncAuthHost;
    public String vmpAttendeeProfileAuthHost;
    public String favoritesHost;
    public String favoritesSyncHost;
    public String rssReaderHost;
    public String dbsearchHost;
    public String dbscanHost;
    public String favExportHost;
    public String settingsHost;
    public String uriSchema;
    public String companiesHost;
    public String themesTalksHost;
    public String companyAppointmentHost;
    public String hallHost;
    public String personHost;
    public String abstractsHost;
    public String licensesHost;
    public String jobsHost;
    public String productsHost;
    public String eccPackUser;
    public String eccPackPassword;
    /**
     * appDisplayName and packageName come from string resources in initialize, while appKeyPrefix
     * and appNameBase are set by loadConfigs from the URL config.
     */
    public String appDisplayName;
    public String packageName;
    public String appKeyPrefix;
    public String appNameBase;
    public String themesCompaniesHost;
    public boolean serviceRunning;
    public String calendarHost;
    public String favCalendarHost;
    /**
     * No-break space by default; loadConfigs replaces it with the config's hallStandSeparator when
     * that key is present and puts the no-break space back when it is absent.
     */
    public String hallStandSeparator = "\u00a0";
    public String brandHost;
    public String themesHost;
    public String updateCheckUrl;
    public String updateDownloadUrl;
    public String infoHost;
    public String themesProductsHost;
    public String themesVehiclesHost;
    public String themesJobsHost;
    public String talksHost;
    public String vehiclesHost;
    /**
     * Fixed default names for tabs and the callback host; nothing in this class reassigns them.
     */
    public String matchmakingTab = "matchmaking";
    public String chatTab = "chat";
    public String trackTab = "track";
    public String callbackHost = "callback";
    public String switchTabHost;

    /**
     * Set and read only through setActivityCallback and getActivityCallback; null until a caller
     * sets it.
     */
    private EgcfFragmentActivity.ShutdownReceiver mActivityCallback;

    /**
     * Built in initialize with a budget of one tenth of the maximum heap; cacheBitmap and
     * getCachedBitmap go through it, and reloadData empties it.
     */
    private BitmapCache bitmapCache;

    private SharedPreferences prefs;
    /**
     * Held only in memory, so it is lost when the process ends; it is set and read through
     * setSessionKey and getSessionKey.
     */
    private String sessionKey;


    /**
     * Its isUpdating state also decides isConfigLoaded.
     */
    private ContentLoader contentStore;
    /**
     * Main, URL and UI configs are loaded together by loadConfigs, and the push config is read in
     * the same pass. The beacon and geofencing configs are loaded lazily by their getters and are
     * cleared by loadConfigs so that the getters read them again.
     */
    private PlistMap uiConfig;
    private PlistMap urlConfig;
    private PlistMap mainConfig;
    private PlistMap pushConfig;
    private PlistMap beaconConfig;
    private PlistMap geofencingConfig;
    /**
     * True only when the update check URL came from a deep link, either directly in handleDeepLink
     * or from the stored kcheck_url preference; a URL taken from the URL config sets it to false.
     */
    private boolean updateCheckEnabled;

    /**
     * Feature flags set by detectEntityTypes from row counts; each one is false until that method
     * runs.
     */
    private boolean standsEnabled;
    private boolean talksEnabled;
    private boolean talksDataAvailable;
    private boolean ratingsEnabled;
    private boolean productsEnabled;
    private boolean vehiclesEnabled;
    // Brands == Trademarks
    private boolean brandsEnabled;
    private boolean jobsEnabled;
    private boolean licensesEnabled;
    private boolean personsEnabled;
    private boolean pressInfosEnabled;
    private boolean externalResourcesEnabled;

    /**
     * Counts VORTRAEGE rows using a NOT condition on FARBE against "null" and returns true when
     * the count is above zero; detectEntityTypes calls it only after the table is known to have
     * rows.
     */
    private boolean talksDbCompletelyOkay() {
        QueryBuilder qb = new QueryBuilder();
        qb.select();
        qb.selectCount();
        qb.from();
        qb.appendToken("VORTRAEGE");
        qb.where();
        qb.not();
        qb.qualifiedIsArg("VORTRAEGE", "FARBE", "null");
        long n = Database.getInstance().queryForLong(qb.toString(), null);
        return n > 0;
    }

    /**
     * Synchronized on the class, so a reader sees the value assigned during initialize.
     */
    public static synchronized EyeGuideCFApp getInstance() {
        return instance;
    }

    /**
     * Sets up the process state in a fixed order: prefs must exist before putBoolPref and before
     * configureStorage reads storageLocation, and the storage location is chosen before the bitmap
     * cache and services are set up.
     */
    private void initialize() {
        // Assigned first, so code reached from the rest of initialize can already call
        // getInstance.
        instance = this;

        // log uncaught exceptions, then hand them to the previous handler
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Wraps whatever handler was installed before: the exception is logged first and then
        // passed on, so the default crash behaviour still follows the logging.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                AppLogger.logException(throwable);
                previousHandler.uncaughtException(thread, throwable);
            }
        });

        uriSchema = getString(R.string.uri_schema);
        companiesHost = getString(R.string.uri_host_companies);
        themesHost = getString(R.string.uri_host_themes);
        themesCompaniesHost = getString(R.string.uri_host_themes_companies);
        themesTalksHost = getString(R.string.uri_host_themes_talks);
        themesProductsHost = getString(R.string.uri_host_themes_products);
        themesVehiclesHost = getString(R.string.uri_host_themes_vehicles);
        themesJobsHost = getString(R.string.uri_host_themes_jobs);
        talksHost = getString(R.string.uri_host_talks);
        companyAppointmentHost = getString(R.string.uri_host_company_appointment);
        hallHost = getString(R.string.uri_host_hall);
        productsHost = getString(R.string.uri_host_products);
        vehiclesHost = getString(R.string.uri_host_vehicles);
        jobsHost = getString(R.string.uri_host_jobs);
        licensesHost = getString(R.string.uri_host_licenses);
        personHost = getString(R.string.uri_host_person);
        abstractsHost = getString(R.string.uri_host_abstracts);
        dbsearchHost = getString(R.string.uri_host_dbsearch);
        notesHost = getString(R.string.uri_host_notes);

        webviewHost = getString(R.string.uri_host_webview);
        webdataHost = getString(R.string.uri_host_webdata);
        browserHost = getString(R.string.uri_host_browser);
        wifiHost = getString(R.string.uri_host_wifi);
        linkedinAuthHost = getString(R.string.uri_host_linkedin_auth);
        mybookfairAuthHost = getString(R.string.uri_host_mybookfair_auth);
        vmpSyncAuthHost = getString(R.string.uri_host_vmp_sync_auth);
        vmpAttendeeProfileAuthHost = getString(R.string.uri_host_vmp_attendee_profile_auth);

        favoritesHost = getString(R.string.uri_host_favorites);
        favoritesSyncHost = getString(R.string.uri_host_favorites_sync);
        getString(R.string.uri_host_arview);
        rssReaderHost = getString(R.string.uri_host_rss_reader);
        catStartHost = getString(R.string.uri_host_cat_start);
        handshakeHost = getString(R.string.uri_host_handshake);
        dbscanHost = getString(R.string.uri_host_dbscan);
        imageHost = getString(R.string.uri_host_image);
        settingsHost = getString(R.string.uri_host_settings);
        getString(R.string.uri_host_overview);
        calendarHost = getString(R.string.uri_host_calendar);
        favCalendarHost = getString(R.string.uri_host_fav_calendar);
        brandHost = getString(R.string.uri_host_brand);
        infoHost = getString(R.string.uri_host_info);
        switchTabHost = getString(R.string.uri_host_switchtab);
        favExportHost = getString(R.string.uri_host_fav_export);
        picsHost = getString(R.string.uri_host_pics);

        char cp[] = {'U', 'P', 'D', 'A', 'T', 'E', '_', 'U', 'S', 'E', 'R'};
        eccPackUser = String.valueOf(cp);

        char cp1[] = {'U', 'P', 'D', 'A', 'T', 'E', '_', 'S', 'E', 'C', 'R', 'E', 'T'};
        eccPackPassword = String.valueOf(cp1);

        packageName = getApplicationContext().getString(R.string.app_package_name);

        appDisplayName = getApplicationContext().getString(R.string.app_name);

        // The preferences file name is the package-name string resource plus "_prefs"; every pref
        // helper below works on this one file.
        prefs = getSharedPreferences(getString(R.string.app_package_name) + "_prefs", MODE_PRIVATE);

        contentStore = new ContentLoader();

        // Written under the raw key on every start, so the rotation hint flag is back to true
        // after each process start.
        putBoolPref("showRotationHint", true);

        // Example: a 256 MiB heap (268435456 bytes) gives a cacheSize of 26843545 bytes after the
        // integer division by 10.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int cacheSize = maxMemory / 10;

        AppLogger.info("maxMemory " + maxMemory + " Byte");
        AppLogger.info("cacheSize " + cacheSize + " Byte");

        logStorageInfo();

        configureStorage();

        bitmapCache = new BitmapCache(getApplicationContext(), cacheSize);

        // Initiate BLE Background service
        if (isBleSupported() && isBluetoothEnabled() && getBoolPrefOr("bleServiceEnabled", false)) {
            startBleService();
        }

        // A failure in font setup is logged and does not stop application startup.
        try {
            FontHelper.initialize(this);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /** Reads the update check/download URLs left in the preferences by a
     * deep link (each is consumed once) and falls back to the URL config.
     */
    private void loadUpdateUrls() {
        updateCheckUrl = null;
        updateDownloadUrl = null;

        if (prefs != null) {
            if (prefs.contains("kcheck_url")) {
                updateCheckUrl = prefs.getString("kcheck_url", null);
                prefs.edit().remove("kcheck_url").apply();
                this.updateCheckEnabled = true;
            }

            if (prefs.contains("kdownload_url")) {
                updateDownloadUrl = prefs.getString("kdownload_url", null);
                prefs.edit().remove("kdownload_url").apply();
            }
        }

        // When no stored value was found, the check URL falls back to the URL config's kcheck_url
        // and the check is marked as not enabled.
        if (updateCheckUrl == null) {
            updateCheckUrl = (String) this.urlConfig.get("kcheck_url");
            this.updateCheckEnabled = false;
        }

        if (updateDownloadUrl == null)
            updateDownloadUrl = (String) this.urlConfig.get("kdownload_url");
    }

    /**
     * Picks the storage location once and stores its ordinal under storageLocation; later starts
     * reuse the stored index, so the order of StorageLocation values must stay stable.
     */
    private void configureStorage() {
        int idx = getIntPref("storageLocation", -1);
        StorageManager.StorageLocation loc;

        // First run. Internal storage counts as low at or below 1 GiB (1073741824 bytes). Example:
        // 500 MB internal with 8 GB external gives SL_DATA_INTERNAL because internal is above 100
        // MiB. 50 MB internal with 4 GB external gives SL_ALL_EXTERNAL. 50 MB internal with 20 MB
        // external stays SL_DATA_INTERNAL because internal has more space. No external directory,
        // or more than 1 GiB internal, gives SL_ALL_INTERNAL.
        if (idx == -1) {
            long fsInternal = new File(getFilesDir().getAbsoluteFile()
                    .toString()).getFreeSpace();
            long fsExternal = 0;
            File external = getExternalFilesDir(null);

            if (external != null)
                fsExternal = new File(external.toString()).getFreeSpace();

            // low on internal storage, use external if available
            if (fsInternal <= 1024 * 1024 * 1024 && fsExternal != 0) {
                // don't unnecessarily put data on partially empty external SD
                if (fsInternal > 100 * 1024 * 1024
                        || fsInternal > fsExternal)
                    loc = StorageManager.StorageLocation.SL_DATA_INTERNAL;
                else
                    loc = StorageManager.StorageLocation.SL_ALL_EXTERNAL;
            } else {
                loc = StorageManager.StorageLocation.SL_ALL_INTERNAL;
            }

            AppLogger.info("Setting storage location to: " + loc.toString());
            setIntPref("storageLocation", loc.ordinal());
        } else {
            // The stored value is used as an index into values(), so it must be a valid ordinal of
            // StorageLocation.
            loc = StorageManager.StorageLocation.values()[idx];
            AppLogger.info("Storage location is: " + loc);
        }

        // Applied in both branches, so the StorageManager singleton has a location before any data
        // file is read.
        StorageManager.INSTANCE.setStorageLocation(loc);
    }

    /**
     * Returns null when the file is missing, and like loadOptionalPlist it differs only in the
     * logging it passes to readPlist; read or parse errors are thrown.
     */
    private PlistMap loadPlist(String nm, boolean allowInternal) throws Exception {
        return readPlist(nm, allowInternal, false);
    }

    /*
     * Fills the web tours URL template with app name, language and device
     * information.
     */
    private void applyWebToursUrl(String overrideUrl) {

        PlistMap um = getUrlConfig();
        String seedUrl = overrideUrl;

        // A non-null override is used as it is; otherwise the template comes from kwebtours_url,
        // and an empty or missing template leaves GuideConfig.empty unchanged.
        if (seedUrl == null)
            seedUrl = (String) um.get("kwebtours_url");

        if (!TextUtils.isEmpty(seedUrl)) {
            String app_id = Settings.Secure.getString(getApplicationContext()
                    .getContentResolver(), Settings.Secure.ANDROID_ID);

            // The id is URL-encoded here and again when DEVICE_UID is substituted. For an id of
            // only letters and digits both passes leave it unchanged, while any escaped character
            // would have its % escaped a second time.
            try {
                app_id = URLEncoder.encode(app_id, "UTF-8");
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }

            try {
                // NFM_CREDENTIALS is replaced with nothing, and the device model is the
                // manufacturer and model joined by a space, URL-encoded.
                GuideConfig.empty = seedUrl
                        .replace("$(NFM_CREDENTIALS)", "")
                        .replace("$(APP_NAME)", appNameBase)
                        .replace("$(LANGUAGE)", AppConfig.getLanguage())
                        .replace(
                                "$(DEVICE_MODEL)",
                                URLEncoder.encode(Build.MANUFACTURER + " "
                                        + Build.MODEL, "utf-8"))
                        .replace("$(DEVICE_UID)",
                                URLEncoder.encode(app_id, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                AppLogger.logException(e);
            }
        }
    }

    public boolean isStandsEnabled() {
        return standsEnabled;
    }

    public boolean isTalksDataAvailable() {
        return talksDataAvailable;
    }

    public boolean isTalksEnabled() {
        return talksEnabled;
    }

    public boolean isVehiclesEnabled() {
        return vehiclesEnabled;
    }

    /**
     * Any exception, including one raised by a missing config.plist when mainConfig.getString is
     * called on null, is logged, and the remaining steps of this pass are skipped. The order
     * inside matters: the URL config must be present for loadUpdateUrls, and appNameBase must be
     * set before applyWebToursUrl.
     */
    public void loadConfigs() {
        try {
            mainConfig = loadOptionalPlist("config.plist", false);
            urlConfig = loadOptionalPlist("urlconfig.plist", false);
            uiConfig = loadOptionalPlist("uicustom.plist", true);

            String hallStandSeparator = mainConfig.getString("hallStandSeparator");

            this.hallStandSeparator = hallStandSeparator == null
                    ? "\u00A0"
                    : hallStandSeparator;

            // Cleared so that getBeaconConfig and getGeofencingConfig read their files again after
            // new content has been installed.
            beaconConfig = null; // reset the beacon config
            geofencingConfig = null;

            pushConfig = loadPlist("push.plist", true);

            loadUpdateUrls();

            // Example: a kapp_name_base of "expo" gives appKeyPrefix "aexpo"; a missing key gives
            // "anull" through string concatenation.
            appNameBase = (String) this.urlConfig.get("kapp_name_base");
            appKeyPrefix = "a" + appNameBase;

            AnalyticsTracker.init(this);
            applyWebToursUrl(null);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Called after the content packs were installed or updated: drops what is still held in
     * memory from the previous content.
     */
    public void reloadData() {
        bitmapCache.clear();
    }

    /**
     * Sets each flag from whether its table has rows. talksDataAvailable is assigned only when
     * talks exist, so otherwise it keeps its earlier value.
     */
    public void detectEntityTypes() {
        this.standsEnabled = hasDataForClass(Stand.class);

        this.talksEnabled = hasDataForClass(Lecture.class);

        if (this.talksEnabled) {
            // talk data counts as available only if at least one talk has a FARBE value
            this.talksDataAvailable = talksDbCompletelyOkay();
        }

        // This Lecture class from the repository package is mapped to the BEWERTUNGEN table in
        // hasDataForClass, so it drives the ratings flag rather than the talks flag.
        this.ratingsEnabled = hasDataForClass(de.teldatix.android.eyeguidecf.core.data.repository.lecture.Lecture.class);
        this.productsEnabled = hasDataForClass(Product.class);
        this.vehiclesEnabled = hasDataForClass(Vehicle.class);
        this.brandsEnabled = hasDataForClass(Brand.class);
        this.jobsEnabled = hasDataForClass(Job.class);
        this.licensesEnabled = hasDataForClass(License.class);
        this.personsEnabled = hasDataForClass(PersonItem.class);
        this.pressInfosEnabled = hasDataForClass(PressInfo.class);
        this.externalResourcesEnabled = hasDataForClass(ExternalResource.class);
    }

    /**
     * Unlike the startup check in initialize, this one does not ask whether the Bluetooth adapter
     * is switched on.
     */
    public boolean isBleServiceEnabled() {
        return isBleSupported() && getBoolPrefOr("bleServiceEnabled", false);
    }

    /**
     * BluetoothManager and the BLE feature exist from API 18, so older devices report false
     * without querying the package manager.
     */
    public synchronized boolean isBleSupported() {
        return Build.VERSION.SDK_INT >= 18
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Uses BluetoothManager, which needs API 18; callers in this class reach it only after
     * isBleSupported has returned true.
     */
    @TargetApi(18)
    public synchronized boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        return (adapter != null) && adapter.isEnabled();
    }

    /**
     * Needs the three plists loaded by loadConfigs and no content update running; it returns false
     * during an update even when all three plists are set.
     */
    public boolean isConfigLoaded() {
        return mainConfig != null && urlConfig != null && uiConfig != null && !getContentStore().isUpdating();
    }

    /*
     * ConnectivityManager requires permission "ACCESS_NETWORK_STATE".
     */
    public synchronized boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null
                && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork
                .getType() == ConnectivityManager.TYPE_MOBILE)) {
            AppLogger.info("network available");
            return true;
        } else {
            AppLogger.info("network NOT available");
            return false;
        }
    }

    /**
     * The cast works on the boxed default when the key is absent, giving false.
     */
    public boolean isSideMenuEnabled() {
        return (Boolean) getMainConfig().optValue("sideMenuEnabled", false);
    }

    public boolean isUpdateCheckEnabled() {
        return updateCheckEnabled;
    }

    /**
     * Checks BLE support again itself, so direct callers do not need to check first.
     */
    public synchronized void startBleService() {
        if (isBleSupported()) {
            // Initiate BLE Background service
            BeaconMonitor.start2(getApplicationContext());
        }
    }

    /**
     * Only logs free space; no state changes. When external space reads as 0 or an exception
     * occurs, it also logs whether StorageManager reports the storage as mounted, and any error
     * from that call is logged as well.
     */
    public void logStorageInfo() {
        try {
            long fsInternal = new File(getFilesDir().getAbsoluteFile()
                    .toString()).getFreeSpace();
            long fsExternal = 0;
            File external = getExternalFilesDir(null);

            if (external != null)
                fsExternal = new File(external.toString()).getFreeSpace();

            AppLogger.info("free space: internal " + fsInternal + ", external "
                    + (external != null ? Long.toString(fsExternal)
                    : "unavailable"));


            if (fsExternal == 0) {
                try {
                    boolean r = StorageManager.INSTANCE.isStorageMounted();
                    AppLogger.info("isFullyAccessible: " + r);
                } catch (Exception e) {
                    AppLogger.info("isFullyAccessible failed: " + e.toString());
                }
            }
        } catch (Exception e) {
            AppLogger.info("cannot get free space: " + e.toString());

            try {
                boolean r = StorageManager.INSTANCE.isStorageMounted();
                AppLogger.info("isFullyAccessible: " + r);
            } catch (Exception ee) {
                AppLogger.info("isFullyAccessible failed: " + ee.toString());
            }
        }
    }

    public Boolean isPhotoButtonEnabled() {
        return (Boolean) getMainConfig().optValue("photoButtonEnabled", false);
    }

    public Boolean isPhotoEnabled() {
        return (Boolean) getMainConfig().optValue("photoEnabled", true);
    }

    /**
     * Counterpart of pauseServices. It restarts the beacon monitor only when BLE is supported and
     * the raw bleServiceEnabled preference is true, registers for push only when push is enabled,
     * and always registers the timed notifications.
     */
    public synchronized void resumeServices() {
        if (isBleSupported() && getBoolPrefOr("bleServiceEnabled", false))
            startBleService();

        if (AppConfig.isPushNotificationsEnabled()) {
            PushRegistration.register();
        }

        TimedNotificationManager.register();
    }

    public synchronized void stopBleService() {
        // Shutdown BLE Background service
        if (isBleSupported()) {
            BeaconMonitor.shutdown();
        }
    }

    /**
     * Stops the beacon monitor and the timed notifications; push registration is left in place.
     */
    public synchronized void pauseServices() {
        if (isBleSupported())
            stopBleService();

        TimedNotificationManager.unregister();
    }

    /**
     * Defaults to true while no main config is loaded, and also when the key is absent.
     */
    public boolean isSslCertificateCheckEnabled() {
        if (mainConfig == null)
            return true;

        return mainConfig.optBoolean("sslCertificateCheckEnabled", true);
    }

    /**
     * Returns false before the main config is loaded but true once it is loaded and lacks the key.
     */
    public boolean isInternalBrowserEnabled() {
        if (mainConfig == null)
            return false;

        return mainConfig.optBoolean("internalBrowserEnabled", true);
    }

    /**
     * The first bitmap stored under a name wins; a later call with the same name does not replace
     * it.
     */
    public void cacheBitmap(String name, Bitmap bmp) {
        if (this.getCachedBitmap(name) == null)
            bitmapCache.putBitmap(name, bmp);
    }

    /**
     * Reads the version-scoped key, so it pairs with putPrefString and not with putStringPref or
     * getRawPref.
     */
    public synchronized String getPrefString(String name) {
        return prefs.getString(scopedKey(name), null);
    }

    public Bitmap getCachedBitmap(String name) {
        return bitmapCache.getByName(name);
    }

    public DisplayMetrics getScreenMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * Uses the raw key, and the pairing writer is putStringSetPref.
     */
    public synchronized Set<String> getStringSetPref(String name) {
        return prefs.getStringSet(name, null);
    }

    public synchronized PlistMap getFallbackConfig() {
        return null;
    }

    /**
     * Needs the main config to be loaded; the mapLocalization string is passed to
     * GuideConfig.parseMode as it is.
     */
    public GuideConfig.GuideMode getMapLocalization() {
        return GuideConfig.parseMode(getMainConfig().getString("mapLocalization"));
    }

    public synchronized PlistMap getMainConfig() {
        return mainConfig;
    }

    public synchronized SharedPreferences getPrefs() {
        return prefs;
    }

    public String getPressImageUrl() {
        return getUrlFromConfig("pressimage_url");
    }

    public synchronized PlistMap getPushConfig() {
        return pushConfig;
    }

    public EgcfFragmentActivity.ShutdownReceiver getActivityCallback() {
        return mActivityCallback;
    }

    /**
     * Returns an empty array when the key is absent.
     */
    public String[] getThemeFavoriteRootIds() {
        return this.getMainConfig().getTypedArray("themeFavoriteRootIds", new String[0]);
    }

    /**
     * Calls super.onCreate before initialize, and both log lines bracket the whole setup so a
     * crash during startup can be placed in the log.
     */
    @Override
    public void onCreate() {
        AppLogger.info("EyeGuideCFApp::onCreate");
        super.onCreate();

        if (instance != null) {
            instance = this;
            AppLogger.info("WTF? static variable not null");
        }

        initialize();

        AppLogger.info("EyeGuideCFApp::onCreate done");
    }

    public synchronized PlistMap getUiConfig() {
        return uiConfig;
    }

    public synchronized PlistMap getUrlConfig() {
        return urlConfig;
    }

    public String getVehicleImageUrl() {
        return getUrlFromConfig("vehicleimage_url");
    }

    public boolean isBrandsEnabled() {
        return brandsEnabled;
    }

    public boolean isJobsEnabled() {
        return jobsEnabled;
    }

    public boolean isLicensesEnabled() {
        return licensesEnabled;
    }

    public boolean isPersonsEnabled() {
        return personsEnabled;
    }

    public boolean isPressInfosEnabled() {
        return pressInfosEnabled;
    }

    public boolean isProductsEnabled() {
        return productsEnabled;
    }

    public boolean isExternalResourcesEnabled() {
        return externalResourcesEnabled;
    }

    public boolean isRatingsEnabled() {
        return ratingsEnabled;
    }

    /**
     * Like loadPlist, but it tells readPlist that a missing file is expected, which only changes
     * the log level used.
     */
    private PlistMap loadOptionalPlist(String nm, boolean allowInternal) throws Exception {
        return readPlist(nm, allowInternal, true);
    }

    /**
     * Needs the URL config to be loaded; the value goes through resolveUrl.
     */
    private String getUrlFromConfig(String key) {
        return resolveUrl(getUrlConfig().getString(key));
    }

    /**
     * Null or empty input gives null. Otherwise every $(APP_NAME_BASE) is replaced with
     * appNameBase, which must be set by loadConfigs first, because replace rejects a null
     * replacement.
     */
    private String resolveUrl(String url) {

        if ((url == null) || url.isEmpty())
            return null;

        return url.replace("$(APP_NAME_BASE)", this.appNameBase);
    }

    /**
     * Writes under the version-scoped key; read it back with getPrefString.
     */
    public synchronized void putPrefString(String name, String value) {
        prefs.edit().putString(scopedKey(name), value).apply();
    }

    /**
     * Loaded lazily. A missing file leaves the field null, so each later call tries the file again
     * until it exists; errors are printed as stack traces rather than logged.
     */
    public synchronized PlistMap getBeaconConfig() {
        if (this.beaconConfig == null) {
            try {
                this.beaconConfig = loadPlist("beacon.plist", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return this.beaconConfig;
    }

    /**
     * The geofences and their notifications (geofencing.plist, localized), read when first asked
     * for; null without such a file.
     */
    public synchronized PlistMap getGeofencingConfig() {
        // A missing file or a failed read leaves the field null, so the next call retries.
        if (this.geofencingConfig == null) {
            try {
                this.geofencingConfig = loadPlist("geofencing.plist", true);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }

        return this.geofencingConfig;
    }

    public synchronized String getRawPref(String name) {
        return prefs.getString(name, null);
    }

    public String getExhibitorLogoUrl() {
        return getUrlFromConfig("exhibitorlogo_url");
    }

    /**
     * Removes the version-scoped key; removeRawPref removes the key exactly as given.
     */
    public synchronized void removePref(String name) {
        prefs.edit().remove(scopedKey(name)).apply();
    }

    public synchronized void removeRawPref(String name) {
        prefs.edit().remove(name).apply();
    }

    public void setSessionKey(String key) {
        this.sessionKey = key;
    }

    /**
     * Asks StorageManager for the data file and, when it exists, parses its text into a new
     * PlistMap. A missing file always gives null, and allowFileNotFound only decides between the
     * error and info log lines. Read or parse failures propagate to the caller.
     */
    private PlistMap readPlist(String nm, boolean allowInternal,
                               boolean allowFileNotFound) throws Exception {

        File f = StorageManager.INSTANCE.getDataFile(nm, false, allowInternal);
        PlistMap config = new PlistMap();

        if (f.exists()) {
            AppLogger.info("reading config file " + nm);
            config.load(StorageManager.INSTANCE.readText(f), true);
            AppLogger.info("config file read: " + nm);
        } else {
            if (allowFileNotFound) {
                AppLogger.error("config file " + f.getAbsolutePath()
                        + " does not exist.");
            } else {
                AppLogger.info("config file " + f.getAbsolutePath()
                        + " does not exist.");
            }

            return null;
        }

        return config;
    }

    public synchronized ContentLoader getContentStore() {
        return contentStore;
    }

    /**
     * Looks up a string resource by name at run time and returns the name itself when no such
     * resource exists or the lookup fails.
     */
    public String resolveStringResource(String name) {
        try {
            int id = getResources().getIdentifier(name, "string",
                    getPackageName());

            if (id != 0)
                return getString(id);
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        return name;
    }

    /**
     * Scopes the name first and then writes it with putBoolPref, which uses the key as given; read
     * it back with getBoolPref.
     */
    public synchronized void setBoolPref(String name, boolean value) {
        putBoolPref(scopedKey(name), value);
    }

    /**
     * The long, string, int and boolean setters below all write under the key exactly as given and
     * commit asynchronously with apply.
     */
    public synchronized void setLongPref(String name, long value) {
        prefs.edit().putLong(name, value).apply();
    }

    public synchronized void putStringPref(String name, String value) {
        prefs.edit().putString(name, value).apply();
    }

    public synchronized void setIntPref(String name, int value) {
        prefs.edit().putInt(name, value).apply();
    }

    public synchronized void putBoolPref(String name, boolean value) {
        prefs.edit().putBoolean(name, value).apply();
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Applies query parameters in order. A reset comes first, so values stored later in this call
     * survive the clear. Update URLs take effect at once and are also saved as kcheck_url and
     * kdownload_url for loadUpdateUrls to consume on the next config load. Kiosk and tracking
     * values are stored under raw keys.
     */
    public void handleDeepLink(Uri uri) {
        // Reset all prefs?
        if (uri.getQueryParameter("reset") != null) {
            // Clears the content initialization state, the beacon monitor's stored state and every
            // key in this preferences file, scoped and raw alike.
            contentStore.resetInitialized();
            BeaconMonitor.clearPrefs();
            prefs.edit().clear().apply();
        }

        String url = uri.getQueryParameter("updateCheckURL");

        if (url != null) {
            updateCheckUrl = url;
            this.updateCheckEnabled = true;
        }

        url = uri.getQueryParameter("updateDownloadURL");

        if (url != null) {
            updateDownloadUrl = url;
        }

        // Calls applyWebToursUrl with the given URL as the template, which needs appNameBase to be
        // set already.
        url = uri.getQueryParameter("updateSyncURL");

        if (url != null) {
            applyWebToursUrl(url);
        }

        // Stored even when push is off; in that case only a toast warns, and no test-device
        // registration is made.
        url = uri.getQueryParameter("testDevice");

        if (url != null) {
            putStringPref("fcmTestDevice", url);

            if (AppConfig.isPushNotificationsEnabled()) {
                PushRegistration.registerTestDevice();
            } else {
                Toast.makeText(getApplicationContext(), R.string.notifications_disabled_warning, Toast.LENGTH_LONG).show();
            }
        }

        // Check for kiosk mode timeout
        String timeoutStr = uri.getQueryParameter("kioskTimeout");

        // Example: kioskTimeout=300 stores 300L; a value that is not a number is dropped, and any
        // earlier stored value stays.
        if (timeoutStr != null) {
            try {
                setLongPref("kioskTimeout", Long.parseLong(timeoutStr));
            } catch (NumberFormatException e) {
                // Ignore
            }
        }

        timeoutStr = uri.getQueryParameter("kioskAdTimeout");

        if (timeoutStr != null) {
            try {
                setLongPref("kioskAdTimeout", Long.parseLong(timeoutStr));
            } catch (NumberFormatException e) {
                // Ignore
            }
        }

        url = uri.getQueryParameter("kioskAdSpec");

        if (url != null) {
            putStringPref("kioskAdSpec", url);
        }

        url = uri.getQueryParameter("kioskTopBannerId");

        if (url != null) {
            putStringPref("kioskTopBannerId", url);
        }

        url = uri.getQueryParameter("kioskTopBannerDestination");

        if (url != null) {
            putStringPref("kioskTopBannerDestination", url);
        }

        url = uri.getQueryParameter("kioskHome");

        if (url != null) {
            putStringPref("kioskHome", url);
        }

        url = uri.getQueryParameter("customTrackingId");

        if (url != null) {
            putStringPref("customTrackingId", url);
        }

        // Uses one editor for both URLs, so they are committed together; the values written are
        // the fields set above from the same parameters.
        SharedPreferences.Editor editor = prefs.edit();

        if (uri.getQueryParameter("updateCheckURL") != null)
            editor.putString("kcheck_url", updateCheckUrl);

        if (uri.getQueryParameter("updateDownloadURL") != null)
            editor.putString("kdownload_url", updateDownloadUrl);

        editor.apply();
    }

    public String getProductImageUrl() {
        return getUrlFromConfig("productimage_url");
    }

    /**
     * Builds a count query on the table that belongs to the given class and returns true when at
     * least one row exists. Each class passed in needs its own branch, because no other table name
     * is appended.
     */
    private boolean hasDataForClass(java.lang.Class<?> theClass) {
        boolean result = false;

        QueryBuilder qb = new QueryBuilder();

        qb.select();
        qb.selectCount();
        qb.from();

        if (theClass == Lecture.class) {
            qb.appendToken("VORTRAEGE");
        } else if (theClass == de.teldatix.android.eyeguidecf.core.data.repository.lecture.Lecture.class) {
            qb.appendToken("BEWERTUNGEN");
        } else if (theClass == Product.class) {
            qb.appendToken("PRODUKTE");
        } else if (theClass == Vehicle.class) {
            qb.appendToken("FAHRZEUGE");
        } else if (theClass == Brand.class) {
            qb.appendToken("MARKEN");
        } else if (theClass == Job.class) {
            qb.appendToken("JOBS");
        } else if (theClass == License.class) {
            qb.appendToken("LIZENZEN");
        } else if (theClass == PersonItem.class) {
            qb.appendToken("PERSONEN");
        } else if (theClass == PressInfo.class) {
            qb.appendToken("PRESSEINFOS");
        } else if (theClass == ExternalResource.class) {
            qb.appendToken("EXTERNE_RESSOURCEN");
        } else if (theClass == Stand.class) {
            qb.appendToken("STAENDE");
        }

        long n = Database.getInstance().queryForLong(qb.toString(), null);
        result = n > 0;

        return result;
    }

    public Integer getIntResource(int resourceId) {
        return getResources().getInteger(resourceId);
    }

    public synchronized String getPrefStringOr(String name, String or) {
        return prefs.getString(name, or);
    }

    /**
     * Appends an underscore and the major version to the key. Example: with a major version of 3,
     * "foo" becomes "foo_3", so scoped values written under an older major version are no longer
     * read.
     */
    public String scopedKey(String name) {
        return name + "_" + CommonUtils.majorVersion();
    }

    public synchronized Boolean getBoolPref(String name, boolean defValue) {
        return getBoolPrefOr(scopedKey(name), defValue);
    }

    /**
     * A value stored under another type raises ClassCastException. The raw key is then removed and
     * the default returned, so the next read finds no stored value. getLongPref and getIntPref
     * below handle a type mismatch the same way.
     */
    public synchronized Boolean getBoolPrefOr(String name, Boolean value) {
        Boolean result;

        try {
            result = prefs.getBoolean(name, value);
        } catch (ClassCastException e) {
            AppLogger.info("Setting type mismatch " + name + " resetting to default");
            removeRawPref(name);
            result = value;
        }

        return result;
    }

    public synchronized long getLongPref(String name, long value) {
        long result;

        try {
            result = prefs.getLong(name, value);
        } catch (ClassCastException e) {
            AppLogger.info("Setting type mismatch " + name + " resetting to default");
            removeRawPref(name);
            result = value;
        }

        return result;
    }

    public synchronized int getIntPref(String name, int value) {
        int result;

        try {
            result = prefs.getInt(name, value);
        } catch (ClassCastException e) {
            AppLogger.info("Setting type mismatch " + name + " resetting to default");
            removeRawPref(name);
            result = value;
        }

        return result;
    }

    public synchronized void putStringSetPref(String name, Set<String> value) {
        prefs.edit().putStringSet(name, value).apply();
    }

    /**
     * The installed version of the pack type, as a decimal string.
     */
    public synchronized String toIdString(PackType pt) {
        return Long.toString(ContentLoader.getInstalledVersion(pt));
    }

    /**
     * Opens the asset named srcName plus ".zip" and unpacks it into destPath through
     * StorageManager.
     */
    public synchronized void extractAssetZip(String srcName, File destPath) throws IOException {
        InputStream asset = this.getAssets().open(srcName + ".zip");

        try {
            StorageManager.INSTANCE.unzip(asset, destPath);
        } catch (IOException e) {
            // An IOException whose top frame is AssetManager.readAsset is rethrown as
            // ZipException, so callers can tell a failure while reading the asset apart from other
            // IO errors; everything else is rethrown unchanged.
            if (e.getStackTrace() != null
                    && e.getStackTrace().length > 0
                    && e.getStackTrace()[0]
                    .toString()
                    .startsWith(
                            "android.content.res.AssetManager.readAsset"))
                throw new ZipException("IOException in readAsset");

            throw e;
        }

        return;
    }

    public void setActivityCallback(EgcfFragmentActivity.ShutdownReceiver callback) {
        mActivityCallback = callback;
    }

    /**
     * Starts the task with AsyncTask.execute, which must be called on the main thread.
     */
    public <Params, Progress, Result> void executeTask(AsyncTask<Params, Progress, Result> task, Params... params) {
        task.execute(params);
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }


}
