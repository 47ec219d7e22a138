/*
 * Shows favourite counts and a stored ticket inside a web page. Counts come from SyncManager,
 * either during loadData or in a background task after a sync finishes. They are pushed to the
 * page as one JavaScript string with one setFavCount call per entry. Entries dated within the last
 * five seconds schedule a delayed reload through a Handler. Ticket links from the page are routed
 * to scan, show or delete actions, and waitingForTicket survives state saving so that a scan can
 * reopen the ticket view on return.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.activities.BaseDialogActivity;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.ticket.Ticket;
import de.teldatix.android.eyeguidecf.favourite.db.DatedEntry;
import de.teldatix.android.eyeguidecf.data.sync.ErrorCallback;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.StringUtils;

import java.util.List;

import org.json.JSONException;

public class FavoritesFragment extends WebFragment implements ErrorCallback {

    /**
     * Set when the page became visible before any counts were loaded; prepareData pushes the
     * counts and clears it.
     */
    boolean pendingFavoritesUpdate;

    /**
     * Null until the first load; each load replaces the whole list.
     */
    List<DatedEntry> favorites;

    /**
     * Set when a scan is requested and saved across instance-state loss; every page commit clears
     * it, after toggling the ticket view if a ticket exists.
     */
    boolean waitingForTicket;

    /**
     * Null whenever no refresh is pending; recreated on each render, bound to the looper of the
     * calling thread.
     */
    Handler handler;

    private void restartRefreshHandler(){
        // Removing queued runnables before replacing the handler ensures only refreshes scheduled
        // by the latest list remain.
        cancelRefresh();
        handler = new Handler();
    }


    private void cancelRefresh(){
        if (handler != null){
            handler.removeCallbacks(refreshRunnable);
            handler = null;
        }
    }

    /**
     * Called both from loadData and from FavoritesLoadTask's background thread.
     */
    private void loadFavoriteCounts() {
        favorites = SyncManager.getInstance().getTypeCounts();
    }

    /**
     * For each entry the third argument is page plus count, e.g. page 3 and count 2 give '5'. An
     * entry dated 2000 ms ago passes the 5000 ms check and posts a refresh after 3000 ms. Several
     * recent entries post the same runnable several times, but the first run cancels the rest.
     */
    private void showFavoriteCounts(WebView webView) {
        // Build command
        StringBuilder o = new StringBuilder("javascript: ");
        restartRefreshHandler();
        for (DatedEntry favorite : favorites) {
            o.append("setFavCount(")
                    .append("'" + favorite.getKey() + "',")
                    .append("'" + favorite.getPage().toString() + "',")
                    .append("'" + Integer.toString((favorite.getPage().intValue() + favorite.getCount().intValue())) + "'); ");
                if (favorite.getDate() != null
                        && favorite.getDate().getTime() + 5000 > System.currentTimeMillis())
                    handler.postDelayed(refreshRunnable, favorite.getDate().getTime() -
                            System.currentTimeMillis() + 5000);
        }
        // evaluateJavascript only exists from API 19, so older devices run the script as a
        // javascript: URL.
        if (Build.VERSION.SDK_INT < 19) {
            webView.loadUrl(o.toString());
        }
        else {
            webView.evaluateJavascript(o.toString(), null);
        }
    }

    /**
     * Cancelling first drops duplicate queued copies, so one reload runs per burst of recent
     * entries.
     */
    private final Runnable refreshRunnable =  new Runnable(){
        @Override
        public void run(){
            cancelRefresh();
            reloadFavorites();
        }
    };

    private void showTicketHint(){
        runJavascript("showTicketHint();");
    }

    private void toggleTicket(){
        runJavascript("toggleTicket();");
    }

    @Override
    public void onBeforeShow() {
        AppLogger.info("FavoritesFrag adDialogClose");
        if (backgroundView != null) {
            AppLogger.info("FavoritesFrag start backloader");
            backgroundView.startBackloading();
        }
    }

    @Override
    public void onAfterShow() {

        AppLogger.info("FavoritesFrag adDialogShow");

        if (backgroundView != null) {
            backgroundView.cancelBackloading();
        }
    }

    @Override
    protected void prepareData() throws JSONException {
        super.prepareData();

        // Completes the deferred render requested in onPageCommitVisible once the data is ready.
        if (pendingFavoritesUpdate) {
            showFavoriteCounts(this.webView);
            pendingFavoritesUpdate = false;
        }
    }

    @Override
    protected void loadData() throws Exception {
        super.loadData();
        loadFavoriteCounts();
    }

    /**
     * Does nothing before the web view exists; counts are loaded off the main thread and rendered
     * in onPostExecute.
     */
    public void reloadFavorites() {
        if (this.webView != null) {
            new FavoritesLoadTask(this.webView).execute();
        }
    }

    @Override
    protected boolean needsPreload() {
        return true;
    }

    @Override
    protected boolean hasDefaultState() {
        return false;
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        reloadFavorites();
    }

    @Override
    protected void onPageCommitVisible(WebView view) {
        super.onPageCommitVisible(view);

        // If counts are not loaded yet, rendering is deferred to prepareData.
        if (favorites != null) {
            showFavoriteCounts(this.webView);
        } else {
            pendingFavoritesUpdate = true;
        }
        Ticket ticket = Ticket.restore();
        if(ticket != null){
            // The barcode is encoded at 90% of the view width, e.g. a 1080 px view gives 972 px.
            runJavascript(String.format("setTicket(%s, %s, %s, %s)",
                    StringUtils.quote(ticket.getNote()), StringUtils.quote(ticket.getTicketHeader()), StringUtils.quote(ticket.encodeBarcode(getView().getWidth() * 9 / 10)),
                    StringUtils.quote(ticket.getBarcodeDisplayString())));
            if(waitingForTicket){
                toggleTicket();
            }
        }
        // Cleared even without a ticket, so a later page load does not toggle the view
        // unexpectedly.
        waitingForTicket = false;

    }

    /**
     * Keeps the web view given at creation rather than reading the fragment field later.
     */
    private class FavoritesLoadTask extends AsyncTask<Object, Object, Object> {
        private final WebView webView;

        public FavoritesLoadTask(WebView webView) {
            this.webView = webView;
        }

        @Override
        protected Object doInBackground(Object... params) {
            loadFavoriteCounts();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (this.webView != null) {
                showFavoriteCounts(this.webView);
                this.webView.invalidate();
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregistering in onStop; sync completion arrives in onDone, which reloads
        // the counts.
        SyncManager.getInstance().registerSyncListener(this);
    }

    @Override
    public void onError(Exception ex, int statusCode) {
        // Sync errors are ignored here
    }

    @Override
    public void showPermissionDenied(int requestCode) {
        Toast.makeText(getContext(), R.string.no_permission_private_talk, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDone() {
        // In the press version, the open dialog is replaced by an alert whose OK button restarts
        // StartActivity with the auto-update extra. It then returns without reloading the
        // favourites.
        if(SyncManager.getInstance().isPressVersion()) {
        BaseDialogActivity activity = (BaseDialogActivity) getActivity();
            if (activity != null) {
                activity.dismissDialog();
                new AlertDialog.Builder(activity).
                        setMessage(R.string.press_version_update_text).
                        setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                Intent intent = new Intent(activity, StartActivity.class);
                                intent.putExtra("EyeGuideCFActivity.EXTRA_AUTO_UPDATE", "1");

                                activity.startActivity(intent);
                                activity.finish();

                            }
                        }).create().show();
            }
            return;
        }

        // Reached only when the press-version check is false.
        reloadFavorites();
    }

    @Override
    public void onStop() {
        super.onStop();
        SyncManager.getInstance().unregisterSyncListener(this);
        // Stops any scheduled refresh so it cannot fire while the fragment is stopped.
        cancelRefresh();
    }



    private void handleTicketUri(final WebView view, Uri uri){
        // The path without its slash selects the action; unrecognised paths are ignored.
        String intent = AppUriBuilder.pathWithoutSlash(uri);
        if("scan".equals(intent)){
            // Set before opening the scanner so that the next page commit, after returning,
            // toggles the ticket view.
            waitingForTicket = true;
            getListener().openUri(AppUriBuilder.modeUri("ticket"));
        } else if("show".equals(intent)){
            // Without a stored ticket the page shows a hint instead of the ticket view.
            if(!Ticket.exists()){
                showTicketHint();
            } else{
                toggleTicket();
            }
        } else if("delete".equals(intent)){
            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setCancelable(true)
                    .setTitle(R.string.ticket_delete)
                    .setMessage(R.string.ticket_confirm_delete)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The stored ticket is removed before the page's ticket view is
                            // toggled.
                            Ticket.clear();
                            toggleTicket();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                        }
                    })
                    .create();
            alertDialog.show();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.createContentView(inflater, container, savedInstanceState);
        // The flag is only saved when true, so a missing key reads as false.
        if (savedInstanceState != null) {
            waitingForTicket = savedInstanceState.getBoolean("waitingForTicket");
        }
        return v;
    }



    @Override
    protected boolean shouldOverrideUrlLoading(final WebView view, Uri uri) {
        // Only ticket links under the app scheme are consumed; any other URL returns false and is
        // left unhandled here.
        if (AppUriBuilder.isEgcfOrAppScheme(uri.getScheme()) && "ticket".equalsIgnoreCase(uri.getHost())) {
            handleTicketUri(view, uri);
            return true;

        }
        return false;
    }

    @Override
    public void onSaveInstanceState (Bundle outState)  {
        super.onSaveInstanceState(outState);

        // Writing nothing when false keeps the bundle small; restoring defaults to false.
        if (waitingForTicket) {
            outState.putBoolean("waitingForTicket", waitingForTicket);
        }
    }
}
