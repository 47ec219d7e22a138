/*
 * Base class for search pages tied to one theme record held in database. Title, search prefix,
 * description and label all come from that record, with empty strings when it is null, and
 * onSearchDone reports a theme view to AnalyticsTracker. A useCustomAlphaFilter flag is saved and
 * restored through writeExtras and readExtras; it locks the alpha filter and switches the search
 * hint to category-specific text. Subclasses pass searchKeys and a sort order through the
 * five-argument constructor.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchableList extends BaseSearchPage {
    /**
     * May be null, and most getters check for that, but getSearchHint reads it without a check
     * once useCustomAlphaFilter is set, so it must then be non-null.
     */
    protected final ThemeRecord database;
    protected final String[] searchKeys;
    protected boolean useCustomAlphaFilter;

    public SearchableList(ThemeRecord database, Uri initialUri, ViewControllerHost host) {
        // Delegates with no search keys and the app-wide default sort order from AppConfig.
        this(database, null, initialUri, host, AppConfig.defaultSortOrder);
    }

    public ThemeRecord getDatabase() {
        return database;
    }

    @Override
    public String getSearchPrefix() {
        return this.database != null ? this.database.getSplashId() : "";
    }

    @Override
    public String getDescription() {
        return this.database != null ? this.database.getBannerId() : "";
    }

    @Override
    public String getTitle() {
        return this.database != null ? this.database.getTitle() : "";
    }

    @Override
    public void onSearchDone() {
        if (this.database != null) {
            AnalyticsTracker
                    .getInstance()
                    .trackThemeView(this.database.getKey(), this.database.getTitleText());
        }
    }

    @Override
    public String getSearchHint() {
        // The hint is looked up in this order: the searchPlaceholder map from the UI config, keyed
        // by the root id when there is one and otherwise by the theme's own key; then the
        // searchPlaceholder URI parameter; then the category hint formatted with the theme title;
        // and last the generic text.
        if (useCustomAlphaFilter) {
            String placeholder = null;
            Map<String, String> config = EyeGuideCFApp
                    .getInstance().getUiConfig().getStringMap("searchPlaceholder");
            if (config != null) {
                String key = database.hasRootId() ?
                        database.getRootId() : database.getKey();
                placeholder = config.get(key);
            }
            if (placeholder == null)
                placeholder = uri.getQueryParameter("searchPlaceholder");
            if (placeholder != null)
                return placeholder;

            ThemeRecord theme = null;
            // A record whose root is a different theme takes its title from that root, and if
            // Repository.getThemeDetail gives null, the code falls through to the generic
            // all-categories text.
            if (database.hasRootId() && !database.getRootId().equals(database.getKey())) {
                theme = Repository.getThemeDetail(database.getRootId());
            } else {
                theme = database;
            }
            if (theme != null)
                return String.format(EyeGuideCFApp
                        .getInstance().getString(
                        R.string.search_custom_category_hint), theme.getTitleText());
        }
        // With useCustomAlphaFilter false this is the plain search text; with it true, this line
        // is reached only when no theme could be resolved.
        return EyeGuideCFApp
                .getInstance().getString(useCustomAlphaFilter ? R.string.search_all_categories_hint
                : R.string.search_text);
    }

    @Override
    public String getLabel() {
        return this.database != null ? this.database.getBannerUrl() : "";
    }

    @Override
    protected boolean isAlphaFilterLocked() {
        return useCustomAlphaFilter;
    }

    @Override
    protected void readExtras(JSONObject data) {
        // A saved state without the key leaves the flag false.
        useCustomAlphaFilter = data.optBoolean("useCustomAlphaFilter", false);
    }

    @Override
    protected void writeExtras(JSONObject data) throws JSONException {
        // Any JSONException from put propagates to the caller.
        data.put("useCustomAlphaFilter", useCustomAlphaFilter);
    }

    public SearchableList(ThemeRecord database, String[] searchKeys,
                          Uri initialUri, ViewControllerHost host, SortOrder sortOrder) {
        super(initialUri, host, sortOrder);
        this.database = database;
        this.searchKeys = searchKeys;
    }
}
