/*
 * Callbacks a search page uses to reach its hosting screen for data, loading, scrolling, errors
 * and refresh.
 */
package de.teldatix.android.eyeguidecf.search;

import de.teldatix.android.eyeguidecf.fragments.BaseFragment;

public interface ViewControllerHost {
	BaseFragment.FragmentListener getDataSource();
	void onBeforeDataLoad(SearchPage.ChangeKind kind);
	void scrollToPosition(int position);
	void onError(Exception e);
	void refresh();
}
