/*
 * Lists the products of one company as a single sorted section, optionally narrowed by an
 * innovation flag. The page machinery inherited from BaseSearchPage calls createLoader with the
 * current sort order. The filter and prefix it passes are ignored, so the result set depends only
 * on the fields set in the constructor. The one section reports back through the SectionCallback
 * methods, which do nothing here. Tapped entries become product URIs through getUriFor.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductByFirmQuery;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionEntry;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.util.List;

import org.json.JSONObject;

class CompanySearchViewController extends BaseSearchPage implements SectionCallback {

	protected final String companyId;
	/**
	 * Null, true or false, passed unchanged to ProductByFirmQuery; the factory leaves it null when
	 * the URI has no innovation parameter at all.
	 */
	Boolean innovation;
	public CompanySearchViewController(String companyId, Boolean innovation, Uri uri, ViewControllerHost dataSource) {
		super(uri, dataSource);
		this.companyId = companyId;
		this.innovation = innovation;
	}

	@Override
	protected SectionBuilder createLoader(Filter filter, SortOrder order, String prefix) throws Exception {
		SectionSortAdapter sections = new SectionSortAdapter(true);

		// The filter and prefix arguments are not consulted, so typing or filtering does not
		// change which products this query selects.
		ProductByFirmQuery query = new ProductByFirmQuery(companyId,innovation);
    // This object is registered as the section callback, so the empty onSectionChanged,
    // onEntriesSorted and onItemsAdded below are what the section notifies.
    sections.addSection(query, order, true, this);

    return sections;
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
	public String getSearchPrefix() {
		return "";
	}

	@Override
	public String getSearchHint() {
		return EyeGuideCFApp.getInstance().getString(R.string.search_text);
	};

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

  @Override
  protected void writeExtras(JSONObject object) {
  }

  @Override
  protected void readExtras(JSONObject json) {
  }

	@Override
  public void onSectionChanged(ItemRepository repository, List<Item> items) {
  }

  @Override
  public void onEntriesSorted(List<SectionEntry> newOrder) {
  }

  @Override
  public void onItemsAdded(List<Item> items) {
  }

  @Override
	public Class getLoaderClass() {
		return Product.class;
	}

	@Override
	public Uri getUriFor(Item item) {
		// Only Product items get a URI, built from the item's key; any other item type yields
		// null.
		if(item instanceof Product) {
  		return AppUriBuilder.uriForProduct(item.getKey());
		}
		return null;
	}

}
