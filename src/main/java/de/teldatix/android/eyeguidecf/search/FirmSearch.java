/*
 * Lists every brand from a BrandQuery as one sorted section, with analytics tracking inherited
 * from BaseSearch. The list is not editable and has no default filter. Selecting a brand opens its
 * brand URI.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.brand.Brand;
import de.teldatix.android.eyeguidecf.data.cache.brand.BrandQuery;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import org.json.JSONObject;

final class FirmSearch extends BaseSearch {

	public FirmSearch (Uri baseUri, ViewControllerHost callback) {
		super (baseUri, callback);
	}

	
	@Override
	public String getSearchHint () {
		return EyeGuideCFApp.getInstance ().getString (R.string.search_text);
	}

	@Override
	public Class getLoaderClass () {
		return Brand.class;
	}
	
	@Override
	protected SectionSortAdapter createLoader (Filter filter, SortOrder sortOrder, String searchTerm) throws Exception {
		SectionSortAdapter loader = new SectionSortAdapter (false); 
		// Filter and search term are ignored; every call builds a new loader over all brands.
		loader.addSection (new BrandQuery (), sortOrder, true);
		return loader;
	}
	
	@Override
	public Uri getUriFor (Item item) {
		if (item instanceof Brand) {
			return AppUriBuilder.brandUri (item.getId ());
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
		// Returns null where the sibling search pages return empty strings for prefix, description
		// and label.
		return null;
	}

	
	@Override
	public String getDescription () {
		return null;
	}

	
	@Override
	public String getLabel () {
		return null;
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
