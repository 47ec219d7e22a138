/*
 * Runs the splash screen that holds the user back while startup work finishes. On start it checks
 * the app instance and storage, holds a screen wake lock and waits for the content store to
 * initialize. When the stored refresh interval says a check is due and the network is up, it asks
 * the store for a version check and the list of update packs. The store answers through the
 * PackCallback methods, which lead to a confirmation dialog, a download with a progress dialog, or
 * an error dialog; dialogs are chosen by integer ids in createDialog. Most paths end in
 * registerMediaReceiver, then askNotificationPermission and waitForInitAndLaunch, which keeps the
 * screen up for at least two seconds, releases the wake lock and hands over to
 * EgcfFragmentActivity.
 */
package de.teldatix.android.eyeguidecf.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.dialogs.ConfirmDialog;
import de.teldatix.android.eyeguidecf.activities.dialogs.MarketUpdateDialog;
import de.teldatix.android.eyeguidecf.activities.dialogs.UpdateProgressDialog;
import de.teldatix.android.eyeguidecf.content.ContentLoader;
import de.teldatix.android.eyeguidecf.content.PackCallback;
import de.teldatix.android.eyeguidecf.content.PackInfo;
import de.teldatix.android.eyeguidecf.content.ReviewQueue;
import de.teldatix.android.eyeguidecf.company.query.CompanyQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.favourite.db.FavouriteDb;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.database.RefreshInterval;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.PermissionRequests;
import de.teldatix.android.eyeguidecf.util.Placeholders;
import de.teldatix.android.eyeguidecf.util.WifiConnector;
import de.teldatix.android.eyeguidecf.toast.ToastListener;
import de.teldatix.android.eyeguidecf.toast.Toaster;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * this activity only serves its main content to stop the user from trying to interact with the main screen while it is loading. It only retrieves the latest data version and terminates when
 * done.
 */
public final class StartActivity extends BaseDialogActivity implements PackCallback.ResultCallback,
    PackCallback.ListCallback, PackCallback.ErrorCallback, PackCallback, PackCallback.FailureCallback {
  /**
   * Message and pack list from the last non-empty onListLoaded; dialog 19 reads both when it is
   * built, so they must be set before showDialogSafely(19).
   */
  private String updateMessage;
  private List<PackInfo> pendingUpdates;
  private ProgressBar progressBar;
  /**
   * Created and acquired in runStartupChecks and released in waitForInitAndLaunch or onStop; it
   * stays null until onStart gets past its checks, which onRequestPermissionsResult uses to ignore
   * early results.
   */
  private PowerManager.WakeLock wakeLock;
  /**
   * Set by runStartupChecks from the refresh interval; onFinished runs a version check only when
   * this is true and the network is available.
   */
  private boolean updateDue;
  /**
   * Taken in initializeUI; waitForInitAndLaunch measures the two-second minimum display from it.
   */
  private long startTime;
  /**
   * Request code of the permission dialog in flight; -1 means none, and onRequestPermissionsResult
   * acts only on values above zero.
   */
  private int pendingRequest = -1;
  /**
   * Assigned whenever dialog 21 is created; onStateChanged writes progress into it once it exists.
   */
  private UpdateProgressDialog progressDialog;
  /**
   * The pack and phase the progress dialog text currently describes, so repeated reports for the
   * same pair only move the bar.
   */
  private PackInfo currentItem;
  private Phase currentPhase;
  /**
   * Static, so across all instances in the process at most two null-wake-lock errors are logged.
   */
  private static int wakeLockWarnings;
  /**
   * True when the launching intent carries a non-empty auto-update extra; updates then download
   * without asking.
   */
  private boolean autoUpdate;
  /**
   * Last error from onFailed, read by dialog 2 to pick its message.
   */
  private Throwable failure;
  private boolean fallbackStarted = false;
  private List<String> localFavorites;
  private List<Stand> favoriteConflicts;
  /**
   * Set once write access is granted so a later FileNotFoundException shows the error dialog
   * instead of asking again.
   */
  private boolean storagePermissionGranted;

  /**
   * Offers taking over old favourites when the config has take-over text and at least one stored
   * favourite has a matching stand; otherwise goes straight to askNotificationPermission.
   */
  private void registerMediaReceiver() {
    if (AppConfig.hasFavouriteTakeOverText()) {
      // check if SCANNED local favorites exist
      localFavorites = FavouriteDb.readOldFavourites();

      if ((localFavorites != null) && !localFavorites.isEmpty()) {
        // check for conflicts if at least one favorite was found
        CompanyQuery query = new CompanyQuery();
        favoriteConflicts = query.loadEntries(localFavorites);

        if ((favoriteConflicts != null) && !favoriteConflicts.isEmpty()) {
          // Dialog 4 reads the sizes of both lists, so they must be filled first; each of its
          // buttons and cancel continue with askNotificationPermission.
          showDialog(4);
          return;
        }
      }
    }

    // no favorites or no favorite take over required
    askNotificationPermission();
  }

  /**
   * Final step: builds the intent for EgcfFragmentActivity, forwards the launch URI when its
   * scheme is accepted, clears the app's startup flag and finishes this activity.
   */
  private void unregisterMediaReceiver() {
    Intent nextIntent = getIntent();
    Uri viewUri = nextIntent.getData();

    final Intent localIntent = new Intent(getApplicationContext(), EgcfFragmentActivity.class);
    String scheme;
    if (viewUri != null) {
      AppLogger.info("viewUri: " + viewUri.toString());
      scheme = viewUri.getScheme();
      if (scheme == null) {
        AppLogger.info("viewUri: getScheme() returned null");
      } else if (AppUriBuilder.isEgcfOrAppScheme(scheme) || AppUriBuilder.isHttpScheme(scheme)) {
        localIntent.setAction(Intent.ACTION_VIEW);
        localIntent.setData(viewUri);
      }
    }
    EyeGuideCFApp.startupPending = false;
    localIntent.putExtra("fade_in_center", "fade_in_center");
    AppLogger.info("starting EgcfFragmentActivity");
    if (fallbackStarted) {
      fallbackStarted = false;
      AppLogger.error("made it anyway?!?");
    }
    startActivity(localIntent);
    finish();
    // Called after finish so the exit animation applies to this closing activity.
    overridePendingTransition(R.anim.fade_in_center, R.anim.slide_middle_to_bottom);

  }

  /**
   * Dialog 20: the first button opens the store listing and closes this activity; the second asks
   * for the update list again when online, otherwise continues startup without updating.
   */
  private Dialog createRetryDialog() {
    final StartActivity self = this;

    return MarketUpdateDialog.createMarketUpdateDialog(this, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        openStoreListing();

        self.finish();
      }
    }, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        if (EyeGuideCFApp.getInstance().isNetworkAvailable()) {
          // do not reset app, just retry getting the list
          EyeGuideCFApp.getInstance().getContentStore().addListListener(self);
        } else {
          registerMediaReceiver();
        }
      }
    });
  }

  /**
   * A missing pref under the key "true" marks the first run: it is written as "false" and true is
   * returned, so later runs depend only on ContentLoader.needsUpdate().
   */
  private boolean isFirstStart() {
    if (EyeGuideCFApp.getInstance().getPrefStringOr("true", null) == null) {
      EyeGuideCFApp.getInstance().putStringPref("true", "false");
      return true;
    }

    return ContentLoader.needsUpdate();
  }

  /**
   * this method will watch the progress dialog and dismiss it when target time is reached, then start mainactivity.
   */
  private void waitForInitAndLaunch() {
    // try to send all reviews we stored locally but could not send directly
    ReviewQueue.getInstance().trySend();

    // Example: elapsed 500 ms reposts after 500 ms; the next pass sees about 1000 ms and reposts
    // after 1000 ms; the pass at about 2000 ms falls through and launches. ReviewQueue.trySend
    // runs on every pass.
    final long duration = System.currentTimeMillis() - startTime;

    if (duration < 2000L) {
      try {
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            waitForInitAndLaunch();
          }
        }, duration);
        return;
      } catch (Exception ex) {
        // If posting fails, the launch goes ahead at once instead of waiting.
        AppLogger.logException(ex);
      }
    }
    dismissDialog();
    // Relies on runStartupChecks having created the wake lock before this point.
    if (wakeLock.isHeld()) {
      wakeLock.release();
    }
    unregisterMediaReceiver();
  }

  private void continueStartup() {
    // first give processes a little time to build up
    waitForInitAndLaunch();

  }

  /**
   * Shows the notification prompt only when an app config exists and push is neither enabled nor
   * already asked; both answers record the choice and continue startup, and every other case
   * continues at once.
   */
  private void askNotificationPermission() {

    if (AppConfig.hasAppConfig()) {
      if (!AppConfig.isPushNotificationsEnabled()) {
        if (!AppConfig.isPushNotificationsRequested()) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setCancelable(false).setTitle(R.string.notifications_request_title).setMessage(R.string.notifications_request_message)
              .setPositiveButton(R.string.notifications_request_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                  AppConfig.setPushNotificationsEnabled(true);
                  AppConfig.setPushNotificationsRequested(true);
                  Placeholders.noOpVoid();
                  AnalyticsTracker.getInstance().trackPushPermission(true);
                  continueStartup();
                }
              }).setNegativeButton(R.string.notifications_request_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              AppConfig.setPushNotificationsEnabled(false);
              AppConfig.setPushNotificationsRequested(true);
              AnalyticsTracker.getInstance().trackPushPermission(false);
              continueStartup();
            }
          });
          final AlertDialog dialog = builder.create();
          dialog.show();
          return;
        }
      }
    }

    continueStartup();
  }

  /**
   * Opens this app's page in a store app; without one, the ACTION_VIEW intent falls back to the
   * web store page. If the package info cannot be read, nothing is opened.
   */
  private void openStoreListing() {
    String packageName;
    try {
      packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
    } catch (final PackageManager.NameNotFoundException e) {
      AppLogger.logSourceException(StartActivity.class, e);
      return;
    }

    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    } catch (final ActivityNotFoundException anfe) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
    }
  }

  /**
   * Called from onStart: on the first run it logs the WebView state and shows notice 18, then
   * takes the wake lock, decides whether an update check is due and registers with the content
   * store.
   */
  @SuppressWarnings("deprecation")
  private void runStartupChecks() {
    if (isFirstStart()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        try {
          if (!AppUriBuilder.hasWebViewPackage()) {
            AppLogger.info("webview not installed");
          }

          if (!AppUriBuilder.hasWebViewFeature()) {
            AppLogger.error("webview not available");
          }

        } catch (Exception ex) {
          AppLogger.logException(ex);
        }
      }

      // Notice 18 has no buttons and cannot be cancelled; it stays until a later dismissDialog
      // closes it.
      showDialog(18);
    }

    final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // Keeps the screen on, dimmed, while startup and downloads run, and turns it on if it was off.
    wakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),
        "Screen dim Wake Lock");
    wakeLock.acquire();

    progressBar.setProgress(0);

    String updateInterval = EyeGuideCFApp.getInstance().getPrefStringOr("listUpdateInterval", null);
    if (updateInterval == null) {
      EyeGuideCFApp.getInstance().putStringPref("listUpdateInterval", RefreshInterval.ON_START.name());
      updateInterval = EyeGuideCFApp.getInstance().getPrefStringOr("listUpdateInterval", null);
    }
    // On the first run the pref is filled with ON_START, so an update check is always due then.
    RefreshInterval refreshInterval = RefreshInterval.valueOf(updateInterval);
    if (refreshInterval != RefreshInterval.NEVER) {
      String lastCheck = EyeGuideCFApp.getInstance().getRawPref("lastUpdateCheck");
      // Example: interval ON_START always sets updateDue; with any other interval except NEVER, a
      // lastCheck of 0 counts as due only if isExpired says so.
      if ((lastCheck == null) || (refreshInterval == RefreshInterval.ON_START)
          || refreshInterval.isExpired(Long.parseLong(lastCheck))) {
        updateDue = true;
      }
    }

    // If the listener joins an update already running, the progress dialog is shown; otherwise the
    // activity waits for initialization through onFinished.
    if (EyeGuideCFApp.getInstance().getContentStore().tryAddUpdateListener(this)) {
      showDialogSafely(21);
    } else {
      EyeGuideCFApp.getInstance().getContentStore().addInitListener(this);
    }
  }

  /**
   * Update finished: shows a success toast, continues startup and sets a pref flag telling later
   * code to check favourites for changes.
   */
  @Override
  public void onDone() {
    dismissDialog();
    final Toaster t = Toaster.makeText(getApplicationContext(), R.string.update_successfull_text, Toast.LENGTH_SHORT);
    // The listener only logs; it lets the Toaster report a toast problem without crashing.
    t.setToastListener(new ToastListener() {
      @Override
      public void onToast(Toast toast) {
        AppLogger.info("prevented toast crash");
      }
    });
    t.show();
    EyeGuideCFApp.getInstance().logStorageInfo();
    registerMediaReceiver();
    EyeGuideCFApp.getInstance().putBoolPref("checkFavChanges", true);
  }

  /**
   * Content store ready: starts a version check when one is due and the device is online,
   * otherwise skips updating and continues startup.
   */
  @Override
  public void onFinished() {
    AppLogger.info("StartActivity::onInitializationFinished");
    if (this.updateDue && EyeGuideCFApp.getInstance().isNetworkAvailable()) {
      // force a version check
      EyeGuideCFApp.getInstance().getContentStore().addVersionListener(this);
    } else {
      // otherwise continue with app
      registerMediaReceiver();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    AppLogger.info("StartActivity::onCreate");
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);

    // Without the application instance nothing more is set up here; onStart then shows error
    // dialog 2.
    if (EyeGuideCFApp.getInstance() == null) {
      AppLogger.info("EyeGuideCFApp.i() is null!?!");
      return;
    }

    // forget the bluetooth request time once it is older than three hours
    String btRequestTime = EyeGuideCFApp.getInstance().getRawPref("bleBluetoothRequestTime");
    if (btRequestTime != null) {
      long currentTime = System.currentTimeMillis();
      // The stored value is epoch millis: stored at T and now T plus four hours is past T plus
      // three hours, so the pref is removed.
      if (btRequestTime == null || ((Long.parseLong(btRequestTime) + TimeUnit.HOURS.toMillis(3)) < currentTime)) {
        EyeGuideCFApp.getInstance().removeRawPref("bleBluetoothRequestTime");
      }
    }

    autoUpdate = ((getIntent() != null) && !TextUtils.isEmpty(getIntent().getStringExtra("EyeGuideCFActivity.EXTRA_AUTO_UPDATE")));

    AppLogger.info("StartActivity::onCreate done");
  }

  /**
   * Handles the location (4) and storage (5) permission answers; storage denied finishes the
   * activity, storage granted starts initialization again.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    AppLogger.info("StartActivity::onRequestPermissionsResult " + requestCode + " requested " + pendingRequest);
    // A result before runStartupChecks has run is ignored.
    if (wakeLock == null) {
      if(wakeLockWarnings < 2){
        AppLogger.error("wtf? wakeLock is null " + wakeLockWarnings);
        wakeLockWarnings++;
      }
      return;
    }
    if (pendingRequest > 0) {
      if (requestCode == 4) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          ContentLoader.initAppState();

        }
        // Launches whether or not location was granted; granting only adds the app state
        // initialization.
        waitForInitAndLaunch();
      } else if (requestCode == 5) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
          storagePermissionGranted = true;
          // Registers for initialization again so the operation that failed without storage access
          // runs once more.
          EyeGuideCFApp.getInstance().getContentStore().addInitListener(this);
        } else {
          finish();
        }
      }
    }
    AppLogger.info("StartActivity::onRequestPermissionsResult done");

  }

  /**
   * Only closes the shown dialog; nothing is written into outState.
   */
  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    dismissDialog();
  }

  /**
   * Shows error dialog 2 without an app instance and dialog 3 when storage is not mounted;
   * otherwise clears a failure marker left by a crash exit and runs the startup checks.
   */
  @Override
  public void onStart() {
    super.onStart();

    if (EyeGuideCFApp.getInstance() == null) {
      showDialog(2);
      return;
    }

    if (!StorageManager.INSTANCE.isStorageMounted()) {
      AppLogger.info("SDCard not fully accessible");
      showDialog(3);
      return;
    }

    String debugSharedKey = "className";
    // The marker is written by dialog 2 on dismissal when the app instance was missing; finding it
    // means the previous start failed that way.
    String className = super.getApplication().getSharedPreferences("prefDebug", 0).getString(debugSharedKey, null);

    if (className != null) {
      AppLogger.warn("recovered from failure: " + className);
      super.getApplication().getSharedPreferences("prefDebug", 0).edit().remove(debugSharedKey).apply();
    }

    runStartupChecks();
  }

  /**
   * Leaving the screen detaches from the content store, frees the wake lock and closes dialogs, so
   * callbacks stop reaching this activity.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (EyeGuideCFApp.getInstance() != null) {
      EyeGuideCFApp.getInstance().getContentStore().removeListener(this);
    }
    if (wakeLock != null) {
      if (wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
    dismissDialog();
  }

  /**
   * Dialog 19: asks before downloading the packs and shows their total size. Confirm starts the
   * download; decline continues startup without updating. A null list yields no dialog.
   */
  private Dialog createUpdateDialog(final String message, final List<PackInfo> ui) {
    if (ui == null) {
      return null;
    }
    long totalSize = 0;
    for (PackInfo i : ui) {
      totalSize += i.getSize();
    }
    String body;
    // Without a server message the default text gets the size in parentheses, prefixed with "Test:
    // " when the update check setting is on.
    if (TextUtils.isEmpty(message)) {
      body = getString(R.string.update_available_text) + " (" + CommonUtils.formatByteSize(totalSize) + ")";
      if (EyeGuideCFApp.getInstance().isUpdateCheckEnabled()) {
        body = "Test: " + body;
      }
    } else {
      // Example: with packs of 3 MB and 2 MB, "$(SIZE)" in the message becomes the formatted 5 MB,
      // followed by the download prompt on a new line.
      body = message.replace("$(SIZE)", CommonUtils.formatByteSize(totalSize)) + "\n" + getString(R.string.update_download_now);
    }

    final List<PackInfo> p = ui;
    final StartActivity enclosingActivity = this;

    return ConfirmDialog.createConfirmDialog(this, body, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        startDownload(p);
      }
    }, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        enclosingActivity.registerMediaReceiver();
      }

    });
  }

  /**
   * Sets up the fullscreen layout and progress bar and resets the state runStartupChecks depends
   * on, including the start time for the minimum display.
   */
  @Override
  protected void initializeUI(final Bundle savedInstanceState) {
    overridePendingTransition(R.anim.slide_bottom_to_middle, R.anim.fade_out_center);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

    setContentView(R.layout.start);

    progressBar = (ProgressBar) findViewById(R.id.start_progressbar);
    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_drawable));
    progressBar.setVisibility(View.VISIBLE);
    updateDue = false;
    startTime = System.currentTimeMillis();
    currentItem = null;
  }

  /**
   * Shows the progress dialog before starting so onStateChanged has a dialog to write into.
   */
  void startDownload(List<PackInfo> packs) {
    showDialogSafely(21);
    EyeGuideCFApp.getInstance().logStorageInfo();
    EyeGuideCFApp.getInstance().getContentStore().startUpdate(this, packs);
  }

  /**
   * provides a different method than Activity.showDialog(int) to display a dialog. Internally this means that the method dismisses and eventually existing dialog to prevent a DialogLeaked
   * exception.
   */
  protected void showDialogSafely(int id) {
    dismissDialog();
    showDialog(id);
  }

  /**
   * A failed list fetch is logged and startup continues without updates.
   */
  @Override
  public void onListFailure(Exception e) {
    AppLogger.logTypedException(StartActivity.class, e);
    registerMediaReceiver();
  }

  /**
   * Builds the dialogs shown by id here: 21 progress, 19 update confirmation, 20 retry/store, 2
   * fatal error, 18 first-start notice, 4 favourite take-over; other ids go to the base class.
   */
  @Override
  protected Dialog createDialog(int id, final Bundle args) {
    switch (id) {
      case 21:
        progressDialog = new UpdateProgressDialog(this);
        return progressDialog;
      case 19:
        return createUpdateDialog(updateMessage, pendingUpdates);
      case 20:
        return createRetryDialog();
      case 2:
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        String messageText = getString(R.string.error_message_text);
        boolean badZip = false;
        // Picks the most specific message: missing instance, broken install package, native
        // library error, no space, then the default text with the failure appended.
        if (EyeGuideCFApp.getInstance() == null) {

          messageText = getString(R.string.error_message_invalid_init_text);
        } else if (AppLogger.isZipError(failure)) {
          messageText = getString(R.string.error_message_invalid_installation_text);
          badZip = true;
        } else if (AppLogger.isBadNativeLibraryError(failure)) {
          // happens when getting installed on adoptable storage
          messageText = getString(R.string.error_message_adoptable_storage);
        } else if (AppLogger.isNoSpaceError(failure)) {
          messageText = getString(R.string.error_message_nospc);
        } else if (failure != null) {
          messageText += "\n\n" + failure.toString();
          AppLogger.logException(failure);
        } else {
          AppLogger.logException(failure);
        }

        alertBuilder.setMessage(messageText);
        if (EyeGuideCFApp.getInstance() == null) {
          alertBuilder.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              dialog.dismiss();
            }
          });
        }

        final AlertDialog alert = alertBuilder.create();
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);
        final boolean uninstall = badZip;
        // Dismissing this dialog always ends the process; a broken installation first opens the
        // uninstall screen for this package.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          @SuppressLint("ApplySharedPref")
          public void onDismiss(final DialogInterface dialog) {
            if (EyeGuideCFApp.getInstance() == null) {
              // commit writes synchronously, so the marker read by onStart is on disk before
              // System.exit runs.
              getApplication().getSharedPreferences("prefDebug", 0).edit().putString("className", getApplication().getClass().getCanonicalName()).commit();
            } else if (uninstall) {
              final Intent intent = new Intent(Intent.ACTION_DELETE);
              intent.setData(Uri.parse("package:" + getPackageName()));
              startActivity(intent);
            }
            finish();
            System.exit(0);
          }
        });
        return alert;
      case 18:
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.first_start_notice);
        final AlertDialog firstStartAlert = builder.create();
        firstStartAlert.setCancelable(false);
        firstStartAlert.setCanceledOnTouchOutside(false);
        return firstStartAlert;
      case 4:
        final AlertDialog.Builder takeOverBuilder = new AlertDialog.Builder(this);
        takeOverBuilder.setTitle(getString(R.string.favorite_take_over));
        takeOverBuilder.setCancelable(true);
        // The take-over text gets the number of stored favourites and the number of matched
        // stands.
        final String displayText = AppConfig.getFavouriteTakeOverText(localFavorites.size(), favoriteConflicts.size());
        takeOverBuilder.setMessage(displayText)
            .setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // Accepting stores each matched stand through SyncManager and backs up the old
                // database.
                AnalyticsTracker.getInstance().trackCompanyTakeover(favoriteConflicts.size(), localFavorites.size());
                // store each conflicting favorite
                for (Stand conflictStand : favoriteConflicts) {
                  SyncManager.getInstance().storeItem(conflictStand);
                }

                FavouriteDb.backupDatabase();
                dialog.dismiss();
                askNotificationPermission();
              }
            });

        // Deciding later keeps the old favourites untouched, with no backup, so the offer can
        // appear again on a later start.
        takeOverBuilder.setNeutralButton(getString(R.string.decide_later), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            askNotificationPermission();
          }
        });

        // Refusing backs up the database without storing any stand.
        takeOverBuilder.setNegativeButton(getString(R.string.no_take_over), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            FavouriteDb.backupDatabase();
            dialog.dismiss();
            askNotificationPermission();
          }
        });

        takeOverBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            askNotificationPermission();
          }
        });

        return takeOverBuilder.create();

      default:
        return super.createDialog(id, args);
    }
  }

  /**
   * A failed version result falls back to fetching the update list directly.
   */
  @Override
  public void onResultFailure(Exception e) {
    AppLogger.logTypedException(StartActivity.class, e);
    EyeGuideCFApp.getInstance().getContentStore().addListListener(this);
  }

  /**
   * A FileNotFoundException before storage access was granted is treated as missing permission and
   * asks for it once; any other failure, or a repeat, shows error dialog 2.
   */
  @Override
  public void onFailed(Throwable e) {
    // check for storage permission here
    if (e instanceof FileNotFoundException && !storagePermissionGranted) {
      AppLogger.info("requesting write permission");
      pendingRequest = 5;
      PermissionRequests.requestWriteStoragePermission(this);
    } else {
      failure = e;
      showDialogSafely(2);
    }
  }

  /**
   * True from the version check shows the store/retry dialog; false goes on to fetch the list of
   * update packs.
   */
  @Override
  public void onResult(Boolean result) {
    if (result) {
      showDialogSafely(20);
    } else {
      EyeGuideCFApp.getInstance().getContentStore().addListListener(this);
    }
  }

  /**
   * Records the check time used by the refresh interval, then either continues startup when
   * nothing is pending or starts the download.
   */
  @Override
  public void onListLoaded(String msg, List<PackInfo> ui) {
    // save last check
    EyeGuideCFApp.getInstance().putStringPref("lastUpdateCheck", Long.toString(System.currentTimeMillis()));

    if ((ui == null) || (ui.size() <= 0)) {
      registerMediaReceiver();
    } else {
      updateMessage = msg;
      pendingUpdates = ui;
      // Downloads without asking when auto-update was requested or the device is on Wi-Fi;
      // otherwise asks first with dialog 19.
      if (autoUpdate) {
        startDownload(pendingUpdates);
      } else if (WifiConnector.isOnWifi()) {
        // download now
        startDownload(pendingUpdates);
      } else {
        showDialogSafely(19);
      }
    }
  }

  /**
   * Update failed: closes the progress dialog, shows a failure toast and continues startup with
   * the content already present.
   */
  @Override
  public void onError(Exception e) {
    dismissDialog();
    AppLogger.logTypedException(StartActivity.class, e);
    Toaster.makeText(getApplicationContext(), R.string.update_failed_text, Toast.LENGTH_SHORT).show();
    EyeGuideCFApp.getInstance().logStorageInfo();
    registerMediaReceiver();
  }

  /**
   * CLEANUP has one text for every pack; other phases pick by the pack's content type, the
   * download text for DOWNLOAD and the updating text for any other phase. Unknown types give an
   * empty string.
   */
  private String getPhaseText(PackInfo item, Phase phase) {
    if (phase == Phase.CLEANUP) {
      return getString(R.string.update_cleanup_text);
    }
    switch (ContentLoader.getTypeByName(item.getPackageName())) {
      case PICTURES:
        return getString(phase == Phase.DOWNLOAD ? R.string.update_downloading_pictures_text : R.string.update_updating_pictures_text);
      case WEB:
        return getString(phase == Phase.DOWNLOAD ? R.string.update_downloading_web_text : R.string.update_updating_web_text);
      case DATABASE:
        return getString(phase == Phase.DOWNLOAD ? R.string.update_downloading_db_text : R.string.update_updating_db_text);
      default:
        return "";
    }
  }

  /**
   * INIT progress goes to the screen's own bar; later phases go to the progress dialog, which is
   * opened if it does not exist yet.
   */
  @Override
  public void onStateChanged(final PackInfo item, final Phase phase, int bytes, final int progress) {
    if (phase == Phase.INIT) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressBar.setProgress(progress);
        }
      });
    } else if (progressDialog != null) {
      // For the same pack and phase only the bar moves; a new pair replaces the dialog text and
      // byte count.
      if (item.equals(currentItem) && (currentPhase == phase)) {
        progressDialog.setProgress(progress);
      } else {
        currentItem = item;
        currentPhase = phase;
        progressDialog.updateProgress(getPhaseText(item, phase), bytes);
      }
    } else {
      // This report is not shown; only the dialog is opened, and later reports fill it.
      showDialogSafely(21);
    }
  }

  /**
   * Always returns true to the content store.
   */
  @Override
  public boolean isCanceled() {
    return true;
  }
}
