/*
 * Runs beacon scanning during the configured event window and turns each ranging result into
 * notifications, hall unlock notices and a position estimate. A single static instance is created
 * by start2, which binds to the AltBeacon service, starts BeaconService and sets alarms for event
 * start and end. Once the service connects, scan periods are set and monitoring begins. Each
 * ranging callback waits for the content store to finish initialising, then matches beacons
 * against the configured mapping tree, records show times and show-once flags in preferences, and
 * hands known sightings to one background location thread at a time. shutdown removes the parser,
 * unbinds, stops the service and drops the instance.
 */
package de.teldatix.android.eyeguidecf.beacon;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.content.PackCallback;
import de.teldatix.android.eyeguidecf.content.PackInfo;
import de.teldatix.android.eyeguidecf.content.SimpleBroadCastReceiver;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductByHallQuery;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.database.Utils;
import de.teldatix.android.eyeguidecf.model.BeaconSighting;
import de.teldatix.android.eyeguidecf.settings.AppSettings;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.NotificationBuilder;
import de.teldatix.android.eyeguidecf.util.StringEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;

public final class BeaconMonitor implements BeaconConsumer, RangeNotifier, MonitorNotifier {
    /**
     * Sample interval in milliseconds, handed to AppSettings before each location calculation.
     */
    private static long sampleInterval = 60000L;

    /**
     * Number of samples handed to AppSettings before each location calculation.
     */
    private static int sampleCount = 5;

    /**
     * Static, so only the first location failure per process gets the stack trace and error
     * message; later ones take the shorter logging path.
     */
    private static boolean locationErrorLogged = false;
    /**
     * Null for all three identifiers, so the region matches every beacon and all filtering happens
     * in the rule mapping.
     */
    private final Region region = new Region("EGCFBeaconRegion",
            null, null, null);
    private final BeaconListener listener;
    private final Context context;
    private final BeaconManager beaconManager;

    private final NotificationManager notificationManager;

    /**
     * Keyed by the lower-cased top-level config key and looked up with the beacon UUID string in
     * getMatchingRules.
     */
    private Map<String, BeaconMapping> mappings;
    /**
     * Known beacon positions keyed by each sighting's reference; findBeaconInfo builds keys as
     * lower-case uuid:major:minor.
     */
    private Map<String, BeaconSighting> beaconInfos;
    private static BeaconMonitor instance;
    private long lastDemoTime = 0;
    private Intent serviceIntent;
    private boolean started = false;
    private boolean monitoring = false;
    private long monitorStart = 0;
    /**
     * Set only when the data store lists at least one beacon; isRunning and hasLocations report
     * it.
     */
    private boolean hasBeacons = false;
    private boolean logLocations = false;

    /**
     * Volatile because the ranging callback reads it while the worker thread clears it in its
     * finally block; non-null means a calculation is in progress.
     */
    private volatile Thread locationThread;

    @Override
    public Context getApplicationContext() {
        return context;
    }

    /**
     * Private so that instances only come from start2; mappings and beacon positions are loaded
     * once here, and the config must be non-null because loadMappings reads from it directly.
     */
    private BeaconMonitor(Context context) {
        this.context = context;
        this.beaconManager = BeaconManager.getInstanceForApplication(context);
        BeaconManager.setDistanceModelUpdateUrl((String) null);

        listener = new BeaconListener();
        // The listener is registered as a beacon parser, and shutdown removes the same object so a
        // later instance does not add a second copy.
        beaconManager.getBeaconParsers().add(listener);
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        lastDemoTime = 0;
        loadMappings();
        loadBeaconInfos();
    }

    /**
     * Safe to call when no instance exists; after it runs, the next start2 builds a fresh instance
     * and reloads mappings.
     */
    public static void shutdown() {
        final BeaconMonitor monitor = instance;
        if (monitor != null) {
            monitor.beaconManager.getBeaconParsers().remove(monitor.listener);
            monitor.beaconManager.unbind((BeaconConsumer) monitor);
            if (monitor.serviceIntent != null) {
                EyeGuideCFApp
                        .getInstance()
                        .getApplicationContext()
                        .stopService(monitor.serviceIntent);
                monitor.serviceIntent = null;
            }
            instance = null;

        }
    }

    /**
     * The config value is read as a Number; when it is missing or not a Number, 5000 is used.
     * shouldShow compares it against elapsed seconds.
     */
    private int getTimeout() {
        try {
            final Number number = (Number) EyeGuideCFApp.getInstance()
                    .getBeaconConfig().get("timeout");
            if (number != null) {
                return number.intValue();
            }
        } catch (Exception e) {
            AppLogger.logSourceException(BeaconMonitor.class, e);
        }
        return 5000;
    }

    private static Date getEventEnd() {
        return (Date) EyeGuideCFApp.getInstance().getBeaconConfig()
                .get("eventEndDate");
    }

    private static Date getEventStart() {
        return (Date) EyeGuideCFApp.getInstance().getBeaconConfig()
                .get("eventStartDate");
    }

    public static boolean hasConfig() {
        return EyeGuideCFApp.getInstance().getBeaconConfig() != null;
    }

    /**
     * Rebuilds the map from scratch, so stale entries vanish; an empty or null list leaves
     * hasBeacons unchanged.
     */
    private void loadBeaconInfos() {
        beaconInfos = new HashMap<String, BeaconSighting>();

        final List<BeaconSighting> sightings = DataStore.INSTANCE.listBeacons();
        if (sightings != null && sightings.size() > 0) {
            for (BeaconSighting beaconInfo : sightings) {
                beaconInfos.put(beaconInfo.getReference(), beaconInfo);
            }
            hasBeacons = true;
        }
    }

    /**
     * Each child map under "mapping" becomes a BeaconMapping; keys that differ only in case end up
     * as one entry, the last one iterated.
     */
    private void loadMappings() {
        mappings = new HashMap<String, BeaconMapping>();

        final Map<String, Map<String, Object>> mapping = (Map<String, Map<String, Object>>) EyeGuideCFApp
                .getInstance().getBeaconConfig().get("mapping");
        if (mapping != null) {

            for (Map.Entry<String, Map<String, Object>> entry : mapping
                    .entrySet()) {
                mappings.put(entry.getKey().toLowerCase(),
                        new BeaconMapping(entry.getKey(), entry.getValue()));
            }
        }
    }

    /**
     * True only when an instance exists and stored beacon positions were loaded, not merely when
     * scanning is active.
     */
    public synchronized static boolean isRunning() {
        final BeaconMonitor inst = instance;
        return inst != null && inst.hasLocations();
    }

    /**
     * Demo mode fires at most once per minute: a call 30 s after the last trigger returns false,
     * one 61 s after returns true and resets lastDemoTime.
     */
    private boolean shouldRunDemo() {
        final boolean demo = (Boolean) EyeGuideCFApp
                .getInstance()
                .getBeaconConfig()
                .optValue(
                        "demo",
                        false);
        if (!demo) {
            return false;
        }
        if (System.currentTimeMillis() - (lastDemoTime) < 60000) {
            return false;
        }
        lastDemoTime = System.currentTimeMillis();
        return true;
    }

    public static boolean isInstanceStarted() {
        final BeaconMonitor inst = instance;
        return inst != null && inst.isStarted();
    }

    /**
     * Null start or end dates are treated as open bounds by isWithin.
     */
    public synchronized static boolean isEventActive() {
        if (hasConfig()) {
            final Date startDate = getEventStart();
            final Date endDate = getEventEnd();
            return isWithin(startDate, endDate);
        }
        return false;
    }

    /**
     * Widens the window by moving the start one day earlier; the end date is unchanged.
     */
    public static boolean isEventNear() {
        if (hasConfig()) {
            Date startDate = getEventStart();
            final Date endDate = getEventEnd();
            final long dayInMillis = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
            startDate = new Date(startDate.getTime() - dayInMillis);
            return isWithin(startDate, endDate);
        }
        return false;
    }

    /**
     * Clears the per-rule show timestamps written by saveTime, so every rule becomes eligible
     * again once its other checks pass.
     */
    public static void clearPrefs() {
        EyeGuideCFApp.getInstance().getSharedPreferences("beacon_conf", 0).edit().clear().apply();
    }

    /**
     * Returns true when an instance already exists or was started now; false when the config is
     * missing, the event is inactive with no stored beacons, or starting the service throws.
     */
    public static boolean start2(Context context) {
        if (!checkConfig()) {
            return false;
        }

        if (instance == null) {
            instance = new BeaconMonitor(context);
            // Outside the event window, scanning still starts when stored beacon positions exist;
            // otherwise a start alarm is set only if the event lies ahead, and the new instance is
            // torn down.
            if (!isEventActive()) {
                if (!isRunning()) {
                    if (System.currentTimeMillis() < getEventStart().getTime()) {
                        instance.scheduleStartAlarm();
                    }
                    shutdown();
                    return false;
                }
            }

            // Binding leads to onBeaconServiceConnect, which sets the notifiers and starts
            // monitoring; the library logger is routed to AppLogger afterwards.
            instance.beaconManager.bind((BeaconConsumer) instance);
            org.altbeacon.beacon.logging.LogManager
                    .setLogger(AppLogger.getInstance());
            try {
                if (instance.serviceIntent == null) {
                    instance.serviceIntent = new Intent(EyeGuideCFApp
                            .getInstance().getApplicationContext(),
                            BeaconService.class);
                    EyeGuideCFApp
                            .getInstance()
                            .getApplicationContext()
                            .startService(instance.serviceIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Reads the event end date, so the stop broadcast fires when the event window closes.
            instance.scheduleEndAlarm();
        }

        return true;
    }

    /**
     * Passes the flag straight to setBackgroundMode, so true selects the background periods of 10
     * s scanning every 30 s.
     */
    public static void setScanning(boolean scanning) {
        if (isInstanceStarted()) {
            instance.beaconManager.setBackgroundMode(scanning);
        }
    }

    /**
     * A rule passes when it has not been shown yet if marked show-once, lies within its date
     * range, is enabled, and its last recorded show is older than the timeout or absent.
     */
    private boolean shouldShow(BeaconMapping mapping, EventRule rule) {
        final String KEY = rule.getActionId(mapping);
        if (rule.isShowOnce()) {
            final String shown = EyeGuideCFApp.getInstance()
                    .getPrefStringOr(KEY, "false");
            if (shown.equals("true")) {
                return false;
            }
        }
        if (!isWithin(rule.getStartDate(), rule.getEndDate())) {
            return false;
        }
        if (rule.isEnabled()) {
            final Date savedDate = getSavedDate(KEY);
            if (savedDate != null) {
                final long diff = System.currentTimeMillis()
                        - savedDate.getTime();
                // Elapsed time is turned into whole seconds: with the default 5000, a rule shown
                // 7200 s ago passes (7200 > 5000) while one shown 3600 s ago does not.
                return diff / 1000 > getTimeout();
            }
            return true;
        } else {
            return false;
        }

    }

    private static boolean checkConfig() {
        if (EyeGuideCFApp.getInstance().getBeaconConfig() == null) {
            AppLogger.warn("Beacon config is null");
            return false;
        }
        return true;

    }

    private Date getSavedDate(String key) {
        long saved = EyeGuideCFApp.getInstance()
                .getSharedPreferences("beacon_conf", Context.MODE_PRIVATE)
                .getLong(key, -1);
        if (saved > 0) {
            return new Date(saved);
        }
        return null;
    }

    /**
     * Returns the most specific mappings first: for major 3 and minor 12, children under "3_12",
     * then children under "3", then the UUID-level mapping itself; null when the UUID is not
     * configured.
     */
    private List<BeaconMapping> getMatchingRules(BeaconKey key) {
        final BeaconMapping mapping = mappings.get(key.getUuid());
        if (mapping != null) {
            List<BeaconMapping> rules = new ArrayList<BeaconMapping>();
            List<BeaconMapping> temp = mapping.findMappings(String.format("%d_%d",
                    key.getMajor(), key.getMinor()));
            if (temp != null) {
                rules.addAll(temp);
            }
            temp = mapping.findMappings(Integer.toString(key.getMajor()));
            if (temp != null) {
                rules.addAll(temp);
            }
            rules.add(mapping);
            return rules;
        }
        return null;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Inclusive at both ends; a null start becomes Long.MIN_VALUE and a null end Long.MAX_VALUE,
     * so a rule with no dates is always in range.
     */
    private static boolean isWithin(Date startDate, Date endDate) {
        long currentDate = System.currentTimeMillis();
        long start = (startDate == null) ? Long.MIN_VALUE : startDate
                .getTime();
        long end = (endDate == null) ? Long.MAX_VALUE : endDate.getTime();
        return currentDate >= start && currentDate <= end;
    }

    /**
     * Only the first top-level mapping and first child whose names start with "demo" are used; one
     * random rule of that child is shown and the method returns.
     */
    private void triggerDemo() {
        for (BeaconMapping info : mappings.values()) {
            if (!info.getName().startsWith("demo")) {
                continue;
            }
            for (BeaconMapping rule : info.getChildren().values()) {
                if (!rule.getName().startsWith("demo")) {
                    continue;
                }
                // Assumes the chosen child has at least one rule, since the upper bound is length
                // minus one.
                final int idx = CommonUtils.randomInt(0,
                        rule.getRules().length - 1);
                showNotification(
                        new Match(
                                rule, rule
                                .getRules()[idx]),
                        "demo");
                return;
            }
        }
    }

    /**
     * Builds the same lower-case uuid:major:minor form expected of sighting references, for
     * example a UUID, major 3 and minor 12 become "uuid:3:12".
     */
    protected BeaconSighting findBeaconInfo(BeaconKey beacon) {
        final Map<String, BeaconSighting> infos = beaconInfos;

        return (infos != null) ? infos.get(beacon.getUuid().toLowerCase() + ":"
                + beacon.getMajor() + ":" + beacon.getMinor()) : null;
    }

    /**
     * Stores the current epoch milliseconds in the beacon_conf preferences; getSavedDate treats
     * values of zero or below as never shown.
     */
    public void saveTime(String key) {
        EyeGuideCFApp.getInstance()
                .getSharedPreferences("beacon_conf", Context.MODE_PRIVATE)
                .edit().putLong(key, new Date().getTime()).apply();
    }

    /**
     * Appends one line per call to a daily file under the external storage BeaconLocation folder:
     * the epoch milliseconds, a tab, then every sighting's string form inside braces.
     */
    private void logBeacons(List<BeaconSighting> beacons) {
        if (beacons != null && beacons.size() > 0) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd");
                final String currentTimestamp = formatter.format(new Date(System.currentTimeMillis()));
                String fileName = currentTimestamp + "beaconLocation.log";
                File baseDir = new File(
                        Environment.getExternalStorageDirectory(),
                        "BeaconLocation");
                if (!baseDir.exists()) {
                    baseDir.mkdirs();
                }

                File log = new File(baseDir, fileName);
                if (!log.exists()) {
                    log.createNewFile();
                }
                if (log.exists() && log.canWrite()) {
                    StringBuffer buff = new StringBuffer();
                    buff.append(System.currentTimeMillis());
                    buff.append("\t");
                    buff.append("{");
                    for (BeaconSighting beacon : beacons) {
                        buff.append(beacon);
                    }
                    buff.append("}");
                    buff.append("\n");
                    CommonUtils.writeTextFile(buff.toString(), log, true);
                }
            } catch (Exception e) {
                // logging failures are ignored
            }
        }

    }

    /**
     * Called by the library after bind; started must become true here because startMonitoring and
     * setScanning check isInstanceStarted.
     */
    @Override
    public void onBeaconServiceConnect() {
        started = true;

        beaconManager.setRangeNotifier((RangeNotifier) this);
        beaconManager.setMonitorNotifier((MonitorNotifier) this);
        // Foreground scans 1.1 s with 1.1 s pauses; background scans 10 s then waits 20 s.
        beaconManager.setForegroundScanPeriod(1100);
        beaconManager.setForegroundBetweenScanPeriod(1100);
        beaconManager.setBackgroundScanPeriod(10000);
        beaconManager.setBackgroundBetweenScanPeriod(20000);
        startMonitoring();
    }

    @Override
    public void didEnterRegion(Region region) {

    }

    @Override
    public void didExitRegion(Region region) {

    }

    /**
     * Pairs a mapping with one of its rules so handleMatches can build action ids from both.
     */
    private static final class Match
            extends
            AbstractMap.SimpleEntry<BeaconMapping, EventRule> {

        public Match(BeaconMapping key, EventRule value) {
            super(key, value);
        }

        public EventRule getRule() {
            return super.getValue();
        }

        public BeaconMapping getMapping() {
            return super.getKey();
        }
    }

    /**
     * Walks from the given mapping up through its parents, collecting every in-date rule of each
     * active mapping; inactive mappings are skipped but their parents are still visited.
     */
    private List<Match> collectMatches(BeaconMapping mapping) {
        List<Match> results = new ArrayList<BeaconMonitor.Match>();
        while (mapping != null) {
            if (mapping.isActive()) {
                for (EventRule rule : mapping.getRules()) {
                    if (isWithin(rule.getStartDate(), rule.getEndDate())) {
                        results.add(new Match(mapping, rule));
                    }
                }
            }
            mapping = mapping.getParent();
        }
        return results;
    }

    public boolean hasLocations() {
        return hasBeacons;
    }

    /**
     * A rule with a non-zero delay is handed to SimpleBroadCastReceiver for later delivery;
     * otherwise it is posted at once.
     */
    private void showNotification(Match match, String actionId) {
        Notification notification = NotificationBuilder
                .buildWithDelay(null, match.getRule()
                        .getMessage(), match.getRule()
                        .getLink(),
                        new StringEntry[]{
                                new StringEntry(
                                        "beaconActionId",
                                        actionId)},
                        "beacon", match.getRule()
                                .getDelay());
        if (match.getRule()
                .getDelay() != 0) {
            SimpleBroadCastReceiver.scheduleNotification(
                    notification,
                    match.getRule()
                            .getDelay());
        } else {
            // The id is the identity hash of a new object, so successive notifications normally
            // get different ids and do not replace each other.
            notificationManager.notify(new Object().hashCode(), notification);
        }
    }

    /**
     * Upper-case UUID joined with major and minor by underscores, used as the beacon label in
     * analytics.
     */
    String makeKey(BeaconKey beacon) {
        return beacon.getUuid()
                .toUpperCase() + "_" + beacon.getMajor() + "_"
                + beacon.getMinor();
    }

    /**
     * A rule reached twice in one pass is shown once when the timeout is positive, because
     * saveTime runs before the next shouldShow check.
     */
    private void handleMatches(List<Match> matches,
                               BeaconKey beacon) {
        for (Match match : matches) {
            if (shouldShow(
                    match.getMapping(),
                    match.getRule())) {
                final String ruleKey = match.getRule()
                        .getActionId(match.getMapping());
                String actionId = match.getRule()
                        .getActionCode();
                // Rules without an action code fall back to the rule key as their action id.
                if (TextUtils.isEmpty(actionId)) {
                    actionId = ruleKey;
                }
                // The time is recorded even when push notifications are disabled, so the rule
                // still waits out its timeout.
                saveTime(ruleKey);

                if (AppConfig.isPushNotificationsEnabled()) {
                    showNotification(match, actionId);
                    AnalyticsTracker.getInstance().trackBeaconView(actionId, makeKey(beacon));
                }
                // The show-once flag is also set whether or not a notification was posted, which
                // keeps the rule from firing again.
                if (match.getRule().isShowOnce()) {
                    EyeGuideCFApp.getInstance().putStringPref(ruleKey, "true");
                }
            }
        }
    }

    /**
     * Ranging work is deferred to a content store init listener, so products and mappings are read
     * only after the store is ready.
     */
    @Override
    public void didRangeBeaconsInRegion(final Collection<Beacon> beacons,
                                        final Region rangedRegion) {

        if (beacons == null || beacons.size() <= 0) {
            return;
        }

        if (beaconInfos == null) {
            loadBeaconInfos();
        }

        EyeGuideCFApp.getInstance().getContentStore()
                .addInitListener(new PackCallback.FailureCallback() {
                    @Override
                    public void onFailed(Throwable e) {
                        // On failure the listener registers itself again and waits for the next
                        // initialisation attempt.
                        EyeGuideCFApp.getInstance().getContentStore().addInitListener(this);
                    }

                    @Override
                    public boolean isCanceled() {
                        return false;
                    }

                    @Override
                    public void onStateChanged(PackInfo pack, PackCallback.Phase phase,
                                               int progress, int total) {

                    }

                    @Override
                    public void onFinished() {
                        // A due demo replaces all normal processing for this ranging result.
                        if (shouldRunDemo()) {
                            triggerDemo();
                        } else if (isEventActive() || isRunning()) {
                            if (beacons != null && beacons.size() > 0) {
                                List<BeaconSighting> sightings = null;
                                for (Beacon beacon : beacons) {
                                    // Only BeaconKey instances are handled; other Beacon types are
                                    // skipped entirely, including for location.
                                    if (beacon instanceof BeaconKey) {
                                        List<BeaconMapping> mappings = getMatchingRules((BeaconKey) beacon);
                                        if (mappings != null
                                                && !mappings.isEmpty()) {
                                            for (BeaconMapping mapping : mappings) {
                                                List<Match> matches = collectMatches(mapping);
                                                if (matches != null && matches.size() > 0) {
                                                    handleMatches(matches, (BeaconKey) beacon);
                                                }
                                            }
                                            // When a hall id is found, its products are checked
                                            // once per install: the hall_clearance_ flag is set
                                            // after the first pass even if nothing was counted.
                                            final String hallId = Utils.getKey((BeaconKey) beacon);
                                            if (hallId != null) {
                                                final String lockPrefKey = "hall_clearance_" + hallId;
                                                final boolean isDone = EyeGuideCFApp
                                                        .getInstance().getBoolPref(lockPrefKey, false);
                                                if (!isDone) {
                                                    ProductByHallQuery query = new ProductByHallQuery(hallId);
                                                    ArrayList<Item> products = query.findAll(LoadMode.LIST);
                                                    List<Product> unlocked = new ArrayList<Product>();
                                                    for (Product product : (ArrayList<Product>) (ArrayList) products) {
                                                        // Collects products whose isAccessible is false;
                                                        // their count drives the analytics event and the
                                                        // message text.
                                                        if (!product.isAccessible()) {
                                                            unlocked.add(product);
                                                        }
                                                    }
                                                    if (unlocked.size() > 0 ) {
                                                        AnalyticsTracker.getInstance().trackInnovationUnlock(
                                                                "iBeacon",
                                                                hallId, unlocked.size());
                                                        if (AppConfig.isPushNotificationsEnabled()) {
                                                            // A "*" hall uses the general strings without a hall
                                                            // name; otherwise the hall strings receive the count
                                                            // and hall id, singular when the count is 1.
                                                            Notification notification = NotificationBuilder.build(null,
                                                                    hallId.equals("*") ? context.getString(
                                                                            unlocked.size() == 1 ?
                                                                                    R.string.ig_innovation_unlocked : R.string.ig_innovations_unlocked,
                                                                            unlocked.size()) :
                                                                            context.getString(
                                                                                    unlocked.size() == 1 ?
                                                                                            R.string.ig_innovation_unlocked_hall :
                                                                                            R.string.ig_innovations_unlocked_hall,
                                                                                    unlocked.size(),
                                                                                    hallId),
                                                                    AppUriBuilder.innovationHallUri(hallId), null,
                                                                    "beacon");
                                                            notificationManager.notify(new Object().hashCode(),
                                                                    notification);
                                                        }
                                                    }

                                                    EyeGuideCFApp
                                                            .getInstance().setBoolPref(lockPrefKey, true);
                                                }
                                            }
                                        }

                                        BeaconSighting beaconInfo = findBeaconInfo((BeaconKey) beacon);
                                        // Sightings are collected only for beacons with stored
                                        // positions and only when no location thread is running,
                                        // because calculateLocation would ignore them anyway.
                                        if (beaconInfo != null && locationThread == null) {
                                            if (sightings == null) {
                                                sightings = new ArrayList<BeaconSighting>();
                                            }
                                            beaconInfo.setBeacon(beacon);
                                            sightings.add(beaconInfo);
                                        }
                                    }
                                }
                                // Sightings may still be null here; calculateLocation returns
                                // without work in that case.
                                calculateLocation(sightings);
                            }
                        }

                    }
                });
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {

    }


    /**
     * These delegate to the stored context, which BeaconManager uses when binding this consumer to
     * its service.
     */
    @Override
    public void unbindService(ServiceConnection conn){
        context.unbindService(conn);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection conn, int flags){
        return context.bindService(intent, conn, flags);
    }

    /**
     * Does nothing unless the service has connected, BLE is enabled and monitoring is off;
     * switching to foreground mode gives the short scan periods.
     */
    public static synchronized void startMonitoring() {
        try {

            if (isInstanceStarted() && EyeGuideCFApp.getInstance()
                    .isBleServiceEnabled() && instance.beaconManager != null && !instance.monitoring) {
                instance.beaconManager.setBackgroundMode(false);
                instance.beaconManager.startMonitoringBeaconsInRegion(instance.region);
                instance.beaconManager.startRangingBeaconsInRegion(instance.region);

                instance.monitorStart = System.currentTimeMillis();
                instance.monitoring = true;
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * A stop within 2 s of the last start is ignored and monitoring stays on.
     */
    public static synchronized void stopMonitoring() {
        try {
            if (isInstanceStarted() && instance.beaconManager != null && instance.monitoring) {
                if (System.currentTimeMillis() - instance.monitorStart > 2000) {
                    instance.beaconManager.setBackgroundMode(true);
                    instance.beaconManager.stopMonitoringBeaconsInRegion(instance.region);
                    instance.beaconManager.stopRangingBeaconsInRegion(instance.region);
                    instance.monitoring = false;
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }

    }

    /**
     * Schedules the start broadcast at the event start date with a one-shot pending intent;
     * scheduling errors are logged, not thrown.
     */
    private void scheduleStartAlarm() {
        Intent intent = new Intent(EyeGuideCFApp.getInstance()
                .getApplicationContext(), SimpleBroadCastReceiver.class);
        intent.setAction(SimpleBroadCastReceiver.startBeaconAction);
        // Both alarms use request code 0 but different actions, so they are distinct pending
        // intents and do not overwrite each other.
        PendingIntent pintent = PendingIntent.getBroadcast(
                EyeGuideCFApp.getInstance().getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) EyeGuideCFApp.getInstance()
                .getSystemService(Context.ALARM_SERVICE);
        Calendar date = Calendar.getInstance();
        date.setTime(getEventStart());
        try {
            alarm.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(),
                    pintent);
        } catch (Exception e) {
            AppLogger.logThrowableWithMessage(
                    "failed to start ACTION_START_BEACON alarm", e);
        }

    }

    /**
     * Unlike the start alarm, any exception from AlarmManager here propagates to start2.
     */
    private void scheduleEndAlarm() {
        Intent intent = new Intent(EyeGuideCFApp.getInstance()
                .getApplicationContext(), SimpleBroadCastReceiver.class);
        intent.setAction(SimpleBroadCastReceiver.stopBeaconAction);
        PendingIntent pintent = PendingIntent.getBroadcast(
                EyeGuideCFApp.getInstance().getApplicationContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) EyeGuideCFApp.getInstance()
                .getSystemService(Context.ALARM_SERVICE);
        Calendar date = Calendar.getInstance();
        date.setTime(getEventEnd());
        alarm.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pintent);
    }

    /**
     * Runs only when stored positions exist and no calculation is in progress; the work happens on
     * a new thread and only the map update goes back to the main looper.
     */
    protected void calculateLocation(final List<BeaconSighting> beacons) {
        if (isRunning()) {
            if (beacons != null && beacons.size() > 0) {
                try {
                    if (locationThread == null) {
                        Runnable locationRunnable = () -> {
                            try {
                                AppSettings beaconAppSettings = AppSettings.getInstance();
                                beaconAppSettings.setSampleCount(sampleCount);
                                beaconAppSettings.setSampleInterval(sampleInterval);
                                if (beaconAppSettings.calculate(beacons)) {
                                    // Only a two-element position is treated as x and y; any other
                                    // result leaves the map unchanged.
                                    if (beaconAppSettings.getPosition() != null && beaconAppSettings.getPosition().length == 2) {
                                        final double X = beaconAppSettings.getPosition()[0];
                                        final double Y = beaconAppSettings.getPosition()[1];
                                        final String unitName = beaconAppSettings.getUnitName();
                                        final float radius = beaconAppSettings.getRadius();
                                        // MapManager is updated on the main thread; failures there
                                        // are logged and do not affect the worker.
                                        new Handler(Looper.getMainLooper())
                                                .post(() -> {
                                                    try {
                                                        MapManager.getInstance().updateGpsSpot(X, Y, unitName, radius);
                                                    } catch (Exception e) {
                                                        AppLogger.logThrowableWithMessage("setBeaconLocation error:", e);
                                                    }

                                                });
                                    }
                                }
                                if (logLocations) {
                                    logBeacons(beacons);
                                }
                            } catch (Exception e) {
                                if (!locationErrorLogged) {
                                    e.printStackTrace();
                                    AppLogger.error("calculateCurrentLocation error:" + e.getMessage());
                                    locationErrorLogged = true;
                                } else {
                                    AppLogger.logThrowableWithMessage("calculateCurrentLocation error:", e);
                                }
                            } finally {
                                // Clearing the field in finally lets the next ranging result start
                                // a new calculation even after an exception.
                                locationThread = null;
                            }

                        };
                        locationThread = new Thread(locationRunnable);
                        locationThread.start();

                    }
                } catch (Exception e) {
                    AppLogger.logThrowableWithMessage("calculateCurrentLocation error",
                            e);
                }

            }

        }

    }
}
