/*
 * Lists the stands returned by a LicenseStandQuery for the identifier taken from the URI, as a
 * single section that is not editable and has no default filter. The country sort mode is offered
 * when the "sortByCountryEnabled" config flag is set. Selecting a stand opens its company URI.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.company.query.LicenseStandQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.UriRouter;

import org.json.JSONObject;

final class CountrySearch extends BaseSearchPage {

	/**
	 * Taken from the URI at construction and used as the only input to the stand query.
	 */
	final String sourceId;
	
	public CountrySearch (Uri baseUri, ViewControllerHost callback) {
		super (baseUri, callback);
		sourceId = UriRouter.getIdentifier (baseUri);
	}


	@Override
	public SortOrder[] getSortModes () {
		// The config flag is read on each call, so a change to it takes effect the next time sort
		// modes are requested.
		if (EyeGuideCFApp.getInstance ().getMainConfig ().optBoolean ("sortByCountryEnabled", false)) {
			return new SortOrder[] { AppConfig.defaultSortOrder, SortOrder.HALL_AND_S_ORDER, SortOrder.COUNTRY };
		}
		else {
			return new SortOrder[] { AppConfig.defaultSortOrder, SortOrder.HALL_AND_S_ORDER };
		}
	}

	@Override
	public String getSearchHint () {
		return EyeGuideCFApp.getInstance ().getString (R.string.search_text);
	}

	@Override
	public Class getLoaderClass () {
		return Stand.class;
	}
	
	@Override
	protected SectionSortAdapter createLoader (Filter filter, SortOrder sortOrder, String searchTerm) throws Exception {
		// The filter and search term are not used; only the sort order reaches the section.
		SectionSortAdapter loader = new SectionSortAdapter (false); 
		loader.addSection (new LicenseStandQuery (sourceId), sortOrder, true);
		return loader;
	}
	
	@Override
	public Uri getUriFor (Item item) {
		if (item instanceof Stand) {
			return AppUriBuilder.companyUri (item.getId ());
		}
		else {
			return null;
		}
	}


	@Override
	public boolean isEditable () {
		return false;
	}

	@Override
	protected void writeExtras (JSONObject searchData) {
		// NOP
	}

	
	@Override
	protected void readExtras (JSONObject searchData) {
		// NOP
	}
	
	@Override
	public String getSearchPrefix () {
		return "";
	}

	@Override
	public String getDescription () {
		return "";
	}

	@Override
	public String getLabel () {
		return "";
	}

	@Override
	public int getResultLimit () {
		return -1;
	}

	@Override
	protected Filter createDefaultFilter () {
		return null;
	}

	@Override
	protected boolean isAlphaFilterLocked () {
		return false;
	}

}
