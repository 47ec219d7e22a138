/*
 * Adds analytics to BaseSearchPage: onSearchDone reports a list view for the loader class after
 * each search. The two constructors pass through, one letting the subclass supply the initial sort
 * order.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;

/**
 * Special implementation for a search page.
 */
abstract class BaseSearch extends BaseSearchPage {
	

	protected BaseSearch (Uri baseUri, ViewControllerHost callback) {
		super (baseUri, callback);
	}

	
	public BaseSearch (Uri baseUri, ViewControllerHost callback, SortOrder sortOrder) {
		super (baseUri, callback, sortOrder);
	}


	@Override
	public void onSearchDone () {
		AnalyticsTracker.getInstance ().trackListView (getLoaderClass ());
	}

}
