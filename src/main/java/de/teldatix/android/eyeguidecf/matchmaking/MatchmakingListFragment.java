/*
 * Shows a matchmaking list with a search field, a filter drawer on the end side, a blurred web
 * teaser while the user must log in or is unconfirmed, and a one-time tutorial hint pointing at
 * the filter toggle. createContentView builds the views and the controller and, for non-editable
 * controllers, puts a filter view into the drawer. onStart registers a broadcast receiver that
 * reloads the controller, shows the teaser and hooks a layout listener on the title area. onStop
 * undoes the receiver and the listener. The layout listener and onResume both call
 * showFilterHighlight, which acts only after both have run. Typed text is debounced by 500 ms
 * before it becomes the controller's alpha filter.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.MenuRes;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.contacts.model.MatchmakingApi;
import de.teldatix.android.eyeguidecf.entitylist.EntityListFragment;
import de.teldatix.android.eyeguidecf.search.MindMapRecommendations;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.fragments.KeyDownListener;
import de.teldatix.android.eyeguidecf.guide2015.view.FilterPreview;
import de.teldatix.android.eyeguidecf.guide2015.view.IndexableListView;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;
import de.teldatix.android.eyeguidecf.util.WebViewConfig;
import de.teldatix.android.eyeguidecf.views.BackgroundImageView;
import de.teldatix.android.eyeguidecf.views.BlurredLayout;
import de.teldatix.android.eyeguidecf.views.MatchmakingFilterView;
import de.teldatix.android.eyeguidecf.views.TutorialOverlayView;
import de.teldatix.android.eyeguidecf.views.handlers.UrlLoadingWebViewClient;

/**
 * As a KeyDownListener it takes the back key so the tutorial overlay can step through its pages.
 */
public class MatchmakingListFragment extends EntityListFragment implements KeyDownListener {
    private DrawerLayout drawerLayout;
    private ViewGroup entityListContainer;
    private BlurredLayout blurredLayout;
    private WebView teaserWebView;
    private FloatingActionButton fab;
    private Handler uiHandler;
    private TutorialOverlayView hintOverlay;
    /**
     * Set in onResume; together with laidOut it gates showFilterHighlight, so the overlay is
     * placed only after the fragment is resumed and the title area has been laid out.
     */
    private boolean resumed;
    private boolean laidOut;

    /* when set, text changes are handled by the base class instead of the delayed search */
    protected boolean textWatchDisabled = false;

    /**
     * Non-null only when the controller is not editable; while set, the filter preview row stays
     * hidden because the drawer holds the filter instead.
     */
    MatchmakingFilterView filterView;

    /**
     * One instance, registered in onStart and unregistered in onStop.
     */
    ConfirmReceiver confirmReceiver = new ConfirmReceiver();

    /**
     * Only shows the teaser: the blurred layout becomes visible and the local teaser page is
     * loaded into its web view.
     */
    private void startReservationUpdates() {
        if (canShowTeaser()) {
            String teaserPath = StorageManager.INSTANCE.getWebFilePath("matchmaking_teaser.html");
            blurredLayout.setVisibility(View.VISIBLE);
            loadTeaserHtml(teaserPath);
        }
    }

    /**
     * Fires on each layout of the title container. It marks layout as done, retries the highlight,
     * and moves the overlay's top margin to the container's bottom edge so the hint starts below
     * the title bar.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            laidOut = true;
            showFilterHighlight();
            if (hintOverlay != null) {
                hintOverlay.setMarginTop(bottom);
            }
        }
    };

    Handler searchHandler = new Handler();

    /**
     * Runs the debounced search on the trimmed text. If the minimum length were 3, "ab" is skipped
     * and "abc" is applied. The second test lets empty text through only when an alpha filter is
     * already set, so clearing the field clears that filter.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            String text = getSearchField().getText().toString().trim();
            if (text.length() >= getMinQueryLength() &&
                    (!TextUtils.isEmpty(text) || !TextUtils.isEmpty(getController().getAlphaFilter()))) {
                getController().applyAlphaFilter(text);
            }
        }
    };

    /**
     * The hint is due only while the "mmFilterDone" preference is unset and the hint page exists
     * in web storage.
     */
    private boolean shouldShowFilterHint() {
        return !EyeGuideCFApp.getInstance().getBoolPref("mmFilterDone", false) &&
                StorageManager.INSTANCE.getWebFile("navbarhighlighting_matchmaking_filter.html").exists();
    }

    /**
     * The teaser applies when login is needed or the user is not confirmed, and only if a teaser
     * path was returned.
     */
    private boolean canShowTeaser() {
        String teaserPath = StorageManager.INSTANCE.getWebFilePath("matchmaking_teaser.html");
        return (MatchmakingApi.needsLogin() || !MatchmakingApi.isUserConfirmed()) &&
                !TextUtils.isEmpty(teaserPath);
    }

    private void registerConfirmReceiver() {
        try {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM");
            // From Android 13 on a receiver must state whether it is exported;
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Any failure is
            // printed and swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(confirmReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(confirmReceiver, intentFilter);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void unregisterConfirmReceiver() {
        getContext().unregisterReceiver(confirmReceiver);
    }

    /**
     * Places the overlay over the filter toggle's centre and attaches it on first use. A finished
     * overlay is never shown again.
     */
    private void showFilterHighlight() {
        if ((hintOverlay == null || !hintOverlay.isFinished()) && laidOut && resumed) {
            final View view = requireActivity().findViewById(R.id.action_toggle_filter);

            int[] winPos = new int[2];
            if (view != null) {
                view.getLocationInWindow(winPos);
            }

            // A position of (0, 0) means the toggle is not yet placed or was not found; returning
            // here also keeps a null view from being used below.
            if (winPos[0] == 0 && winPos[1] == 0) {
                return;
            }

            // Built once and reused; when its page finishes loading, the end drawer opens so the
            // filter is visible next to the hint.
            if (hintOverlay == null) {
                hintOverlay = new TutorialOverlayView(getContext());
                hintOverlay.setOnWebPageFinishedListener(new TutorialOverlayView.OnWebPageFinishedListener() {
                    @Override
                    public void onWebPageFinished() {
                        drawerLayout.openDrawer(Gravity.END);
                    }
                });
            }

            // Cleared first so repeated calls from layout changes keep exactly one target at index
            // 0.
            hintOverlay.getTargetList().clear();
            hintOverlay.addTarget("navbarhighlighting_matchmaking_filter.html", view);

            // Centre of the toggle: at window position (500, 40) with size 96 x 48, the point is
            // (548, 64).
            int x = winPos[0] + Math.round(view.getWidth() * 0.5f);
            int y = winPos[1] + Math.round(view.getHeight() * 0.5f);
            hintOverlay.getTargetList().get(0).setPosition(new Point(x, y));

            // First attach puts the overlay on top of all content children. The preference is
            // stored at once, so the hint is not offered again even if it is closed early.
            if (hintOverlay.getParent() == null) {
                final ViewGroup content = (ViewGroup) requireActivity().findViewById(android.R.id.content);
                content.addView(hintOverlay, content.getChildCount());
                EyeGuideCFApp.getInstance().setBoolPref("mmFilterDone", true);

                hintOverlay.setOnCloseListener(new TutorialOverlayView.OnCloseListener() {
                    @Override
                    public void onClose() {
                        content.removeView(hintOverlay);
                        // Closing the drawer is posted, so it runs after the overlay removal has
                        // finished.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.closeDrawer(Gravity.END);
                            }
                        });

                    }
                });
            } else {
                // Already attached: only redraw with the new target position.
                hintOverlay.invalidate();
            }
        }
    }

    /**
     * The filter menu is used only when filter themes are enabled, a stored user exists and no
     * login is needed; otherwise the base menu is used.
     */
    @Override
    @MenuRes
    public int getContentType() {
        if (!AppConfig.hasNoMatchMakingFilterThemes()) {
            if (MatchmakingApi.loadUser(EyeGuideCFApp.getInstance()) != null && !MatchmakingApi.needsLogin()) {
                return R.menu.menu_mm_filter;
            } else {
                return super.getContentType();
            }
        } else {
            return super.getContentType();
        }
    }

    /**
     * Each change cancels the pending search and schedules a new one 500 ms later, so only the
     * last edit in a burst searches. A change flagged by ignoreTextChange is skipped once and the
     * flag is reset.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (textWatchDisabled) {
            super.afterTextChanged(editable);
            return;
        }
        searchHandler.removeCallbacks(searchRunnable);
        if (!ignoreTextChange) {
            searchHandler.postDelayed(searchRunnable, 500);
        } else {
            ignoreTextChange = false;
        }
    }

    protected void stopEditMode() {
        if (fab != null) {
            fab.show();
        }
    }

    @Override
    protected void setFilterPreviewVisible(boolean visible){
        // Hidden whenever the drawer filter view exists; otherwise it follows the requested
        // visibility.
        filterPreview.setVisibility(filterView != null || !visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (shouldShowFilterHint()) {
            showFilterHighlight();
        }
    }

    @Override
    public void onStart() {
        // The receiver is registered before the base start, so a confirmation arriving during
        // start still triggers a reload.
        registerConfirmReceiver();
        super.onStart();
        startReservationUpdates();
        // The layout hook is added only when no teaser covers the list and the hint is still due.
        if (!canShowTeaser() && shouldShowFilterHint()) {
            final View view = requireActivity().findViewById(R.id.left_title_container);
            if (view != null) {
                view.addOnLayoutChangeListener(layoutChangeListener);
                // the title area keeps its size from page to page: it is laid out anew for the hint
                view.requestLayout();
            }
        }
    }

    @Override
    public void onStop() {
        unregisterConfirmReceiver();
        super.onStop();
        final View view = requireActivity().findViewById(R.id.left_title_container);
        if (view != null) {
            view.removeOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while the tutorial still has pages; returning false leaves the key to
        // other handlers.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hintOverlay != null && !hintOverlay.isFinished()) {
                hintOverlay.advance();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFilterReset(Filter filter) {
        // The drawer view is reset before the base reset so both agree on the cleared filter.
        if (filterView != null) {
            filterView.reset();
        }
        super.onFilterReset(filter);
        filterPreview.setVisibility(View.GONE);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        View rootView = inflater.inflate(R.layout.fragment_mm_person_list, container, false);
        entityListContainer = (ViewGroup) rootView.findViewById(R.id.entity_list_container);

        final String background = "listenbackground.png";
        // The background image goes in at index 0 so it stays behind the list and the empty view.
        if (!TextUtils.isEmpty(background)) {
            backgroundView = new BackgroundImageView(requireActivity(), background);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            backgroundView.setLayoutParams(params);
            if (entityListContainer != null) {
                entityListContainer.addView(backgroundView, 0);
            }
        }
        addEmptyView(inflater, (RelativeLayout) rootView.findViewById(R.id.entity_list_container));

        listView = (IndexableListView) rootView.findViewById(R.id.fragment_entity_list_listview);
        getListView().setOnItemClickListener(this);

        searchField = ViewFinder.findEditTextWithWatcher(rootView, R.id.fragment_entity_list_text_filter, this);
        getSearchField().setOnEditorActionListener(this);

        filterPreview = (FilterPreview) rootView.findViewById(R.id.fragment_entity_list_filter_preview);
        filterPreview.setFilterPreviewActionHandler(this);

        blurredLayout = (BlurredLayout) rootView.findViewById(R.id.blurred_layout);
        teaserWebView = (WebView) rootView.findViewById(R.id.blurred_layout_webview);

        // The blurred layout draws a blurred copy of the list container behind the teaser.
        blurredLayout.setSourceView(entityListContainer);

        // A null controller aborts view creation with an exception, since the code below depends
        // on it.
        controller = createController(uri);
        if (getController() == null) {
            throw new Exception("List controller can't be null");
        }
        if (title == null) {
            title = getController().getTitle();
        }
        // Set so that the first text change after setup, such as restored field text, does not
        // start a search.
        ignoreTextChange = true;
        selectedFilter = null;
        editMode = false;

        // Restores the recovery data and list position after recreation; a fresh start clears
        // both.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("recoveryData")) {
                recoveryData = savedInstanceState.getString("recoveryData");
            }
            listPosition = savedInstanceState.getParcelable("listPos");
        } else {
            recoveryData = null;
            listPosition = null;
        }
        SyncManager.getInstance().addStateListener(this);

        drawerLayout = rootView.findViewById(R.id.drawer_layout);
        // A non-editable controller gets the drawer filter; each change sets local-only mode on
        // the controller, which must then be a MindMapRecommendations, and applies the filter. An
        // editable controller gets the drawer locked shut.
        if (!getController().isEditable()) {
            FrameLayout content = rootView.findViewById(R.id.mm_filter);
            filterView = new MatchmakingFilterView(getContext(), getController().getCurrentFilter());
            filterView.setFilterChangedListener(new MatchmakingFilterView.FilterChangedListener() {
                @Override
                public void onFilterChanged(Filter filter, boolean isLocal) {
                    ((MindMapRecommendations)getController()).setLocalOnly(isLocal);
                    onFilterResult(filter);
                }
            });
            content.addView(filterView);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // Used by the overlay close listener to post the drawer closing.
        uiHandler = new Handler();
        fab = rootView.findViewById(R.id.fab);
        if (fab != null) {
            // The button starts edit mode; startEditMode does nothing here and is left for
            // subclasses.
            fab.setOnClickListener(view -> startEditMode());
        }

        return rootView;
    }

    protected void startEditMode() {

    }

    @Override
    public void populateMenu(Menu menu) {
        // With filter themes enabled the base menu items are skipped; the menu then comes from
        // getContentType.
        if (!AppConfig.hasNoMatchMakingFilterThemes()) {
            // base menu is skipped
        } else {
            super.populateMenu(menu);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadTeaserHtml(String helpUrl) {
        // The transparent background lets the blurred list show around the teaser content.
        // Defaults and the client are set after loadUrl, on the same web view.
        teaserWebView.setBackgroundColor(Color.TRANSPARENT);
        teaserWebView.loadUrl("file://" + helpUrl);
        WebViewConfig.applyDefaults(teaserWebView);
        teaserWebView.setWebViewClient(new HelpWebViewClient());
    }

    @Override
    public void onFilterSelected(Filter appliedFilter) {
        // Selecting a filter opens the drawer rather than showing a separate chooser.
        if (!drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item != null) {
            // Toggles the end drawer. It always returns false, so the item is never reported as
            // consumed.
            if (item.getItemId() == R.id.action_toggle_filter) {
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        }
        return false;
    }

    /**
     * Links tapped in the teaser are parsed into a Uri and passed to the listener's openUri.
     */
    private class HelpWebViewClient extends UrlLoadingWebViewClient {
        @Override
        public void handleUrl(WebView view, String url) {
            Uri contentUri = Uri.parse(url);
            // URLs handled from the teaser are parsed and handed to the listener's openUri.
            getListener().openUri(contentUri);
        }
    }

    class ConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                getController().reload();
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }
    }
}
