/*
 * Keeps the app's bundled content packs (database, pictures, web) installed in versioned
 * directories, and coordinates four kinds of background work: first-run extraction from assets,
 * fetching the server's pack list, checking for a newer app version, and downloading and swapping
 * in updated packs. Each kind has its own task field, listener set and lock; adding a listener
 * starts the task if none is running, and the task clears its field and notifies that set when it
 * ends. Every task runs on AsyncTask's serial executor, so they never overlap. After extraction or
 * an update, restartApp reloads configuration and data so the rest of the app sees the new
 * content.
 */
package de.teldatix.android.eyeguidecf.content;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.BaseDialogActivity;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.data.sync.AppointmentDb;
import de.teldatix.android.eyeguidecf.data.sync.DownloadDb;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.geofence.GeofenceRegistrar;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.HttpHelper;
import de.teldatix.android.eyeguidecf.util.HttpResult;
import de.teldatix.android.eyeguidecf.util.OperationCallback;
import de.teldatix.android.eyeguidecf.util.PlistMap;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Abstraction of content Loading and Updating
 * <p/>
 * Initialization task to extract all content from assets
 * Update task to download, unpack and replace content
 */
public final class ContentLoader {

    /**
     * Guards initListeners, initTask and the initialized flag; register, notify and remove
     * operations take it.
     */
    private final ReentrantLock initLock    = new ReentrantLock();
    /**
     * Guards listListeners and listTask.
     */
    private final ReentrantLock listLock    = new ReentrantLock();
    /**
     * Guards versionListeners; the version task's own field is cleared before this lock is taken.
     */
    private final ReentrantLock versionLock = new ReentrantLock();
    /**
     * Guards updateListeners and the start of a new updateTask.
     */
    private final ReentrantLock updateLock  = new ReentrantLock();

    /**
     * Set to true as soon as the init task is scheduled, not when it succeeds; notifyInitFailed
     * sets it back to false so a later addInitListener schedules the task again.
     */
    private boolean initialized = false;

    /**
     * Listener sets: a HashSet means registering the same callback twice still notifies it once.
     */
    private HashSet<PackCallback.FailureCallback> initListeners   = new HashSet<>();
    private HashSet<PackCallback.ResultCallback> versionListeners = new HashSet<>();
    private HashSet<PackCallback.ListCallback> listListeners  = new HashSet<>();
    private HashSet<PackCallback.ErrorCallback> updateListeners = new HashSet<>();

    /**
     * Each task field is non-null while that task is queued or running; the notify methods reset
     * it to null so the next add or start creates a fresh task.
     */
    private InitTask initTask;
    private ContentListTask listTask;
    private VersionCheckTask versionTask;
    private UpdateTask updateTask;

    public static String getContentLanguage() {
        // Databases ship per language only when a localized database is present; otherwise English
        // content is used.
        return (StorageManager.INSTANCE.hasLocalizedDatabase()) ? StorageManager.INSTANCE.getDeviceLanguage() : "en";
    }

    /**
     * Rebuilds in-memory state after content on disk has changed. Order matters: configs and the
     * dialog warm-up come first, the database connection is closed and caches reset before the
     * download and appointment databases refresh and reloadData reads the new files.
     */
    private static void restartApp() {
        EyeGuideCFApp.getInstance().loadConfigs();
        BaseDialogActivity.warmUp();

        // a new connection, on which releaseResources attaches the favourites database again
        DataStore.INSTANCE.close();
        releaseResources();

        DownloadDb.getInstance().refresh();
        AppointmentDb.getInstance().refresh();

        EyeGuideCFApp.getInstance().reloadData();

        // The background service flag follows whether a word list exists in the freshly loaded
        // content.
        boolean available = CommonUtils.isWordlistAvailable();
        EyeGuideCFApp.getInstance().serviceRunning = available;
        EyeGuideCFApp.getInstance().detectEntityTypes();
    }

    private static void releaseResources() {
        SyncManager.getInstance().resetCache();
    }

    public static void initAppState() {
        // Registers geofences by connecting a new registrar to the application context.
        GeofenceRegistrar registrar = new GeofenceRegistrar();
        registrar.connect(EyeGuideCFApp.getInstance());
    }

    /**
     * Returns true as soon as any real pack type has a bundled version above the installed one, or
     * has lost its directory. For example, with bundled 5 and installed 3 for pictures, the check
     * stops there without looking at web.
     */
    public static boolean needsUpdate() {
        for (PackType type : PackType.values()) {
            if (type == PackType.UNDEFINED)
                continue;
            long iver = getInstalledVersion(type);
            if (getBundledVersion(type) > iver || !getDirectory(type).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extract pictures zip from assets
     */
    private static void installPictures() throws IOException {
        // The asset base name doubles as the pack name, so getTypeByName("pics") maps back to
        // PICTURES.
        installContent(PackType.PICTURES, "pics");
    }

    /**
     * Extract web zip from assets
     */
    private static void installWeb() throws IOException {
        installContent(PackType.WEB, "web");
    }

    // maps a package name to its type
    public static PackType getTypeByName(String packname) {
        // These names must match the package names the server sends, because UpdateTask skips any
        // item that maps to UNDEFINED.
        if (packname.equals("data"))
            return PackType.DATABASE;
        else if (packname.equals("pics"))
            return PackType.PICTURES;
        else if (packname.equals("web"))
            return PackType.WEB;
        else
            return PackType.UNDEFINED;
    }

    public static long getBundledVersion(PackType type) {
        // The bundled versions come from string resources and are parsed on each call; a value
        // that is not numeric throws NumberFormatException. UNDEFINED falls through to 0.
        switch (type) {
            case DATABASE:
                return Long.parseLong(EyeGuideCFApp.getInstance().getString(R.string.app_initial_db_ver));
            case PICTURES:
                return Long.parseLong(EyeGuideCFApp.getInstance().getString(R.string.app_initial_pics_ver));
            case WEB:
                return Long.parseLong(EyeGuideCFApp.getInstance().getString(R.string.app_initial_web_ver));
        }
        return 0;
    }

    /**
     * create a .nomedia file to hide media folder from the media manager apps
     */
    private void createNoMediaFile() {
        // The marker lives at the storage root, so it covers every pack directory under it; it is
        // written only once.
        File media = new File(StorageManager.INSTANCE.getStorageRoot(), ".nomedia");
        if (!media.exists()) {
            try {
                StorageManager.INSTANCE.writeStringUtf8(media, "nomedia", false);
            } catch (Exception ex) {
                AppLogger.logSourceException(ContentLoader.class, ex);
            }
        }
    }

    /**
     * Extract database zip from assets
     */
    private static void installDatabase() throws IOException {
        // make sure no connections are open before extracting
        DataStore.INSTANCE.close();
        // extract if necessary
        installContent(PackType.DATABASE, "data");
    }

    /**
     * A null URL makes uploadCrashReports read the target from urlconfig.plist.
     */
    public void sendCrashReports() {
        uploadCrashReports(null);
    }

    /**
     * queryable status of the loader, true if update is in progress
     */
    public synchronized boolean isUpdating() {
        // True from startUpdate until notifyUpdateFinished or notifyUpdateFailed clears the field,
        // including while the cleanup step runs.
        return updateTask != null;
    }

    public static String getDirName(PackType type, boolean withLanguage) {
        String dirName = "";
        switch (type) {
            case DATABASE:
                dirName = "data";
                break;
            case PICTURES:
                dirName = "pics";
                break;
            case WEB:
                dirName = "web";
                break;
        }
        // With the language suffix and a German default locale, PICTURES gives "pics_de"; without
        // it, "pics", which is also the preference key for the installed version.
        return (withLanguage) ? dirName + "_" + Locale.getDefault().getLanguage() : dirName;
    }

    public static long getInstalledVersion(PackType type) {
        // The installed version is stored as a string preference under the pack's directory name;
        // a missing preference counts as version 0.
        String res = EyeGuideCFApp.getInstance().getPrefStringOr(getDirName(type, false), null);
        return (res != null) ? Long.parseLong(res) : 0;
    }

    public static File getDirectory(PackType type) {
        // Each pack's versions live as numbered subdirectories of the directory returned here.
        switch (type) {
            case DATABASE:
                return StorageManager.INSTANCE.getDataDir();
            case PICTURES:
                return StorageManager.INSTANCE.getPicsRootDir();
            case WEB:
                return StorageManager.INSTANCE.getWebBaseDir();
            case UNDEFINED:
                break;
        }
        return null;
    }

    private static void setInstalledVersion(PackType type, long version) {
        // Stored as a string so getInstalledVersion can read it back with getPrefStringOr and
        // parse it.
        EyeGuideCFApp.getInstance().putStringPref(getDirName(type, false), Long.toString(version));
    }

    private static void installContent(PackType type, String baseName) throws IOException {
        // Example: installed 3, bundled 5 means the assets are extracted into <packdir>/5, the
        // preference becomes 5, and <packdir>/3 is deleted. When the versions are equal,
        // extraction happens only if the pack directory is missing, and nothing is deleted.
        long iver = getInstalledVersion(type);
        long bver = getBundledVersion(type);
        // The preference is written only after extraction returns, so an exception during
        // extraction leaves the old version recorded and the next init tries again.
        if (bver > iver || !getDirectory(type).exists()) {
            //autoswitch to press during update, the updater will then load the press version
            if (EyeGuideCFApp.getInstance().getPrefStringOr("pressVersion", "false").equals("true")) {
                // The flag set here is what UpdateTask.isPressVersion reads to decide on the "p"
                // suffixed directories.
                EyeGuideCFApp.getInstance().putStringPref("switchToPressVersion", "true");
            }

            // new version available or content dir has been deleted, extract from assets
            File root = new File(getDirectory(type), Long.toString(bver));
            // The return value of mkdirs is not checked; if the directory can't be created,
            // extraction reports the failure.
            root.mkdirs();
            EyeGuideCFApp.getInstance().extractAssetZip(baseName, root);

            setInstalledVersion(type, bver);
            // remove old version if it has changed
            if (iver != bver)
                StorageManager.INSTANCE.deleteDirectory(new File(getDirectory(type), Long.toString(iver)));
        }
    }

    /**
     * Reset the initialized flag
     */
    public void resetInitialized() {
        // Only lets the next addInitListener start a new init task; it does not cancel one that is
        // running.
        initialized = false;
    }

    /**
     * add initialization listener, starts the init task if not yet initialized
     *
     * @param listener notified when the task ends
     */
    public void addInitListener(PackCallback.FailureCallback listener) {
        // Three outcomes: already initialized and no task pending means the listener is told at
        // once; already initialized with a task queued or running means it waits for that task;
        // not initialized means it is queued and a task is scheduled.
        initLock.lock();
        if (initialized) {
            AppLogger.info("already initialized");
            if (listener != null) {
                // notifyInitFinished sets initTask to null, so null here means the last init
                // finished successfully.
                if (initTask == null || initTask.getStatus() == AsyncTask.Status.FINISHED)
                    // initTask finished, either from previous or from now
                    listener.onFinished();
                else
                    initListeners.add(listener);
            }
        } else {
            AppLogger.info("starting InitTask");

            if (listener != null)
                initListeners.add(listener);
            // Set before the task runs so that a second caller arriving during extraction only
            // joins the listener set instead of starting another task.
            initialized = true;
            // On failure notifyInitFailed has already nulled initTask, so a retry always gets a
            // new AsyncTask; an AsyncTask instance can run only once.
            if (initTask == null) {
                initTask = new InitTask();
                executeSerially(initTask);
            }
        }
        initLock.unlock();
    }

    public void addListListener(PackCallback.ListCallback listener) {
        // All callers that arrive while a list fetch is pending share one request and receive the
        // same result.
        listLock.lock();

        if (listener != null)
            listListeners.add(listener);
        if (listTask == null) {
            listTask = new ContentListTask();
            executeSerially(listTask);
        }

        listLock.unlock();
    }

    public void addVersionListener(PackCallback.ResultCallback listener) {
        // Same sharing rule as the list: one version check serves every listener registered before
        // it reports.
        versionLock.lock();

        if (listener != null)
            versionListeners.add(listener);
        if (versionTask == null) {
            versionTask = new VersionCheckTask();
            executeSerially(versionTask);
        }

        versionLock.unlock();
    }

    /**
     * add a listener to the running updateTask
     *
     * @param listener listen for oncoming progress
     * @return false if no update is running
     */
    public boolean tryAddUpdateListener(PackCallback.ErrorCallback listener) {
        // Joins an update that is already running without starting one; a caller that gets false
        // must call startUpdate instead.
        boolean ret = false;
        updateLock.lock();
        if (updateTask != null) {
            ret = true;
            updateListeners.add(listener);
        }
        updateLock.unlock();

        return ret;
    }

    public void startUpdate(PackCallback.ErrorCallback listener, List<PackInfo> items) {
        // If an update is already running, the listener joins it and the given items are ignored.
        updateLock.lock();

        if (listener != null)
            updateListeners.add(listener);

        //If not running, start download of packages
        if (updateTask == null) {
            // pause services and shut down the activity
            EyeGuideCFApp.getInstance().pauseServices();
            // The broadcast asks the activity to close before files it uses are replaced.
            AppLogger.info("sending EYEGUIDECFACTIVITY_SHUTDOWN");
            LocalBroadcastManager.getInstance(EyeGuideCFApp.getInstance().getApplicationContext()).sendBroadcast(
                    new Intent("EYEGUIDECFACTIVITY_SHUTDOWN"));

            // close data store to enable overwriting data database
            DataStore.INSTANCE.close();

            // The items list is kept by the task and read again in onPostExecute and
            // cleanupArtifacts.
            updateTask = new UpdateTask(items);
            executeSerially(updateTask);
        }

        updateLock.unlock();
    }

    /**
     * Safe to call with any callback type: removing from a set that never held it does nothing.
     * Each set is touched under its own lock, so no two locks are held at once.
     */
    public void removeListener(PackCallback listener) {
        initLock.lock();
        initListeners.remove(listener);
        initLock.unlock();

        listLock.lock();
        listListeners.remove(listener);
        listLock.unlock();

        versionLock.lock();
        versionListeners.remove(listener);
        versionLock.unlock();

        updateLock.lock();
        updateListeners.remove(listener);
        updateLock.unlock();
    }

    /**
     * Only start a new task if the previous task has stopped executing.
     */
    protected final void executeSerially(AsyncTask task, Object... args) {
        // SERIAL_EXECUTOR is shared by the whole process, so these tasks also queue behind any
        // other AsyncTask started with it, and each starts only after the one before it has
        // finished.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, args);
    }

    /**
     * Prepares local storage and extracts packages from assets
     * if newer than the installed versions.
     */

    private final class InitTask extends AsyncTask<Object, Integer, Object> {

        /**
         * Init progress is reported as steps, not percent. If PackType holds only the four values
         * used here, stepCount is 3 + 2 = 5 and stepSize is 100 / 5 = 20.
         */
        private final PackCallback.Phase phase = PackCallback.Phase.INIT;
        // number of "stepSize"s until completion
        private final int stepCount = (PackType.values().length - 1 /*ignore UNDEFINED*/) + 2;
        // define sensible chunk size based to account for starting and finalizing tasks
        private final int stepSize = 100 / stepCount;

        /**
         * Update progress listeners
         *
         * @param state current percentage of completion
         */
        private void publishInitProgress(int state) {
            // Publishing happens only for listeners whose isCanceled returns true, once per such
            // listener.
            initLock.lock();
            for (PackCallback.FailureCallback listener : initListeners) {
                if (listener.isCanceled()) {
                    publishProgress(state);
                }
            }
            initLock.unlock();
        }

        /**
         * Forcing all installed versions to 0 makes installContent see bundled > installed for
         * each pack and extract everything again.
         */
        void resetInstalledVersions() {
            // reset if the data dir is missing to fully restore data from bundle
            if (!StorageManager.INSTANCE.hasStoredFiles()) {
                setInstalledVersion(PackType.DATABASE, 0);
                setInstalledVersion(PackType.PICTURES, 0);
                setInstalledVersion(PackType.WEB, 0);
            }
        }

        /**
         * Runs in the background and returns either null on success or the exception that stopped
         * the chain; onPostExecute on the main thread decides what to report.
         */
        @Override
        protected Object doInBackground(Object... params) {
            try {
                AppLogger.info("InitTask::doInBackground");
                // With stepSize 20, the published values are 0, 20, 40, 60 and 80 before each
                // stage, and accu ends at 100 without being published.
                int accu = advanceProgress(0);

                // update in any case if no stored version
                resetInstalledVersions();

                // create .nomedia file
                createNoMediaFile();
                accu = advanceProgress(accu);

                // The database comes first because installDatabase closes the DataStore connection
                // before overwriting its files.
                installDatabase();
                accu = advanceProgress(accu);

                installPictures();
                accu = advanceProgress(accu);

                installWeb();
                accu = advanceProgress(accu);

                sendCrashReports();
                accu = advanceProgress(accu);

                AppLogger.info("InitTask::doInBackground done");
            } catch (Exception ex) {
                // When the device is out of storage, neither logging nor a startup crash dump is
                // attempted.
                if (!AppLogger.isNoSpaceError(ex)) {
                    try {
                        AppLogger.logSourceException(InitTask.class, ex);
                        // The $(NAME) placeholder is replaced per file by uploadFiles.
                        uploadCrashReports(AppUriBuilder.eccPackUrl("getDumps.php?name=$(NAME)startup_"));
                    } catch (Exception ignore) {
                    }
                }
                // Returning the exception instead of throwing hands it to onPostExecute, where
                // notifyInitFailed reports it.
                return ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread. restartApp is only attempted when extraction succeeded, and
            // a failure inside it is still reported to listeners as an init failure.
            if (result != null && result instanceof Exception) {
                notifyInitFailed((Exception) result);
            } else {
                try {
                    ContentLoader.restartApp();
                } catch (Throwable ex) {
                    // Low storage and native library load errors are reported to listeners but not
                    // logged as source exceptions.
                    if (!AppLogger.isNoSpaceError(ex) && !AppLogger.isBadNativeLibraryError(ex))
                        AppLogger.logSourceException(ContentLoader.class, ex);
                    notifyInitFailed(ex);
                    return;
                }
                notifyInitFinished();
            }
        }

        /**
         * Publishes the current value, then returns the next one, so each call marks the start of
         * a stage.
         */
        int advanceProgress(int accu) {
            publishInitProgress(accu);
            return accu + stepSize;
        }

        private void notifyInitFinished() {
            initLock.lock();
            // Clearing initTask under the lock lets addInitListener treat the task as finished and
            // call new listeners directly.
            initTask = null;
            for (PackCallback.FailureCallback listener : initListeners) {
                listener.onFinished();
            }
            initLock.unlock();
        }

        private void notifyInitFailed(Throwable ex) {
            initLock.lock();
            initTask = null;
            // Resetting the flag lets the next addInitListener schedule a fresh init instead of
            // waiting on a dead task.
            initialized = false;
            for (PackCallback.FailureCallback listener : initListeners) {
                listener.onFailed(ex);
            }
            initLock.unlock();
        }

        /**
         * update per task, not per step
         *
         * @param initProgressState count
         */
        @Override
        protected void onProgressUpdate(Integer... initProgressState) {
            // The step count goes out as the maximum and the value as the current state, with no
            // pack item attached.
            initLock.lock();
            for (PackCallback.FailureCallback listener : initListeners) {
                listener.onStateChanged(null, phase, stepCount, initProgressState[0]);
            }
            initLock.unlock();
        }
    }

    /**
     * Fetches the package list and reports the result to the list listeners
     */

    private final class ContentListTask extends AsyncTask<Object, Integer, Object> {

        /**
         * Clearing listTask before notifying means a listener that re-registers from its callback
         * starts a new fetch.
         */
        private void notifyListListeners(String message, List<PackInfo> packages) {
            listLock.lock();
            listTask = null;
            for (PackCallback.ListCallback listener : listListeners)
                listener.onListLoaded(message, packages);
            listLock.unlock();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Pending crash reports are uploaded before each fetch; the pack list itself comes
            // from PackManager.
            try {
                sendCrashReports();
                PackManager mgr = PackManager.getInstance();
                return mgr.fetchPackList();
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Either the exception or the list comes back through the same Object result; the type
            // test chooses the callback.
            if (result != null && result instanceof Exception)
                notifyListError((Exception) result);
            else {
                List<PackInfo> list = (List<PackInfo>) result;
                // The first pack's text is used as the message for the whole list; an empty or
                // null list yields an empty message and a null list.
                if (list != null && list.size() > 0)
                    notifyListListeners(list.get(0).getText(), list);
                else
                    notifyListListeners("", null);
            }
        }

        private void notifyListError(Exception ex) {
            listLock.lock();
            listTask = null;
            for (PackCallback.ListCallback listener : listListeners)
                listener.onListFailure(ex);
            listLock.unlock();
        }
    }

    /**
     * check whether a newer app version is available
     */

    private final class VersionCheckTask extends AsyncTask<Object, Integer, Object> {

        private void notifyVersionError(Exception ex) {
            // Cleared before the listeners run, so a listener that adds itself again starts a new
            // check.
            versionTask = null;
            versionLock.lock();
            for (PackCallback.ResultCallback listener : versionListeners) {
                listener.onResultFailure(ex);
            }
            versionLock.unlock();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Returns Boolean on a successful check, null when the server answered without a
            // usable version, or the exception.
            boolean newVersion = false;
            StringBuffer response = new StringBuffer();
            try {
                sendCrashReports();
                PackageManager manager = EyeGuideCFApp.getInstance().getPackageManager();
                // Flag 0 asks for basic package info only; versionCode is the value sent to the
                // server and compared.
                PackageInfo info = manager.getPackageInfo(
                        EyeGuideCFApp.getInstance().getApplicationContext().getPackageName(), 0);
                HttpResult httpResult = HttpHelper.fetchToBuffer(
                        AppUriBuilder.eccPackUrl("getAndroidAppVersion.php?name=$(APP_NAME)&appversion=$(VER)")
                                .replace("$(APP_NAME)", EyeGuideCFApp.getInstance().appKeyPrefix)
                                .replace("$(VER)", Integer.toString(info.versionCode)), response, false);
                // The response body is parsed only on HTTP 200 without a helper error. Example:
                // body "12\n" with installed versionCode 11 gives 12 > 11, so a newer version is
                // reported; a body that is not a number throws and is returned as the exception.
                if (httpResult.getStatusCode() == 200) {
                    String data = response.toString();
                    if (httpResult.isError())
                        return null;
                    int newCode = Integer.parseInt(data.replace("\n", ""));
                    newVersion = newCode > info.versionCode;
                } else return null;
                return newVersion;
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Null counts as "no newer version", so listeners get onResult(false) rather than an
            // error when the server gave no usable answer.
            if (result == null || result instanceof Boolean) {
                notifyVersionResult(result != null ? (boolean) result : false);
            } else if (result instanceof Exception) {
                Exception exception = (Exception) result;
                notifyVersionError(exception);
            }
        }

        private void notifyVersionResult(boolean message) {
            // Example: a check that returned true makes every registered listener receive
            // onResult(true).
            versionTask = null;
            versionLock.lock();
            for (PackCallback.ResultCallback listener : versionListeners) {
                listener.onResult(message);
            }
            versionLock.unlock();
        }
    }

    /**
     * Downloads and installs the given packages
     */

    private final class UpdateTask extends AsyncTask<Object, Integer, Object> {

        /**
         * The packs to install, in order; UNDEFINED packs are skipped.
         */
        final List<PackInfo> items;
        /**
         * Set just before the database scripts run and used to log their duration in seconds.
         */
        long startTime;
        /**
         * The pack whose progress is being reported; onProgressUpdate and CleanupTask's progress
         * read it.
         */
        PackInfo currentItem;

        public UpdateTask(List<PackInfo> items) {
            this.items = items;
            startTime = 0;
        }

        /**
         * Swap filenames and flush bitmap cache.
         */
        private ArrayList<File> prepareUpdate(List<PackInfo> items) {
            // Runs on the main thread after every download succeeded; it commits the new versions
            // and returns the old directories and zips that CleanupTask deletes.
            boolean pictures = false;
            ArrayList<File> cleanups = new ArrayList<>();

            for (PackInfo item : items) {
                PackType type = getTypeByName(item.getPackageName());
                long iver = getInstalledVersion(type);
                // The installed version is read before setInstalledVersion updates it below, so
                // "previous" is the directory being replaced.
                File previous = new File(getDirectory(type), Long.toString(iver));
                // in the press version rename the previous version to a temporary directory
                if (isPressVersion()) {
                    // In press mode the old directory becomes "<ver>_old", freeing its name; that
                    // renamed copy is what gets deleted.
                    File cache = new File(previous.getAbsolutePath() + "_old");
                    if (!previous.renameTo(cache)) {
                        AppLogger.error("could not rename " + previous.getAbsolutePath() + " to " + cache.getAbsolutePath());
                    }
                    previous = cache;
                }
                cleanups.add(previous);
                cleanups.add(new File(StorageManager.INSTANCE.getUpdateDir(), item.getZipName()));
                // From here on getInstalledVersion returns the downloaded version for this pack.
                setInstalledVersion(type, Long.parseLong(item.getVersion()));
                if (type == PackType.PICTURES)
                    pictures = true;
            }

            if (isPressVersion()) {
                // rename the press version directories to the plain version name
                for (PackInfo item : items) {
                    PackType type = getTypeByName(item.getPackageName());
                    // Downloads in press mode were unpacked into "<ver>p" by swapInFiles; renaming
                    // to "<ver>" puts them where getInstalledVersion expects them. Example:
                    // pictures 7 goes from ".../7p" to ".../7".
                    File storage = new File(getDirectory(type), item.getVersion() + (isPressVersion() ? "p" : ""));
                    File key = new File(getDirectory(type), item.getVersion());
                    if (!storage.renameTo(key)) {
                        AppLogger.error("could not rename " + storage.getAbsolutePath() + " to " + key.getAbsolutePath());
                    }
                }
                // Clearing the flag ends press mode, so later updates use the plain version names.
                EyeGuideCFApp.getInstance().putStringPref("switchToPressVersion", "false");
            }

            // clear bitmap cache if pictures are affected by update
            if (pictures)
                EyeGuideCFApp.getInstance().getBitmapCache().clear();

            return cleanups;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                for (PackInfo item : items) {
                    PackType type = getTypeByName(item.getPackageName());
                    if (type == PackType.UNDEFINED)
                        continue;
                    currentItem = item;
                    // download zipped package
                    File zipped = downloadPackage(item);

                    // start updating progress
                    publishUpdateProgress(0);

                    // create destination directory for unzipping
                    File root = swapInFiles(item, type);

                    // unzip package into destination
                    StorageManager.INSTANCE.unzipFile(zipped, root);

                    // apply changes
                    if (type == PackType.DATABASE) {
                        // Scripts run after unzipping because they are found by walking the
                        // unpacked directory.
                        startTime = System.currentTimeMillis();
                        applyUpdateScripts(root);
                        long duration = (System.currentTimeMillis() - startTime) / 1000;
                        String seconds = Long.toString(duration);
                        AppLogger.logSource(UpdateTask.class, "Update end, duration: " + seconds);
                    }
                }
            } catch (Exception ex) {
                String fail = ex.toString();
                AppLogger.logSource(UpdateTask.class, "Update failed: " + fail);
                //cleanup invalid root folders
                try {
                    // Only the new directories and downloaded zips are removed; installed versions
                    // were not updated yet, so the old content stays in use.
                    cleanupArtifacts(items);
                } catch (Exception cleanex) {
                    AppLogger.logSourceException(UpdateTask.class, cleanex);
                }
                return ex;
            }
            return items;
        }

        @Override
        protected void onPostExecute(Object result) {
            // On failure the app is reloaded with the unchanged content before listeners hear of
            // the error. On success the version swap happens here, and the deletion is queued as a
            // separate serial task.
            if (result instanceof Exception) {
                try {
                    restartApp();
                } catch (Exception ex) {
                    AppLogger.logSourceException(ContentLoader.class, ex);
                }
                notifyUpdateFailed((Exception) result);
            } else {
                List<PackInfo> items = (List<PackInfo>) result;
                // prepare installation
                ArrayList<File> cleanups = prepareUpdate(items);
                executeSerially(new CleanupTask(cleanups));
            }
        }

        private File downloadPackage(PackInfo item) throws Exception {
            // The zip is saved in the update directory under the pack's zip name, the same path
            // that prepareUpdate and cleanupArtifacts later delete.
            File zipped = new File(StorageManager.INSTANCE.getUpdateDir(), item.getZipName());
            PackManager mgr = PackManager.getInstance();
            mgr.downloadPackage(item, zipped, new OperationCallback<Integer>() {

                @Override
                public void onResult(Integer result, int amount, int max) {
                    // Each progress callback from PackManager becomes a download-phase progress
                    // report.
                    publishDownloadProgress(amount, max);
                }
            });
            return zipped;
        }

        /**
         * Publishes at most once per call, and only if some listener's isCanceled returns true;
         * the break stops at the first such listener.
         */
        private void publishDownloadProgress(int downloaded, int total) {
            updateLock.lock();
            for (PackCallback.ErrorCallback listener : updateListeners) {
                if (listener.isCanceled()) {
                    // Two values mark the download phase: total first, then downloaded, as
                    // onProgressUpdate expects.
                    publishProgress(total, downloaded);
                    break;
                }
            }
            updateLock.unlock();
        }

        private void publishUpdateProgress(int state) {
            updateLock.lock();
            for (PackCallback.ErrorCallback listener : updateListeners) {
                if (listener.isCanceled()) {
                    publishProgress(state);
                    break;
                }
            }
            updateLock.unlock();
        }

        private boolean isPressVersion() {
            // Reads the flag that installContent sets when the pressVersion preference is "true",
            // and that prepareUpdate clears.
            return EyeGuideCFApp.getInstance().getPrefStringOr("switchToPressVersion", "false").equals("true");
        }

        private File swapInFiles(PackInfo item, PackType type) {
            // Example: pictures version 7 in press mode unpacks into ".../7p", otherwise into
            // ".../7"; the contents of the installed version's directory are copied in first.
            File root = new File(getDirectory(type), item.getVersion() + (isPressVersion() ? "p" : ""));
            File previous = new File(getDirectory(type), Long.toString(getInstalledVersion(type)));
            StorageManager.INSTANCE.copyDirectoryFiltered(previous, root, true);
            return root;
        }


        private void applyUpdateScripts(File root) {
            // Breadth-first walk: subdirectories are appended to the list being iterated, so the
            // index loop visits them later without recursion.
            ArrayList<File> folders = new ArrayList<>();
            folders.add(root);
            for (int i = 0; i < folders.size(); i++) {
                for (File subdir : folders.get(i).listFiles()) {
                    if (subdir.isDirectory())
                        folders.add(subdir);
                    else if (subdir.getName().equals("update.sql")) {
                        // A script is run only when an "eyec.bin" sits in the same folder; that
                        // file is passed to the importer with the script path.
                        File eyecbin = new File(folders.get(i), "eyec.bin");
                        if (eyecbin.exists()) {
                            DataStore.INSTANCE.importSqlScript(eyecbin.getPath(), subdir.getPath());
                            // do not retry script when updating again
                            subdir.delete();
                        }
                    }
                }
            }
        }

        /**
         * Runs after prepareUpdate on the serial executor; it deletes the replaced directories and
         * downloaded zips, then reloads the app and tells listeners the update is done.
         */
        private final class CleanupTask extends AsyncTask<Object, Integer, Object> {

            ArrayList<File> files;

            public CleanupTask(ArrayList<File> files) {
                this.files = files;
            }

            /**
             * Update progress listeners
             *
             * @param state current percentage of completion
             */
            private void publishCleanupProgress(int state) {
                updateLock.lock();
                for (PackCallback.ErrorCallback listener : updateListeners) {
                    if (listener.isCanceled()) {
                        publishProgress(state);
                        break;
                    }
                }
                updateLock.unlock();
            }

            @Override
            protected Object doInBackground(Object... voids) {
                try {
                    publishCleanupProgress(0);
                    // Plain files are deleted; directories go through cleanDirectory with true,
                    // which the shared cleanup path also uses on whole version directories.
                    for (File punch : files) {
                        if (!punch.isDirectory())
                            punch.delete();
                        else
                            StorageManager.INSTANCE.cleanDirectory(punch, true);
                    }
                } catch (Exception ex) {
                    AppLogger.logSourceException(UpdateTask.class, new Exception("Failed to clean up updates artifacts", ex));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Reloading happens after the files are gone. If it fails, the update is reported
                // as failed even though the new content is already installed.
                try {
                    restartApp();
                } catch (Exception ex) {
                    AppLogger.logSourceException(ContentLoader.class, ex);
                    notifyUpdateFailed(ex);
                    return;
                }
                notifyUpdateFinished();
            }

            @Override
            protected void onProgressUpdate(Integer... progressState) {
                updateLock.lock();
                for (PackCallback.ErrorCallback listener : updateListeners) {
                    // Cleanup progress has no maximum (0) and is tagged with the last pack that
                    // was processed.
                    listener.onStateChanged(currentItem, PackCallback.Phase.CLEANUP, 0, progressState[0]);
                }
                updateLock.unlock();
            }
        }

        private void cleanupArtifacts(List<PackInfo> items) {
            // clean up all artifacts of a failed update
            ArrayList<File> files = new ArrayList<>();
            for (PackInfo item : items) {
                PackType type = getTypeByName(item.getPackageName());
                // Targets exactly the directories swapInFiles created, including the "p" suffix in
                // press mode, plus each item's zip, whether or not that item had been reached.
                files.add(new File(getDirectory(type), item.getVersion() + (isPressVersion() ? "p" : "")));
                files.add(new File(StorageManager.INSTANCE.getUpdateDir(), item.getZipName()));
            }
            try {
                for (File file : files) {
                    if (!file.isDirectory())
                        file.delete();
                    else
                        StorageManager.INSTANCE.cleanDirectory(file, true);
                }
            } catch (Exception ex) {
                AppLogger.logSourceException(UpdateTask.class, new Exception("Failed to clean up updates artifacts", ex));
            }
        }

        private void notifyUpdateFailed(Exception ex) {
            // Clearing updateTask first makes isUpdating false and lets startUpdate begin a new
            // update even from inside a listener.
            updateTask = null;
            updateLock.lock();
            for (PackCallback.ErrorCallback listener : updateListeners) {
                listener.onError(ex);
            }
            updateLock.unlock();
        }

        private void notifyUpdateFinished() {
            // Example: after the last pack's cleanup and reload, each listener gets onDone once.
            updateTask = null;
            updateLock.lock();
            for (PackCallback.ErrorCallback listener : updateListeners) {
                listener.onDone();
            }
            updateLock.unlock();
        }

        /**
         * update per task, not per step
         *
         * @param state count
         */
        @Override
        protected void onProgressUpdate(Integer... state) {
            // The number of values tells the phase apart: two come from publishDownloadProgress
            // (total, downloaded), one from publishUpdateProgress.
            updateLock.lock();
            for (PackCallback listener : updateListeners) {
                if (state.length > 1) {
                    listener.onStateChanged(currentItem, PackCallback.Phase.DOWNLOAD, state[0], state[1]);
                } else {
                    listener.onStateChanged(currentItem, PackCallback.Phase.UPDATE, 0, state[0]);
                }
            }
            updateLock.unlock();
        }
    }

    /**
     * upload log files to given url
     *
     * @param url upload target
     */
    public void uploadCrashReports(String url) {
        try {
            // Without an explicit URL, the target comes from "crashreport_url" in urlconfig.plist;
            // if that key is absent, nothing is uploaded.
            if (url == null) {
                File urlcfg = StorageManager.INSTANCE.getDataFile("urlconfig.plist", false, false);
                PlistMap map = new PlistMap();
                map.load(StorageManager.INSTANCE.readText(urlcfg), true);
                url = map.getString("crashreport_url");
            }
            if (url != null) {
                // The internal logs directory is labelled "alt" and the logs directory "int", as
                // these labels stand in the code.
                uploadFiles(url, StorageManager.INSTANCE.getInternalLogsDir(), "alt");
                uploadFiles(url, StorageManager.INSTANCE.getLogsDir(), "int");
            }
        } catch (Exception ex) {
        }
    }

    private void uploadFiles(String url, File dir, String label) throws IOException {
        // listFiles returns null when the directory is missing or can't be read; that case uploads
        // nothing.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File log : files) {
            // skip extended attribute files
            if (log.getName().startsWith(".compactdisk_extended_attributes"))
                continue;
            String data = StorageManager.INSTANCE.readText(log);
            // Example: a 350 character file "app.log" with label "int" replaces $(NAME) with
            // "app.log350_int_".
            String target = url.replace("$(NAME)", URLEncoder.encode(log.getName(), "UTF-8") + data.length() + "_" + label + "_");
            StringBuffer response = new StringBuffer();
            int status = HttpHelper.postBytes(target, data.getBytes(), "application/octet-stream", response);
            // A file is deleted only after an HTTP 200, so logs that failed to upload are sent
            // again on the next call.
            if (status == HttpURLConnection.HTTP_OK) {
                log.delete();
            }
        }
    }
}
