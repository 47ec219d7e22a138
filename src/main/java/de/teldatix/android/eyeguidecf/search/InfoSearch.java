/*
 * Lists licenses from a LicenseQuery as one sorted section that is not editable and has no default
 * filter. This object is registered as the section callback, but each callback method does
 * nothing. Requesting the URI for a license records an analytics model view and returns the
 * license's URI.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.licenses.License;
import de.teldatix.android.eyeguidecf.licenses.LicenseQuery;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionEntry;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.util.List;

import org.json.JSONObject;

class InfoSearch extends BaseSearchPage implements SectionCallback {

	public InfoSearch (Uri baseUri, ViewControllerHost callback) {
		super (baseUri, callback);
	}


	@Override
	public String getSearchHint () {
		return EyeGuideCFApp.getInstance ().getString (R.string.search_text);
	}

	@Override
	public Class getLoaderClass () {
		return License.class;
	}
	
	@Override
	protected SectionSortAdapter createLoader (Filter filter, SortOrder sortOrder, String searchTerm) throws Exception {
		SectionSortAdapter loader = new SectionSortAdapter (false); 
		// Passing this satisfies the section callback parameter; the no-op callbacks mean section
		// changes have no effect on this page.
		loader.addSection (new LicenseQuery (), sortOrder, true, this);
		return loader;
	}
	
	@Override
	public Uri getUriFor (Item item) {
		if (item instanceof License) {
			// Tracking happens whenever a URI is requested, so each call with a License records a
			// view.
			AnalyticsTracker.getInstance ().trackModelView ((AbstractItem) item);
			return AppUriBuilder.uriForLicense ((License) item);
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
	protected Filter createDefaultFilter () {
		return null;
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
	protected boolean isAlphaFilterLocked () {
		return false;
	}


	@Override
	public void onSectionChanged (ItemRepository repository, List<Item> items) {
		// NOP
	}

	
	@Override
	public void onEntriesSorted (List<SectionEntry> entries) {
		// NOP
	}

	
	@Override
	public void onItemsAdded (List<Item> items) {
		// NOP
	}

}
