/*
 * Defines the contract a search screen uses to drive a page. It covers choosing a filter, sort
 * mode and free-text filter, starting and cancelling loads, and getting the loaded adapter. It
 * also covers saving and restoring state as a JSON string and turning an item or position into a
 * URI.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.view.Menu;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.list.adapter.SectionedListAdapter;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;

public interface SearchPage {
	/**
	 * Tells the host through onBeforeDataLoad whether a full reload (DEFAULT) or only a text
	 * filter pass (ALPHA_FILTER) is starting.
	 */
	public enum ChangeKind {
		DEFAULT, ALPHA_FILTER,
	}

	SortOrder getSortMode();

	/**
	 * The trailing brackets make this return a SortOrder array, the same as writing SortOrder[]
	 * getSortModes().
	 */
	SortOrder getSortModes()[];

	SortOrder nextSortMode();

	void setFilter(Filter filter);

	Filter getCurrentFilter();

	void applyAlphaFilter(String filter);

	String getAlphaFilter();

	SectionedListAdapter getLoadedResult();

	void clearAlphaFilter();

	void cancelLoading();

	void reload();

	String getTitle();

	String getEmptyText();

	void cycleSortMode();

	boolean acceptsQuery(String query);

	void restoreState(String state);

	String toJsonState();

	void onPause();

	boolean isEditable();

	String getSearchHint();

	Class getLoaderClass();

	String getSearchPrefix();

	String getLabel();

	String getDescription();

	int getResultLimit();

	Uri getUriAt(int index);

	void onSearchDone();

	Uri getUriFor(Item item);

	void populateMenu(Menu menuInflater);
}
