/*
 * Base for search pages that need no configuration of their own: no search prefix, description or
 * label, no default filter, not editable, and an unlocked alpha filter. The hint text comes from
 * the app's string resources, and subclasses supply only the data-specific parts.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;

import org.json.JSONObject;

abstract class BaseSearchViewController extends BaseSearchPage {

	public BaseSearchViewController(Uri uri, ViewControllerHost host) {
		super(uri, host);
	}

	@Override
	public String getSearchHint() {
		return EyeGuideCFApp.getInstance().getString(R.string.search_text);
	}

	public BaseSearchViewController(Uri uri, ViewControllerHost host, SortOrder sort) {
		super(uri, host, sort);
	}

	/**
	 * Nothing is read from the saved config, so a restored page keeps only what the base page
	 * restores.
	 */
	@Override
	protected void readExtras(JSONObject config) {
	}

	@Override
	public boolean isEditable() {
		return false;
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
		// Passes -1 up unchanged; how the base page reads this value is decided there.
		return -1;
	}

	@Override
	protected Filter createDefaultFilter() {
		// With no default filter, the base page starts without one.
		return null;
	}


	@Override
	protected boolean isAlphaFilterLocked() {
		return false;
	}
}
