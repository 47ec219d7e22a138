/*
 * Lists products from the whole catalogue as one sorted section, either all of them or those
 * matched by the user's filter. createDefaultFilter supplies a fresh Filter, and createLoader
 * checks it with Filter.isEmpty to choose between the unrestricted ProductQueryBase and the
 * filter's own product query. The base page drives the calls, and this object receives the
 * section's callbacks. Tapped products map to product URIs, while other items give null.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductQueryBase;
import de.teldatix.android.eyeguidecf.product.ProductTopicQuery;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionEntry;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.util.List;

import org.json.JSONObject;

class SearchViewController extends BaseSearch implements SectionCallback {

	public SearchViewController(Uri uri, ViewControllerHost dataSource) {
		super(uri, dataSource);
	}

	@Override
	public String getSearchHint() {
		return EyeGuideCFApp.getInstance().getString(R.string.search_text);
	}
	
	@Override
	public Class getLoaderClass() {
		return Product.class;
	}
	
  @Override
  protected Filter createDefaultFilter() {
    // A new, unset Filter is what lets createLoader take its unrestricted branch until the user
    // picks criteria.
    return new Filter();
  }	
  
	@Override
	protected SectionSortAdapter createLoader(Filter filter, SortOrder order, String prefix) throws Exception {
		SectionSortAdapter sections = new SectionSortAdapter(false);

		// With no criteria set, every product is loaded through ProductQueryBase; otherwise the
		// filter builds a query scoped to Product, and the same sort order and callback are used
		// either way.
		if(Filter.isEmpty(filter)) {
			sections.addSection(new ProductQueryBase(), order, true, this);
		}
		else {
	    sections.addSection(filter.queryFor(Product.class), order, true, this);
		}
    return sections;
	}

	@Override
	protected boolean isAlphaFilterLocked() {
		return false;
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
  	if(!(repository instanceof ProductTopicQuery))
  		items.size();
  }

  @Override
  public void onEntriesSorted(List<SectionEntry> newOrder) {
  }

  @Override
  public void onItemsAdded(List<Item> items) {
  }

	@Override
	public Uri getUriFor(Item item) {
		// Only Product items resolve, keyed by getKey; anything else returns null.
		if(item instanceof Product) {
  		return AppUriBuilder.uriForProduct(item.getKey());
		}
		return null;
	}

}
