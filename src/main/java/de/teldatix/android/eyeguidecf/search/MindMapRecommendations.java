/*
 * Shows matchmaking results as two headed sections in a SectionSortAdapter: one fed by a
 * MatchEntityProvider and one by a ContactListFactory. reload builds the loader, then does one of
 * two things. When a stored user exists and no login is needed, it starts a MatchmakingApi fetch.
 * Otherwise it replays a cached JSON file. Either way the response reaches onSuccess, which fills
 * recommendationData's contact lists, sets both section headers and runs a LoadTask over the
 * loader. HTTP errors and exceptions go to the host and ask its data source to refresh. The filter
 * outlives an instance through MatchmakingApi.currentFilter, which the constructor reads and
 * toJsonState writes.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ListItemAdapter;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.MatchListItemAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionEntry;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionProvider;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.contacts.model.ContactListFactory;
import de.teldatix.android.eyeguidecf.contacts.model.MatchEntityProvider;
import de.teldatix.android.eyeguidecf.contacts.model.MatchmakingApi;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;
import de.teldatix.android.eyeguidecf.list.filter.FilterOptionItem;
import de.teldatix.android.eyeguidecf.net.request.ResponseCallback;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.MatchmakingUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MindMapRecommendations extends BaseSearchPage implements SectionCallback, ResponseCallback {

    /**
     * Header of the first (match) section; createLoader replaces it each time and onSuccess gives
     * it its text.
     */
    private HeaderProvider recommendationsHeader;

    /**
     * Header of the second (contact list) section, handled the same way as recommendationsHeader.
     */
    private HeaderProvider networkersHeader;

    /**
     * User record passed to fetchMatches; onSuccess and onException write and clear its contact
     * lists, so it must be non-null before any response is handled.
     */
    VCardContact recommendationData;

    /**
     * Copied from the "onlySuitable" filter option in reload and handed to the next fetch.
     */
    protected boolean localOnly;

    /**
     * Handed to fetchMatches; nothing in this class sets it, so it stays false unless a subclass
     * changes it.
     */
    protected boolean searchAllThemes;

    public MindMapRecommendations(Uri data, ViewControllerHost callback) {
        super(data, callback);
        // Takes the filter saved by toJsonState of an earlier page; it may be null, and then
        // getCurrentFilter supplies a default.
        filter = MatchmakingApi.currentFilter ;
    }

    /**
     * Returns the cached "mm.json" file, or null when it does not exist. On an exception it logs
     * it and returns whatever was assigned, which is null if getDataFile itself threw.
     */
    private File getCachedJsonFile() {
        File dataFile = null;
        try {
            dataFile = StorageManager.INSTANCE.getDataFile("mm.json", false);
            if(!dataFile.exists()) {
                return null;
            }
        }
        catch (Exception e) {
            AppLogger.logException(e);
        }
        return dataFile;
    }

    /**
     * Passes this as the ResponseCallback, so the result returns through onSuccess, onHttpError or
     * onException; getCurrentFilter keeps the filter argument non-null.
     */
    protected AsyncTask<String, Void, Object> createLoadTask() {
        return MatchmakingApi.fetchMatches(EyeGuideCFApp.getInstance().getApplicationContext(), false, this, recommendationData, getCurrentFilter(), localOnly, alphaFilter, searchAllThemes);
    }

    @Override
    public void onSearchDone() {
        AnalyticsTracker.getInstance().trackListView(getLoaderClass());
    }

    @Override
    public String getEmptyText() {
        return EyeGuideCFApp.getInstance().getString(R.string.no_matches_found);
    }

    @Override
    public String getSearchHint() {
        return EyeGuideCFApp.getInstance().getString(R.string.search_text);
    }

    @Override
    public Class getLoaderClass() {
        return Contact.class;
    }

    @Override
    public void reload() {
        try {
            // If building the loader fails, the error goes to the host and loader is left null, so
            // no fetch or cache load starts.
            loader = createLoader(filter, sortMode, alphaFilter);
        } catch (Exception e) {
            if(callback != null) {
                callback.onError(e);
            }
            loader = null;
            return;
        }
        
		loader.setCacheEnabled(true);

        
        if(callback != null) {
            callback.onBeforeDataLoad(SearchPage.ChangeKind.DEFAULT);
        }
        
        // The user is read again on every reload; a missing user or a pending login sends control
        // to the cached file instead of the network.
        recommendationData = MatchmakingApi.loadUser(EyeGuideCFApp.getInstance());
        if(recommendationData != null && !MatchmakingApi.needsLogin()) {
            if(filter != null) {
                // A filter without this option leaves localOnly at its previous value.
                FilterOptionItem localOnlyOption = filter.getFilterCondition("onlySuitable");
                if (localOnlyOption != null) {
                    setLocalOnly(localOnlyOption.isEnabled());
                }
            }

            // Kept in searchTask, which every response callback resets to null.
            searchTask = createLoadTask();
        } else {
        		File cachedSource = getCachedJsonFile();
        		// Refreshes the host's data source when there is no cached file, or the file is
        		// empty or could not be read; unlike the earlier branch, callback is not
        		// null-checked here.
        		if(cachedSource == null || !loadCachedFile(cachedSource)) {
        		    callback.getDataSource().refresh();
        		}
        }
    }

    @Override
    public Filter getCurrentFilter() {
        // A default filter is built on every call while filter is null, and it is never stored.
        return filter == null ? createDefaultFilter() : filter;
    }
    
    @Override
    protected ListItemAdapter getViewHelper() {
        return new MatchListItemAdapter();        
    }

    @Override
    protected Filter createDefaultFilter() {
        // All three options start off; reload reads "onlySuitable" to set localOnly.
        Filter f = new Filter();
        
        f.addOption("withPhoto", false);
        f.addOption("confirmedOnly", false);
        f.addOption("onlySuitable", false);
        
        return f;
    }

    @Override
    protected SectionSortAdapter createLoader(Filter filter, SortOrder sortMode, String alphaFilter) throws Exception {

        ContactListFactory userListFactory = new ContactListFactory();
        MatchEntityProvider matchProvider = new MatchEntityProvider();
        // Saves the sort order as "lastSortOrder"; a null sortMode throws here, and reload reports
        // that through onError.
        EyeGuideCFApp.getInstance().putStringPref("lastSortOrder", sortMode.toString());
        SectionSortAdapter myLoader = new SectionSortAdapter(true);
        
        // Fresh header providers per loader hold null text until onSuccess runs, so onSuccess
        // depends on createLoader having run first.
        recommendationsHeader = new HeaderProvider();
        networkersHeader = new HeaderProvider();
        
        // Both sections use SortOrder.NONE and this as callback; the match section is added first,
        // so it is listed above the contact section.
        myLoader.addSection(matchProvider, SortOrder.NONE, Integer.valueOf(0), this, recommendationsHeader);
        myLoader.addSection(userListFactory, SortOrder.NONE, Integer.valueOf(0), this, networkersHeader);
        
        return myLoader;
    }

    
    /**
     * Gives every item of a section the same label and title, an empty key, and compares all items
     * as equal, so each section forms a single group under its header.
     */
    class HeaderProvider implements SectionProvider {
       
        private String header;
        
        public void setHeader(String header) {
            this.header = header;
        }

        @Override
        public String getSectionLabel(List<Item> items, Item item) {
            // Null until setHeader is called from onSuccess.
            return header;
        }

        @Override
        public String getSectionTitle(List<Item> items, Item item) {
            return header;
        }

        @Override
        public String getSectionKey(List<Item> items, Item item) {
            return "";
        }

        @Override
        public int compare(Item lhs, Item rhs) {
            return 0;
        }
        
    }

    @Override
    public boolean isEditable() {
        // Editability depends only on app configuration, not on loaded data.
        return AppConfig.hasNoMatchMakingFilterThemes();
    }

    @Override
    public void setFilter(Filter filter) {
       
        // A new filter drops the alpha filter and the previous result before reloading.
        this.filter = filter;
        this.alphaFilter = null;
        this.result = null;
        reload();
    }    
    
    @Override
    public String getSearchPrefix() {
        return null;
    }

    @Override
    protected boolean isAlphaFilterLocked() {
        return true;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public int getResultLimit() {
        return -1;
    }
    @Override
    public SortOrder[] getSortModes() {
        // An empty array means no sort modes are offered.
        return new SortOrder[0];
    }
    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void onSectionChanged(ItemRepository forLoader,
            List<Item> forObjects) {
    }

    @Override
    public void onEntriesSorted(List<SectionEntry> entries) {
    }

    @Override
    public void onItemsAdded(List<Item> items) {
    }
    /**
     * Takes effect only at the next createLoadTask.
     */
    public void setLocalOnly(boolean local) {
        this.localOnly = local;
    }

    @Override
    protected void readExtras(JSONObject jsonObject) {
    }

    @Override
    protected void writeExtras(JSONObject jsonObject) {
    }

    @Override
    public Uri getUriFor(Item item) {
        // Only Contact items get a detail URI; any other item gives null.
        if(item instanceof Contact) {
            return AppUriBuilder.matchmakingUri(item.getId());
        }
        return null;
    }

    /**
     * Returns true once non-empty text has been passed to onSuccess, even if onSuccess then fails
     * to parse it, because onSuccess catches JSONException itself; it returns false for an empty
     * file or a read exception.
     */
    private boolean loadCachedFile(File dataFile) {
        boolean success = false;
        try {
            String cachedJsonData = StorageManager.INSTANCE.readText(dataFile);
            if(!TextUtils.isEmpty(cachedJsonData)) {
                // Without a stored user, a cached response first creates an empty VCardContact and
                // saves it; onSuccess then fills its contact lists.
                if (recommendationData == null) {
                    recommendationData = new VCardContact();
                    MatchmakingApi.saveUser(recommendationData);
                }
                onSuccess(cachedJsonData);
                success = true;
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return success;
    }

    @Override
    public void onSuccess(String result) {
        // The fetch has ended, so the stored task is dropped before parsing.
        searchTask = null;

        try {
            String recTitle = "";
            String userTitle = "";
            JSONArray usersArray = null;
            if(result != null && result.startsWith("[")) {
                usersArray = new JSONArray(result);
                // Relies on recommendationData being set; reload checks it before fetching, and
                // loadCachedFile creates one when it is missing.
                recommendationData.primaryContacts = MatchmakingUtils.parseUsers(usersArray);
                // The cast picks the JSONArray overload of parseUsers.
                recommendationData.secondaryContacts = MatchmakingUtils.parseUsers((JSONArray) null);
            } else {
                JSONObject root = new JSONObject(result);
                recommendationData.primaryContacts = MatchmakingUtils.getUsers(root);
                recommendationData.secondaryContacts = MatchmakingUtils.getRecommendations(root);
                // optString returns an empty string for a missing key, which triggers the
                // fallbacks below.
                recTitle = root.optString("recommendations_title");
                userTitle = root.optString("users_title");
            }

            if(TextUtils.isEmpty(recTitle)) {
                recTitle = EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.mm_recommendations);
            }
            if(TextUtils.isEmpty(userTitle)) {
                userTitle = EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.mm_networker);
            }
            // These are the providers of the current loader, so the new text shows when the
            // LoadTask runs it.
            recommendationsHeader.setHeader(recTitle);
            networkersHeader.setHeader(userTitle);
            // Runs the loader with the current alpha filter through the base class's runTask.
            LoadTask loadTask = new LoadTask(loader, alphaFilter);
            runTask(loadTask);
        } catch (JSONException e) {
            AppLogger.logException(e);
            callback.onError(e);
        }
    }

    @Override
    public void onHttpError(int statusCode, String data) {
        searchTask = null;

        if(statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            recommendationData.isVisible = false;
            MatchmakingApi.saveUser(recommendationData);
            MatchmakingUtils.showConfirmationLostToast(EyeGuideCFApp.getInstance().getApplicationContext());
            callback.getDataSource().refresh();
        } else {
            AppLogger.info("server error: "+statusCode + " " + data);
            onException(new RuntimeException(data));
        }
    }

    @Override
    public void onException(Exception ex) {
        searchTask = null;
        recommendationData.primaryContacts.clear();
        recommendationData.secondaryContacts.clear();
        callback.onError(ex);
        Toast.makeText(EyeGuideCFApp.getInstance(), R.string.exhibitor_details_appointment_request_failed,
                Toast.LENGTH_SHORT).show();
        
        callback.getDataSource().refresh();
    }
    @Override
    public String toJsonState() {
        
        // Saves the filter where the next instance's constructor picks it up.
        MatchmakingApi.currentFilter = filter;
        return super.toJsonState();
    }
    @Override
    public void populateMenu(Menu menu) {
        super.populateMenu(menu);
        
    }

    @Override
    public Uri getUriAt(int menuId) {
        return null;
    }

}
