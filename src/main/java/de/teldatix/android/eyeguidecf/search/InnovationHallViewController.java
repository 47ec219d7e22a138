/*
 * Lists the products for one hall id. createLoader wraps a single ProductByHallQuery section in a
 * SectionSortAdapter with the caller's sort order. getUriFor links each Product to its detail
 * page, and getLoaderClass reports Product.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductByHallQuery;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import org.json.JSONObject;

/**
 * Lists the products of one hall; the hall "*" lists the products of every hall.
 */
class InnovationHallViewController extends BaseSearchViewController {

	protected final String hallId;

	public InnovationHallViewController(String hallId, Uri uri, ViewControllerHost host) {
		super(uri, host);
		this.hallId = hallId;
	}

	@Override
	protected SectionBuilder createLoader(Filter filter, SortOrder sortOrder, String query) throws Exception {
		SectionSortAdapter sections = new SectionSortAdapter(true);
		// The hall id is passed through unchanged, "*" included, so the query alone decides which
		// products match.
		sections.addSection(new ProductByHallQuery(hallId), sortOrder, true);
		return sections;
	}

	@Override
	protected void writeExtras(JSONObject object) {
	}

	@Override
	public Class getLoaderClass() {
		return Product.class;
	}

	@Override
	public Uri getUriFor(Item item) {
		if (item instanceof Product) {
			// Products are addressed by getKey, whereas the brand and company links use getId.
			return AppUriBuilder.uriForProduct(item.getKey());
		}
		return null;
	}
}
