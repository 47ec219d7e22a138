/*
 * Shows a searchable, filterable list whose data and state live in a SearchPage controller, which
 * the factory creates from the fragment's URI with this fragment as its host. Text input, menu
 * items, the theme filter dialog and lifecycle calls all drive that controller, and refresh
 * renders whatever it has loaded. createContentView builds the views and the controller. onStart
 * then either restores saved controller JSON or reloads. Shared flags tie the steps together:
 * ignoreTextChange skips the next text event, pendingAction runs once after the next refresh, and
 * editMode switches the list into section mode.
 */
package de.teldatix.android.eyeguidecf.entitylist;

import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.list.adapter.EditModeControl;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.resources.EntityResource;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.list.filter.ThemeFilterDialog;
import de.teldatix.android.eyeguidecf.search.SearchPage;
import de.teldatix.android.eyeguidecf.search.SearchableList;
import de.teldatix.android.eyeguidecf.search.ViewControllerFactory;
import de.teldatix.android.eyeguidecf.search.ViewControllerHost;
import de.teldatix.android.eyeguidecf.net.request.ResponseCallback;
import de.teldatix.android.eyeguidecf.data.sync.DownloadDb;
import de.teldatix.android.eyeguidecf.data.sync.RequestCallback;
import de.teldatix.android.eyeguidecf.data.sync.ReservationService;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.fragments.BaseFragment;
import de.teldatix.android.eyeguidecf.guide2015.view.FilterPreview;
import de.teldatix.android.eyeguidecf.guide2015.view.IndexableListView;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewFinder;
import de.teldatix.android.eyeguidecf.model.BeaconIdentity;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.IntentUtils;
import de.teldatix.android.eyeguidecf.util.PermissionRequests;
import de.teldatix.android.eyeguidecf.views.BackgroundImageView;

import java.io.File;

/**
 * Because the fragment implements the listener interfaces itself, createContentView registers this
 * same instance as item-click listener, text watcher, editor-action listener, filter-preview
 * handler and sync state listener.
 */
public class EntityListFragment extends BaseFragment implements FilterPreview.FilterActionHandler, ThemeFilterDialog.FilterCallback, ViewControllerHost, TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, RequestCallback {


    protected FilterPreview filterPreview;
    protected IndexableListView listView;

    protected EditText searchField;
    /**
     * Resource the user clicked while storage permission was being requested; onPermissionGranted
     * consumes and clears it.
     */
    private EntityResource pendingDownload;

    protected SearchPage controller;
    private TextView emptyView;
    protected BackgroundImageView backgroundView;


    /**
     * When true, the next afterTextChanged resets it and returns without filtering, so text set by
     * code does not start a search.
     */
    protected boolean ignoreTextChange;
    /**
     * Filter handed over by onFilterReset; the filter dialog prefers it over the controller's
     * current filter until onFilterResult clears it.
     */
    protected Filter selectedFilter;
    /**
     * Controller state as JSON. While non-null, onStart restores it instead of reloading, and
     * refresh puts the query back into the field before clearing it.
     */
    protected String recoveryData;
    /**
     * Running reservation status refresh, cancelled in onStop while still active.
     */
    private AsyncTask<String, Void, Object> reservationTask;
    /**
     * Saved scroll state; refresh applies it once, clears it, and skips the controller's result
     * selection in that pass.
     */
    protected Parcelable listPosition;
    /**
     * Runs once at the end of the next refresh and is then cleared; the edit menu uses it to start
     * edit mode after the alpha filter is cleared.
     */
    protected Runnable pendingAction = null;

    /**
     * True while the list is in section mode and the search field is disabled.
     */
    protected boolean editMode = false;



    /**
     * Called after the controller has loaded data. It rebuilds the filter preview, search field,
     * adapter and selection from the controller's state, then runs any pending action and starts
     * reservation updates if configured.
     */
    @Override
    public void refresh() {
        AppLogger.info("onDataLoadSuccess");
        dismissFragment();



        // The preview is shown for editable controllers or when a filter is already displayed; a
        // controller filter found below also forces it on.
        Boolean hasFilter = getController().isEditable() || filterPreview.getCurrentFilter() != null;



        // restore alpha filter
        if (recoveryData != null) {
            // Set before setText so afterTextChanged does not apply the restored query a second
            // time as a new filter.
            ignoreTextChange = true;
            // A search query may have been done, in this case we display this value
            String query = !TextUtils.isEmpty(getController().getAlphaFilter()) ? getController().getAlphaFilter() : "";
            getSearchField().setText(query);
            recoveryData = null;
        }

        Filter currentFilter = getController().getCurrentFilter();
        if(currentFilter!=null){
            filterPreview.showFilter(currentFilter);
            hasFilter=true;
        }
        setFilterPreviewVisible(hasFilter);

        SectionedListAdapter adapter = getController().getLoadedResult();
        // A null adapter and an adapter with zero rows are both treated as empty.
        boolean emptyResult = adapter == null || adapter.isEmpty();

        if (emptyResult) {
            setEmptyText(getController().getEmptyText());
            getListView().setAdapter(null);
            getListView().setEmptyView(getEmptyView());
        } else {
            setEmptyText("");
            getListView().setEmptyView(null);
            getListView().setAdapter(adapter);
            // Fast scroll needs sections and count / 2 of at least 10: 19 rows give 9 and stay
            // off, 20 rows give 10 and turn it on.
            getListView().setFastScrollEnabled(ListHelper.canFastScroll(adapter));
            if (listPosition != null) {
                getListView().onRestoreInstanceState(listPosition);
                listPosition = null;
            } else {
                // Without saved scroll state, the controller's result limit is the row to select.
                // It is applied only when it is a valid index, so 5 with 3 rows is ignored.
                int resultSelection = getController().getResultLimit();
                if (resultSelection >= 0 && resultSelection < adapter.getCount())
                    getListView().setSelection(resultSelection);
            }
        }

        getSearchField().setHint(getController().getSearchHint());
        onListStateChanged();

        // some operations define a action to do after a update has been finished
        if (pendingAction != null) {
            // Runs after the adapter is set, so an action such as startEditMode sees the freshly
            // loaded adapter.
            pendingAction.run();
            pendingAction = null;
        }
        showSplashIfNeeded();

        if (AppConfig.hasEventRegistrationUrl()) {
            startReservationUpdates();
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden preview takes no space in the layout.
     */
    protected void setFilterPreviewVisible(boolean visible) {
        this.filterPreview.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called from afterTextChanged, onEditorAction, the edit menu, both filter dialog methods and
     * onStop.
     */
    protected void onPreloadFinished() {
        // hook for subclasses
    }

    /**
     * Falls back to the controller's search prefix when the base class yields a null or empty
     * splash id.
     */
    @Override
    protected String getSplashId() {
        String sid = super.getSplashId();

        if (TextUtils.isEmpty(sid))
            sid = getController().getSearchPrefix();

        return sid;
    }

    protected View getEmptyView() {
        return emptyView;
    }

    protected EditText getSearchField() {
        return searchField;

    }

    protected SearchPage getController() {
        return controller;
    }

    protected IndexableListView getListView() {
        return listView;
    }

    /**
     * Minimum trimmed query length that afterTextChanged requires; zero lets every change qualify.
     */
    protected int getMinQueryLength() {
        return 0;
    }

    /**
     * Each list state change redraws the menu, so the sort and edit items follow editMode and the
     * adapter.
     */
    protected void onListStateChanged() {
        refreshMenu();
    }

    /**
     * Writes into the text view that addEmptyView stored.
     */
    protected void setEmptyText(String text) {
        emptyView.setText(text);
    }

    /**
     * A non-empty recoveryData means state was saved earlier, so the controller restores it
     * instead of loading from scratch. ignoreTextChange is cleared here because onStop sets it.
     */
    @Override
    public void onStart() {
        super.onStart();
        ignoreTextChange = false;
        if (!TextUtils.isEmpty(recoveryData)) {
            getController().restoreState(recoveryData);
        } else {
            getController().reload();
        }
    }

    /**
     * Refreshes all reservation statuses when the network is available. On success it only redraws
     * a sectioned adapter through notifyDataSetChanged; HTTP errors and exceptions leave the list
     * unchanged.
     */
    private void startReservationUpdates() {
        ResponseCallback cb = new ResponseCallback() {
            @Override
            public void onSuccess(String json) {
                // list has been updated

                ListAdapter adapter = getListView().getAdapter();

                if (adapter instanceof SectionedListAdapter) {
                    SectionedListAdapter sectionedListAdapter = (SectionedListAdapter)adapter;
                    sectionedListAdapter.notifyDataSetChanged();
                    AppLogger.info("reservation update adapter");
                }
            }

            @Override
            public void onHttpError(int code, String errorMessage) {

            }

            @Override
            public void onException(Exception e) {

            }
        };

        // Without a network no task is started, and reservationTask keeps its earlier value.
        if (EyeGuideCFApp.getInstance().isNetworkAvailable()) {
            reservationTask = ReservationService.refreshAllStatus(getContext(), cb);
        }
    }

    /**
     * Sync response: redraws the visible rows without reloading data and updates the menu.
     */
    @Override
    public void onResponse(String url, Class clazz, Integer statusCode) {
        if (listView != null) {
            listView.invalidateViews();
        }
        refreshMenu();
    }

    @Override
    public void onBeforeDataLoad(SearchPage.ChangeKind reason) {

        AppLogger.info("onBeforeDataLoad");

        // Alpha filter changes keep the current screen so typing does not reset it. Other change
        // kinds show the default state, but only while attached to an activity.
        if (getActivity() != null && reason != SearchPage.ChangeKind.ALPHA_FILTER) {
            showDefault();
        }
    }

    @Override
    public void scrollToPosition(int position) {
        getListView().setSelection(position);
    }

    /**
     * Stores the controller JSON under recoveryData and the list scroll state under listPos, the
     * keys createContentView reads back. Both are also kept on the fields, so an onStart without
     * recreation still restores them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String state = getController().toJsonState();
        if (!TextUtils.isEmpty(state)) {
            recoveryData = state;
            outState.putString("recoveryData", state);
        }
        listPosition = getListView().onSaveInstanceState();
        outState.putParcelable("listPos", listPosition);
    }

    /**
     * Skips the event when ignoreTextChange is set; otherwise it hands the trimmed field text to
     * the controller as the alpha filter.
     */
    @Override
    public void afterTextChanged(Editable s) {

        onPreloadFinished();

        if (ignoreTextChange) {
            ignoreTextChange = false;
            return;
        }

        String value = getSearchField().getText().toString().trim();

        // Filters when the text reaches the minimum length and is either non-empty or clears an
        // existing alpha filter. An empty field with no active filter causes no reload.
        if (value.length() >= getMinQueryLength() && (!TextUtils.isEmpty(value) || !TextUtils.isEmpty(getController().getAlphaFilter()))) {
            getController().applyAlphaFilter(value);
        }
    }

    /**
     * The search key only triggers the hook, because filtering already happens while typing;
     * returning true consumes the action.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            onPreloadFinished();
            return true;
        }

        return false;
    }

    /**
     * Logs the error and drops recovery state so the next start reloads. It then shows the empty
     * view with no adapter.
     */
    @Override
    public void onError(Exception e) {
        AppLogger.logTypedException(EntityListFragment.class, e);
        dismissFragment();
        if (recoveryData != null) {
            recoveryData = null;
        }

        getListView().setEmptyView(getEmptyView());
        getListView().setAdapter(null);
    }

    /**
     * The click position is resolved against the list's adapter. Downloadable resources are not
     * opened here; they wait for storage permission and continue in onPermissionGranted.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Item item = (Item) getListView().getAdapter().getItem(position);
        if (item instanceof EntityResource) {
            // remember state for permission result
            pendingDownload = (EntityResource) item;
            PermissionRequests.requestWriteStorageFor(this, R.string.permission_desc_download);
            return;
        }

        // Items not enabled for display show a locked dialog instead of navigating.
        if (!AppUriBuilder.isEnabledForDisplay(item)) {
            showLockedDialog(item);
        }
        else {

            Uri uri = getController().getUriFor(item);

            if (uri != null) {
                // pass on a placeholder defined for searches into theme entries
                String ph = this.uri.getQueryParameter("searchPlaceholder");

                // Only theme records carry the searchPlaceholder from this fragment's own URI into
                // the new URI.
                if (ph != null && item instanceof ThemeRecord) {
                    uri = uri.buildUpon().appendQueryParameter("searchPlaceholder", ph).build();
                }

                // Editable items are opened with the adapter and position. All others go through
                // openUri.
                if (item.isEditable()) {
                    getDataSource().openListUri(uri, getListView().getAdapter(), position);
                } else {
                    getDataSource().openUri(uri);
                }
            }
        }
    }

    protected void addEmptyView(final LayoutInflater inflater, RelativeLayout container) {

        // The inflated view starts hidden and fills the container. The field keeps only its inner
        // text view, which both setEmptyText and the list's setEmptyView use.
        View emptyView = inflater.inflate(R.layout.view_empty_list, null);
        emptyView.setVisibility(View.GONE);

        this.emptyView = ViewFinder.findTextView(emptyView, R.id.view_entity_list_empty);
        container.addView(emptyView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the views first, then the controller, then seeds state from savedInstanceState.
     * createController needs uri, and the title falls back to the controller, so the controller
     * must exist before both.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {

        // Main layout
        View main = inflater.inflate(R.layout.fragment_entity_list, container, false);

        if (!TextUtils.isEmpty("listenbackground.png")) {
            backgroundView = new BackgroundImageView(getActivity(), "listenbackground.png");

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            backgroundView.setLayoutParams(params);

            RelativeLayout container_child = (RelativeLayout) main.findViewById(R.id.entity_list_container);
            if (container_child != null) {
                // Index 0 places the background behind every other child of the container.
                container_child.addView(backgroundView, 0);
            }
        }

        // empty view
        addEmptyView(inflater, (RelativeLayout) main);

        // Lists
        listView = (IndexableListView) main.findViewById(R.id.fragment_entity_list_listview);
        getListView().setOnItemClickListener(this);

        // Filter field
        searchField = ViewFinder.findEditTextWithWatcher(main, R.id.fragment_entity_list_text_filter, this);
        getSearchField().setOnEditorActionListener(this);

        // Filter preview
        this.filterPreview = (FilterPreview) main.findViewById(R.id.fragment_entity_list_filter_preview);
        filterPreview.setFilterPreviewActionHandler(this);

        // A null controller aborts view creation with an exception, since every later method calls
        // it.
        controller = createController(uri);

        if (getController() == null) {
            throw new Exception("List controller can't be null");
        }

        if (title == null) {
            title = getController().getTitle();
        }

        // Starts true so the first text event after setup does not trigger filtering.
        ignoreTextChange = true;
        selectedFilter = null;
        editMode = false;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("recoveryData")) {
                recoveryData = savedInstanceState.getString("recoveryData");
            }
            // listPos is read on its own because onSaveInstanceState always stores it, even when
            // there is no controller state.
            listPosition = savedInstanceState.getParcelable("listPos");
        } else {
            recoveryData = null;
            listPosition = null;
        }

        // Removed again in onDestroy.
        SyncManager.getInstance().addStateListener(this);

        return main;
    }

    /**
     * Creates the controller through the factory with this fragment as host and calls onSearchDone
     * on it unless noTracking is set.
     */
    protected SearchPage createController(Uri forUri) throws Exception {

        SearchPage c = ViewControllerFactory.getInstance().createViewController(forUri, this);

        if (!noTracking) {
            c.onSearchDone();
        }

        return c;
    }

    @Override
    protected boolean hasDefaultState() {
        return false;
    }

    @Override
    public boolean isSplashEnabled() {
        return false;
    }

    @Override
    public int getContentType() {
        return R.menu.menu_entity_list_fragment;
    }

    /**
     * The sort item clears the adapter before cycling, so old rows disappear until refresh shows
     * the new order. The edit item toggles edit mode. Any other id is mapped to a URI by the
     * controller and opened.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item) {

        if (item != null) {

            if (item.getItemId() == R.id.fragment_entity_list_sort_menu) {
                getListView().setEmptyView(null);
                getListView().setAdapter(null);
                getController().cycleSortMode();
                return true;
            } else if (item.getItemId() == R.id.fragment_entity_list_edit_menu) {

                onPreloadFinished();

                if (editMode) {
                    exitEditMode(false);
                } else if (getController() != null) {
                    String query = getController().getAlphaFilter();

                    if (!TextUtils.isEmpty(query)) {
                        // start the edit mode once the alpha filter has been cleared
                        pendingAction = new Runnable() {
                            @Override
                            public void run() {
                                startEditMode();
                            }
                        };
                        getController().clearAlphaFilter();
                    } else {
                        startEditMode();
                    }
                }

            } else if (getController() != null) {
                Uri forUri = getController().getUriAt(item.getItemId());

                if (forUri != null) {
                    getDataSource().openUri(forUri);
                    return true;
                }
            }
        }

        // The edit item and unmatched ids both end here and report false.
        return false;
    }

    /**
     * Only adapters implementing EditModeControl enter edit mode; otherwise nothing changes. The
     * field is emptied with ignoreTextChange set, so clearing it does not reapply a filter.
     */
    private void startEditMode() {

        if (!editMode) {
            ListAdapter adapter = getListView().getAdapter();
            if (adapter instanceof EditModeControl) {
                hideKeyboard();
                ignoreTextChange = true;
                getSearchField().setText("");
                getSearchField().setEnabled(false);

                getListView().enableSectionMode();
                editMode = true;
                onListStateChanged();
            }
        }
    }

    /**
     * Resets without checking the current mode, which lets onDestroy call it in any state.
     */
    private void stopEditMode() {
        getSearchField().setEnabled(true);
        getListView().disableSectionMode();
        editMode = false;
    }

    /**
     * Leaves edit mode only when it is active and the adapter supports it. startLoading true
     * reloads the data, while false calls the controller's onPause.
     */
    private void exitEditMode(boolean startLoading) {
        if (editMode) {
            ListAdapter adapter = getListView().getAdapter();
            if (adapter instanceof EditModeControl) {

                stopEditMode();
                onListStateChanged();
                // reload data if requested
                if (startLoading) {
                    getController().reload();
                } else {

                    getController().onPause();
                }
            }
        }
    }

    @Override
    public void populateMenu(Menu menu) {

        MenuItem sort = menu.findItem(R.id.fragment_entity_list_sort_menu);
        MenuItem edit = menu.findItem(R.id.fragment_entity_list_edit_menu);

        if (getController() != null) {

            SortOrder[] om = getController().getSortModes();
            if (om != null && om.length > 0) {

                if (om.length == 1) {
                    sort.setVisible(false);
                    edit.setVisible(om[0] == SortOrder.MANUAL);
                    edit.setTitle(editMode ? R.string.fav_menu_edit_stop : R.string.fav_menu_edit_begin);
                } else {
                    edit.setVisible(false);
                    int res = sortStringRes(getController().nextSortMode());

                    if (res > 0) {
                        sort.setVisible(true);
                        sort.setTitle(res);
                    } else {
                        sort.setVisible(false);
                    }
                }
            } else {
                sort.setVisible(false);
                edit.setVisible(false);
            }

            getController().populateMenu(menu);
        }
    }

    /**
     * Maps a sort order to its menu label; orders without a label return -1.
     */
    private int sortStringRes(SortOrder order) {
        switch (order) {
            case COUNTRY: {
                return R.string.sort_country;
            }

            case HALL_AND_BOOTH:
            case HALL_AND_S_ORDER: {
                return R.string.sort_hall;
            }

            case S_ORDER_NUMERICS_LAST:
            case S_ORDER_NUMERICS_FIRST: {
                return R.string.sort_sorder;
            }
        }

        // Non-positive results make populateMenu hide the sort item.
        return -1;
    }

    /**
     * Dialog id 26 builds the theme filter dialog. It starts from selectedFilter, or from the
     * controller's filter when no selection is pending.
     */
    @Override
    public Dialog createDialog(int id, Bundle args) {
        // 26: filter dialog
        if (id == 26) {

            onPreloadFinished();

            Filter filterToApply = selectedFilter == null ? getController().getCurrentFilter() : selectedFilter;
            final ThemeFilterDialog dialog = new ThemeFilterDialog(getActivity(), getController().getLoaderClass(), this, filterToApply);
            return dialog;
        }

        return super.createDialog(id, args);
    }

    /**
     * Repeats the createDialog filter choice on the given dialog and passes it the controller's
     * database when the controller is a SearchableList; other ids go to the base class.
     */
    @Override
    public void onDialogPrepared(int id, Dialog dialog) {

        onPreloadFinished();

        if (id == 26 && dialog instanceof ThemeFilterDialog) {
            ThemeFilterDialog fd = (ThemeFilterDialog) dialog;
            Filter filterToApply = selectedFilter == null ? getController().getCurrentFilter() : selectedFilter;
            fd.init(getController().getLoaderClass(), this, filterToApply);

            if (getController() instanceof SearchableList) {
                fd.setThemeSource(((SearchableList) getController()).getDatabase());
            }
        } else {
            super.onDialogPrepared(id, dialog);
        }
    }

    @Override
    protected boolean needsPreload() {
        return false;
    }

    /**
     * A selection from the preview opens dialog 26 rather than applying the filter directly.
     */
    @Override
    public void onFilterSelected(Filter filter) {
        showState(26);
    }

    /**
     * Keeps the reset filter for the dialog and removes the controller's filter.
     */
    @Override
    public void onFilterReset(Filter filter) {
        selectedFilter = filter;
        getController().setFilter((Filter) null);
    }

    /**
     * Clears the pending selection, shows the filter in the preview and hands it to the
     * controller. It then empties the search field without triggering afterTextChanged filtering.
     */
    @Override
    public void onFilterResult(Filter filter) {

        selectedFilter = null;

        dismissFragment();

        filterPreview.showFilter(filter);
        getController().setFilter(filter);

        ignoreTextChange = true;
        getSearchField().setText("");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    /**
     * Redraws the rows only once views have been created.
     */
    @Override
    public void onFinish() {
        ListView listView = this.listView;
        if (listView != null) {
            listView.invalidateViews();
        }
    }

    /**
     * Looks up the local copy by URL in the download database. pendingDownload is cleared before
     * opening, so a later grant does not open it again.
     */
    @Override
    public void onPermissionGranted(int permCode) {
        // 5: storage permission for the pending file download
        if (permCode == 5 && pendingDownload != null) {
            File f = DownloadDb.getInstance().getDownloadedFile(pendingDownload.getUrl());
            pendingDownload = null;
            if (f.exists()) {
                openFile(f);
            } else {
                Toast.makeText(getContext(), R.string.download_not_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openFile(File file) {
        String path = file.getPath().toLowerCase();
        // Matches on the lower-cased path, so "REPORT.PDF" opens as a PDF; types that are neither
        // PDF, MP4 nor office documents do nothing.
        if (path.endsWith(".pdf")) {
            IntentUtils.openPdf(this, file);
        } else if (path.endsWith(".mp4")) {
            IntentUtils.openVideoFile(this, file);
        } else if (BaseFragment.isOfficeDocument(file)) {
            IntentUtils.openFileForViewing(this, file);
        }
    }

    /**
     * Leaves section mode and unregisters the sync listener added in createContentView.
     */
    @Override
    public void onDestroy() {
        stopEditMode();
        SyncManager.getInstance().removeStateListener(this);
        super.onDestroy();
    }

    /**
     * Only controllers that accept the fav_sort_changed query react. exitEditMode(true) reloads
     * only when edit mode was active, while the following reload runs in every case.
     */
    @Override
    public void onSortChanged() {
        if (getController().acceptsQuery("fav_sort_changed")) {

            exitEditMode(true);
            getController().reload();
        }
    }

    /**
     * Blocks text-driven filtering and cancels controller loading while stopped. It also cancels
     * an active reservation task, allowing an interrupt.
     */
    @Override
    public void onStop() {

        ignoreTextChange = true;
        dismissFragment();

        getController().cancelLoading();

        onPreloadFinished();

        // cancel reservation status query if fragment is left
        if (reservationTask != null && !reservationTask.isCancelled()) {
            // cancel synchronization
            AppLogger.info("cancel reservation status task " + instanceId);
            reservationTask.cancel(true);
        }

        super.onStop();
    }


    /**
     * Prefers the base class result. Otherwise it builds an identity from the controller's
     * description when that is non-empty and not "-1".
     */
    @Override
    protected BeaconIdentity parseBanner(Uri uri) {
        BeaconIdentity identity;

        identity = super.parseBanner(uri);

        if (identity != null) {
            return identity;
        } else if ((getController() != null)) {

            String preFix = getController().getSearchPrefix();
            String keyword = getController().getDescription();

            String keywordTitle = getController().getLabel();

            if (!TextUtils.isEmpty(keyword) && !"-1".equals(keyword)) {

                String db = null;
                if (getController() instanceof SearchableList)
                    db = ((SearchableList) getController()).getDatabase().getKey();

                // The database key is set only for a SearchableList. The last flag is true only
                // when splash is allowed and the prefix is non-empty and not "-1".
                return new BeaconIdentity(keyword, keywordTitle, instanceId, db, true, !noSplash && !TextUtils.isEmpty(preFix) && !"-1".equals(preFix));
            }
        }
        return null;
    }

    /**
     * Returns the listener field, which item clicks and menu items use to open URIs.
     */
    @Override
    public FragmentListener getDataSource() {
        return listener;
    }

}
