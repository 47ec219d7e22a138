/*
 * Lists companies related by a main id. The entity type is taken from the URI's identifier and the
 * main id from its "mainId" query parameter, once, in the constructor. Both values feed a
 * SiblingFirmQuery as the page's only section, and each Stand result opens the company page for
 * its id. All other search-page hooks return fixed values, so nothing is stored or restored.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.company.query.SiblingFirmQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.UriRouter;

import org.json.JSONObject;

final class MainIdViewController extends BaseSearchPage {
	/**
	 * Taken from the "mainId" query parameter. It is null when the URI has no such parameter, and
	 * it is passed to the query unchanged.
	 */
	final String mainId;
	/**
	 * Resolved from the URI by UriRouter and fixed for the life of the page.
	 */
	final String entityType;

	public MainIdViewController(Uri uri, ViewControllerHost host) {
		super(uri, host);
		entityType = UriRouter.getIdentifier(uri);
		mainId = uri.getQueryParameter("mainId");
	}

	@Override
	public Class getLoaderClass() {
		return Stand.class;
	}

	@Override
	protected SectionSortAdapter createLoader(Filter filter, SortOrder sortOrder, String query) throws Exception {
		SectionSortAdapter loader = new SectionSortAdapter(false);
		// Filter and query are ignored. Only the sort order changes between loads of the same main
		// id.
		loader.addSection(new SiblingFirmQuery(entityType, mainId), sortOrder, true);
		return loader;
	}

	@Override
	public Uri getUriFor(Item entry) {
		// A Stand opens the company page built from its id. Other items get no URI.
		if (entry instanceof Stand)
			return AppUriBuilder.companyUri((entry.getId()));

		return null;
	}

	@Override
	protected void writeExtras(JSONObject config) {
	}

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
	public String getSearchHint() {
		return EyeGuideCFApp.getInstance().getString(R.string.search_text);
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public int getResultLimit() {
		return -1;
	}

	@Override
	protected Filter createDefaultFilter() {
		return null;
	}

	@Override
	protected boolean isAlphaFilterLocked() {
		return false;
	}
}
