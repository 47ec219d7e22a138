/*
 * Base class for screens hosted by an activity that implements FragmentListener. onCreateView
 * reads the "uri" argument for the title and the splash, tracking and banner flags. onResume then
 * either starts a background preload or goes straight to splash handling. Every visible state
 * change goes to the host as a number, through showFragmentState and hideFragment. A successful
 * preload runs prepareData, hides the current state, offers a splash and refreshes the menu and
 * fonts. listener is set only in onAttach, so calls that use it depend on attachment having
 * happened.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.BaseDialogActivity;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.content.AdManager;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.model.BeaconIdentity;
import de.teldatix.android.eyeguidecf.model.NavItem;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.FontHelper;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;

public abstract class BaseFragment extends SafeLaunchFragment {

    /**
     * Callbacks the host activity must provide; onAttach rejects any activity that does not
     * implement this interface.
     */
    public interface FragmentListener {
        public void hideFragment(BaseFragment f);
        public void showFragmentState(BaseFragment f, int stateCode, Bundle b);
        public void setFragmentTitle(BaseFragment f, String t);
        public String resolveTitle(NavItem.NavType t);
        public void openListUri(Uri uri, ListAdapter a, int i);
        public void handleSplashId(String id);
        public void showBanner(BeaconIdentity b);
        public ListAdapter getAdapter();
        public void removeBanner(BeaconIdentity b);
        public boolean isSplashVisible();
        public int getCurrentPosition();
        public boolean hasPendingState();

        public void openUri(Uri data);

        public Uri getCurrentUri();

        public Context getContext();

        public void finishAll();

        public void navigateBack();

        public void refresh();

        public Uri getStartUri();
    }

    /**
     * Runs loadData() off the main thread and reports back through onPreloadFinished or
     * onPreloadFailed. A new task is created on every onResume and cancelled in onPause and
     * onDestroy.
     */
    protected final class PreloadTask extends AsyncTask<Object, Object, Exception> {
        /**
         * Set by requestCancel and checked first in onPostExecute, so a cancelled task never
         * reaches onPreloadFinished or onPreloadFailed.
         */
        private boolean cancelled = false;

        public PreloadTask() {

        }

        /**
         * Sets the flag before delegating, so the result is ignored even when AsyncTask.cancel
         * returns false because the work already finished.
         */
        public boolean requestCancel(boolean mayInterruptIfRunning) {
            cancelled = true;
            return super.cancel(mayInterruptIfRunning);
        }

        @Override
        protected Exception doInBackground(Object... params) {
            try {
                loadData();
            } catch (Exception e) {
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception ex) {
            if (cancelled) {
                return;
            }

            if (ex != null) {
                onPreloadFailed(ex);
            } else {
                onPreloadFinished();
            }
        }
    }

    /**
     * Clears the task reference first, so onPause and onDestroy do not cancel a finished task. A
     * failing prepareData is only logged; the hide request, splash check and layout refresh still
     * run, with the hide request going out before any splash state.
     */
    private void onPreloadFinished() {
        preloadTask = null;
        try {
            prepareData();
        } catch (Exception e) {
            AppLogger.logSourceException(getClass(), e);
        }
        dismissFragment();
        showSplashIfNeeded();
        refreshLayout();
    }

    /**
     * Non-null from the task's creation in onResume until onPreloadFinished or onPreloadFailed
     * clears it.
     */
    private PreloadTask preloadTask;
    /**
     * Assigned in onAttach; dismissFragment, showState and onDestroy dereference it without a null
     * check.
     */
    protected FragmentListener listener;
    /**
     * Once true, onResume no longer passes the splash id to the listener. onCreateView can set it
     * from the arguments, and the first resume sets it after handling the id.
     */
    protected boolean noSplash = false;
    /**
     * After 5000 ms it dismisses and advances the AdManager nag, but only if the activity still
     * shows a dialog whose id is 14, the state that showSplashIfNeeded requests; otherwise it does
     * nothing. new Handler() binds to the calling thread's looper, so call this on the main
     * thread.
     */
    private void scheduleSplashRetry() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null
                        || ((BaseDialogActivity) getActivity()).getDialog() == null
                        || ((BaseDialogActivity) getActivity()).getDialogId() != 14) {
                    return;
                }

                dismissFragment();
                AdManager.getInstance().advanceNag();
            }
        }, 5000L);
    }

    /**
     * Same check as scheduleSplashRetry, but after 10000 ms, for dialog id 23, the state
     * tryShowPreload requests, and without advancing the nag.
     */
    private void scheduleSplashDismiss() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null
                        || ((BaseDialogActivity) getActivity()).getDialog() == null
                        || ((BaseDialogActivity) getActivity()).getDialogId() != 23) {
                    return;
                }

                dismissFragment();
            }
        }, 10000L);
    }

    /**
     * Hides first, logs, then lets the subclass react through onPreloadError; an exception from
     * that hook is logged instead of propagating into the AsyncTask callback.
     */
    private void onPreloadFailed(Exception e) {
        dismissFragment();
        AppLogger.logThrowableWithMessage(this.getClass().toString() + " Preload task failed", e);
        try {
            preloadTask = null;
            onPreloadError(e);
        } catch (Exception e2) {
            AppLogger.logSourceException(getClass(), e2);
        }
    }
    /**
     * Synchronized on this fragment; needs listener to be set.
     */
    public final synchronized void dismissFragment() {
        AppLogger.info(getClass().getSimpleName() + " dismiss request: " + instanceId);
        listener.hideFragment(this);
    }

    /**
     * Parsed from the "uri" argument in onCreateView; stays null when the fragment has no
     * arguments.
     */
    protected Uri uri;
    protected String title;
    /**
     * Returns the type of this fragment
     */
    public abstract int getContentType();

    public FragmentListener getListener() {
        return this.listener;
    }

    /**
     * Null when there is no uri or no splashId parameter; onResume passes the result to
     * handleSplashId even when it is null.
     */
    protected String getSplashId() {
        if(uri != null) {
            return uri.getQueryParameter("splashId");
        }
        return null;
    }

    /**
     * A subclass returning false stops showSplashIfNeeded from requesting state 14; the popup from
     * tryShowPreload is not affected.
     */
    public boolean isSplashEnabled() {
        return true;
    }
    public String getFragmentTitle() {
        return title;
    }

    protected BeaconIdentity banner;
    /**
     * Fresh random value per onCreate; it tags every lifecycle log line and is passed into the
     * BeaconIdentity built by parseBanner.
     */
    protected UUID instanceId;

    protected abstract boolean hasDefaultState();
    /**
     * onResume evaluates this twice, so it should give the same answer both times.
     */
    protected abstract boolean needsPreload();
    public void onBeforeShow() {

    }
    public void onAfterShow() {

    }

    /**
     * Posts to the handler's thread, so it can be called from loadData in the background. Null or
     * empty text hides the target with GONE; other text makes it visible and sets it on TextView
     * targets.
     */
    protected void postText(Handler handler, final View target, final String text) {
        if(target != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(TextUtils.isEmpty(text)) {
                        target.setVisibility(View.GONE);
                    } else {
                        target.setVisibility(View.VISIBLE);

                        if(target instanceof TextView) {
                            ((TextView) target).setText(text);
                        } else if(target instanceof Button) {
                            ((Button) target).setText(text);
                        }
                    }
                }
            });

        }
    }

    /**
     * Main-thread hook after loadData succeeds; any exception it throws is logged by
     * onPreloadFinished.
     */
    protected void prepareData() throws JSONException {

    }

    /**
     * Background-thread hook run by PreloadTask; view updates from here should go through
     * postText.
     */
    protected void loadData() throws Exception {

    }

    /**
     * Only a VISIBLE view is changed; INVISIBLE views are left as they are.
     */
    protected void hideView(View v) {
        if(v != null && v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Only a GONE view is made visible; INVISIBLE views are left as they are.
     */
    protected void showView(View v) {
        if(v != null && v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the window token of this fragment's root view; any failure is logged and swallowed.
     */
    protected void hideKeyboard() {
        try {
            if(getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null && getView() != null) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        } catch(Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Set true in onCreate and false in onStop.
     */
    protected boolean started = false;

    protected void refreshLayout() {
        refreshMenu();
        FontHelper.applyFont(getView());
    }

    /**
     * Casts the activity to EgcfFragmentActivity, which throws ClassCastException under any other
     * host. Asks it for this fragment's menu and lets the subclass fill it; with no activity it
     * logs a stack trace.
     */
    protected final void refreshMenu() {
        EgcfFragmentActivity a = (EgcfFragmentActivity) getActivity();
        if(a != null) {
            Menu m = a.getMenuFor(this);
            if(m != null) {
                populateMenu(m);
            }
        } else {
            AppLogger.info("activity is null in refreshMenu()");
            AppLogger.logStackTrace();
        }
    }

    /**
     * Exceptions are caught in onCreateView, which then returns a null view.
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  throws Exception;

    /**
     * Builds a cancellable dialog whose neutral button opens the innovation guide uri through the
     * listener; the positive button only closes it.
     */
    protected void showLockedDialog(Item e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.ig_not_unlocked);
        builder.setTitle(R.string.ig_title);
        builder.setNeutralButton(R.string.ig_more_info, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                listener.openUri(AppUriBuilder.innovationGuideUri());
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {

            }
        });
        builder.setCancelable(true);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Sets started and a new instanceId before any later lifecycle log uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        started = true;
        instanceId = UUID.randomUUID();
        AppLogger.info(getClass().getSimpleName() + " onCreate " + instanceId);
    }

    /**
     * noSplash ends up true if it was already true, if the uri has noSplash=true, or if the bundle
     * holds a "noSplash" key of any value. For example "?noSplash=false" with no bundle key leaves
     * it false. noTracking is overwritten the same way rather than OR'ed, so an earlier
     * setNoTracking(true) is replaced.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        AppLogger.info(getClass().getSimpleName() + " onCreateView " + instanceId);
        setHasOptionsMenu(true);

        if(getArguments() != null) {
            uri = Uri.parse(getArguments().getString("uri"));
            title = uri.getQueryParameter("title");
            noSplash = noSplash || Boolean.parseBoolean(uri.getQueryParameter("noSplash"));

            if(getArguments().containsKey("noSplash")) {
                noSplash = true;
            }
            noTracking = Boolean.parseBoolean(uri.getQueryParameter("noTracking"));

            if(getArguments().containsKey("noTracking")) {
                noTracking = true;
            }
        }

        View v = null;

        try {
            v = createContentView(inflater, container, savedInstanceState);
        } catch (Exception e) {
            // On a web view inflate error it also logs whether the web view package and feature
            // are present.
            if(AppLogger.isObservableWebViewInflateError(e)) {
                AppLogger.info("webview installed: " + AppUriBuilder.hasWebViewPackage());
                AppLogger.info("webview available: " + AppUriBuilder.hasWebViewFeature());
            }
            AppLogger.logException(e);
        }

        // A null title reaches the listener as an empty string.
        notifyTitle(title);
        FontHelper.applyFont(v);

        return v;
    }

    public abstract void populateMenu(Menu menu);

    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }
    /**
     * Requests state 1 through the host.
     */
    public void showDefault() {
        showState(1);
    };

    public Dialog createDialog(int arg, Bundle b) {
        return null;
    };

    public void onDialogPrepared(int arg, Dialog dialog) {

    };

    protected void onPreloadError(Exception ex) {

    }

    public void setNoTracking(boolean noTracking) {
        this.noTracking = noTracking;
    }

    protected boolean noTracking = false;

    /**
     * tryShowPreload runs first; when it showed state 23, state 14 is skipped. Otherwise state 14
     * is shown only if splash is enabled and the nag is ready, followed by the 5 s timer.
     */
    public void showSplashIfNeeded() {

        if(!tryShowPreload() && isSplashEnabled() && AdManager.getInstance().isNagReady()) {
            showState(14);
            scheduleSplashRetry();
        }
    }

    /**
     * EyeGuideCFApp.debugEnabled acts as a process-wide latch: the first call that finds it false
     * sets it true, and later calls return false while it stays true. The popup is shown only if a
     * popup file exists at that first call. Example: the first resume finds no file, the flag
     * becomes true, false is returned, and a file appearing later is never shown here.
     */
    public boolean tryShowPreload() {
        if(!EyeGuideCFApp.debugEnabled) {
            EyeGuideCFApp.debugEnabled = true;

            if(AdManager.getInstance().getPopupFile() != null) {
                showState(23);
                scheduleSplashDismiss();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.info(getClass().getSimpleName() + " onDestroy " + instanceId);
        try {
            if(preloadTask != null) {
                preloadTask.requestCancel(true);
            }

            if(banner != null) {
                listener.removeBanner(banner);
            }

            banner = null;
        } catch(Exception e) {
            AppLogger.logSourceException(getClass(), e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLogger.info(getClass().getSimpleName() + " onDetach " + instanceId);
    }

    @Override
    public void onPause() {
        AppLogger.info(getClass().getSimpleName() + " onPause " + instanceId);
        super.onPause();

        dismissFragment();

        // cancel preload here
        try {
            if(preloadTask != null) {
                preloadTask.requestCancel(true);
            }
        } catch(Exception e) {
            AppLogger.logSourceException(getClass(), e);
        }
    }

    @Override
    public void onResume() {
        AppLogger.info(getClass().getSimpleName() + " onResume " + instanceId);

        if(needsPreload()) {
            // hasPendingState() is called here for its result. The default state is shown
            // only when it returns false.
            boolean positioning = this.getActivity() instanceof EgcfFragmentActivity && ((EgcfFragmentActivity) this.getActivity()).hasPendingState();
            if(this.hasDefaultState() && !positioning) {
                showDefault();
            }

            preloadTask = new PreloadTask();
            // SERIAL_EXECUTOR runs the preload tasks of every fragment one after another.
            preloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            this.showSplashIfNeeded();
        }

        // The banner is parsed once and kept across resumes until onDestroy removes it.
        if(banner == null) {
            banner = this.parseBanner(uri);

            if(banner != null) {
                listener.showBanner(banner);
            }
        }

        if(!needsPreload()) {
            refreshMenu();
        }

        if(!noSplash) {
            noSplash = true;

            String splashId = this.getSplashId();
            listener.handleSplashId(splashId);
        }

        super.onResume();
    }

    /**
     * Builds a BeaconIdentity only when bannerId is non-empty; bannerDestination may be null. The
     * identity carries instanceId, tying the banner to this fragment instance.
     */
    protected BeaconIdentity parseBanner(Uri uri) {
        if(uri == null) {
            return null;
        }

        String bannerId = uri.getQueryParameter("bannerId");
        String bannerDest = uri.getQueryParameter("bannerDestination");

        if(!TextUtils.isEmpty(bannerId)) {
            return new BeaconIdentity(bannerId, bannerDest, instanceId, null);
        }

        return null;
    }

    /**
     * Does nothing before onAttach has set the listener.
     */
    protected void notifyTitle(String title) {
        if(this.listener != null) {
            this.listener.setFragmentTitle(this, title == null ? "" : title);
        }
    }

    /**
     * Shows the specified state.
     * @param state The state to show
     */
    public void showState(int state) {
        showState(state, null);
    }

    /**
     * Logs and forwards; the host interprets the state number and optional bundle.
     */
    public void showState(int state, Bundle bundle) {
        AppLogger.info(getClass().getSimpleName() + " show request: " + instanceId + " " + state);
        listener.showFragmentState(this, state, bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLogger.info(getClass().getSimpleName() + " onStop " + instanceId);
        started = false;
    }

    /**
     * Throws ClassCastException when the activity does not implement FragmentListener, so listener
     * is never left as an unrelated type.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppLogger.info(getClass().getSimpleName() + " onAttach " + instanceId);

        if(!(activity instanceof FragmentListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement EgcfFragmentListener");
        }
        listener = (FragmentListener) activity;
    }

    /**
     * Unlike onCreateView, a missing or empty title parameter leaves the current title untouched.
     */
    protected void applyTitleFromUri(Uri uri) {
        if(uri != null) {
            String title = uri.getQueryParameter("title");
            if(!TextUtils.isEmpty(title)) {
                notifyTitle(title);
            }
        }
    }

    /**
     * Returns null after showing the locked dialog when the item is not enabled for display, so
     * callers must handle null.
     */
    protected Uri resolveContentUri(Item f) {
        if(!AppUriBuilder.isEnabledForDisplay(f)) {
            showLockedDialog(f);
            return null;
        }

        return AppUriBuilder.uriForTypedItems(f);
    }

    /**
     * Matches on the lower-cased absolute path, so "/x/Report.DOCX" is true and
     * "/x/report.docx.pdf" is false.
     */
    public static boolean isOfficeDocument(File file) {
        String tmp = file.getAbsolutePath().toLowerCase();
        return tmp.endsWith(".docx") || tmp.endsWith(".doc") || tmp.endsWith(".xls") || tmp.endsWith(".xlsx")
                || tmp.endsWith(".ppt") || tmp.endsWith(".pptx");
    }
}
