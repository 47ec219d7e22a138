/*
 * Lists the themes below a root theme that is named by the rootId query parameter of the page URI.
 * They are ordered by the favourite sort for ThemeRecord and have no section index. The search
 * text can always be edited, no default filter is built, and extras are neither written nor read.
 * Prefix, description and label are empty strings.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.RootThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import org.json.JSONObject;

class SearchList extends FavoritesPage {

    public SearchList(Uri initialUri, ViewControllerHost host) {
        super(initialUri, host, SyncManager.getInstance().getFavoriteSort(ThemeRecord.class));
    }

    @Override
    protected SectionBuilder createLoader(
            Filter filter, SortOrder sortOrder, String description) throws Exception {
        // uri is the inherited page URI, and getQueryParameter returns null when rootId is absent,
        // so RootThemeQuery then receives null; NO_INDEX is passed instead of the sortIndex that
        // the other favourites pages use.
        return loadItems(new RootThemeQuery(uri.getQueryParameter("rootId")),
                SyncManager.getInstance().getFavoriteSort(ThemeRecord.class), Integer
                        .valueOf(SectionBuilder.NO_INDEX), null, null);
    }

    @Override
    public String getSearchHint() {
        return EyeGuideCFApp
                .getInstance().getString(R.string.search_text);
    }

    @Override
    protected boolean isAlphaFilterLocked() {
        return false;
    }

    @Override
    protected Filter createDefaultFilter() {
        return null;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    protected void readExtras(JSONObject data) {
    }

    @Override
    protected void writeExtras(JSONObject data) {
    }

    @Override
    public Class getLoaderClass() {
        return ThemeRecord.class;
    }

    @Override
    public Uri getUriFor(Item item) {
        // Every item is cast to ThemeRecord without a check, so any other item type throws
        // ClassCastException.
        ThemeRecord theme = (ThemeRecord) item;
        return AppUriBuilder.uriForListItem(theme.getId(),
                theme.getTitleText());
    }

    @Override
    public String getSearchPrefix() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public int getResultLimit() {
        return -1;
    }
}
