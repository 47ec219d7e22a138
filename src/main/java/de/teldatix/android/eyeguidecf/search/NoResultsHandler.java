/*
 * A SearchPage that stands for an empty search: it accepts no query and offers only
 * SortOrder.NONE. It has no result, filter, loader class or URIs, and its empty text is the
 * search_no_result string. Almost every method does nothing or returns a constant ("", null, -1 or
 * false). Only reload acts: it tells the listener a load begins and asks it to refresh.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.view.Menu;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;

final class NoResultsHandler implements SearchPage {

    /**
     * Host told about reloads; it may be null, in which case reload does nothing.
     */
    ViewControllerHost listener;

    public NoResultsHandler (ViewControllerHost listener) {
        this.listener = listener;
    }

    @Override
    public boolean acceptsQuery(String query) {
        // Refuses every query, so no query is ever routed to this page.
        return false;
    }

    @Override
    public String toJsonState() {
        return "";
    }

    @Override
    public void restoreState(String jsonState) {

    }

    @Override
    public void cancelLoading() {

    }

    @Override
    public void cycleSortMode() {

    }

    @Override
    public SortOrder getSortMode() {
        return SortOrder.NONE;
    }

    @Override
    public SortOrder nextSortMode() {
        return SortOrder.NONE;
    }

    @Override
    public SortOrder[] getSortModes() {
        // Offers the single NONE mode, matching getSortMode and nextSortMode, so cycling stays on
        // NONE.
        return new SortOrder[] { SortOrder.NONE };
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getEmptyText() {
        return EyeGuideCFApp.getInstance().getString(R.string.search_no_result);
    }

    @Override
    public SectionedListAdapter getLoadedResult() {
        return null;
    }

    @Override
    public String getSearchPrefix() {
        return "";
    }

    @Override
    public void applyAlphaFilter(String alpha) {

    }
    @Override
    public void clearAlphaFilter() {

    }

    @Override
    public String getAlphaFilter() {
        return "";
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void setFilter(Filter filter) {

    }

    @Override
    public Filter getCurrentFilter() {
        return null;
    }

    @Override
    public Uri getUriAt(int index) {
        return null;
    }

    @Override
    public Uri getUriFor(Item item) {
        return null;
    }

    @Override
    public void onSearchDone() {
    }

    @Override
    public String getSearchHint() {
        return "";
    }

    @Override
    public Class getLoaderClass() {
        return null;
    }
    @Override
    public String getDescription() {
        return "";
    }
    @Override
    public int getResultLimit() {
        return -1;
    }
    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public void reload() {
        if(listener != null) {
            listener.onBeforeDataLoad(ChangeKind.DEFAULT);
            listener.refresh();
        }
    }
	@Override
	public void onPause() {
		
	}
	@Override
	public void populateMenu(Menu menu) {
		
	}
}
