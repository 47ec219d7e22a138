/*
 * Lists products under a theme record as a second section after the theme section itself. The page
 * registers itself as the section callback, so section changes and the final sort decide whether
 * an empty product section switches to a search across all themes and whether the filter is
 * offered at all. The state set in these callbacks (filterEnabled, lastSearchId,
 * useCustomAlphaFilter) is read again by createDefaultFilter, isEditable and the next
 * createLoader.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionCallback;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionEntry;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductsByThemeQuery;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemesByEntityQuery;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.util.ArrayList;
import java.util.List;

class SearchViewController2 extends SearchableList implements SectionCallback {
	/**
	 * Theme key or filter id of the root record, found in onEntriesSorted and used as the default
	 * filter value.
	 */
	private String lastSearchId;
	/**
	 * Starts false. Set from config in onSectionChanged, and may be cleared again in
	 * onEntriesSorted.
	 */
	private boolean filterEnabled = false;

	public SearchViewController2(ThemeRecord res, Uri uri, ViewControllerHost host) {
		super(res, uri, host);
	}

	@Override
	public boolean isEditable() {
		return filterEnabled;
	}

	@Override
	public Class getLoaderClass() {
		return Product.class;
	}

	@Override
	protected Filter createDefaultFilter() {
		// With the filter disabled, no default filter is made. Otherwise it uses the database key
		// and, once known, the root's id.
		if (!filterEnabled) {
			return null;
		}

		Filter filter = new Filter();
		filter.setKey(database.getKey());
		if (lastSearchId != null)
			filter.setFilterValue(lastSearchId);
		return filter;
	}

	@Override
	protected SectionSortAdapter createLoader(Filter filter, SortOrder sortOrder, String query) throws Exception {
		ThemeQuery themeQuery;
		// Searches by text from the resolved root only after an empty product section has switched
		// useCustomAlphaFilter on. Otherwise it loads the record's own theme by id.
		if (useCustomAlphaFilter && !TextUtils.isEmpty(query)) {
			themeQuery = new ThemeQuery(Product.class, query, ThemeQuery.resolveRoot(database));
		} else {
			themeQuery = new ThemeQuery(database.getId(), Product.class);
		}

		SectionSortAdapter loader = new SectionSortAdapter(true);
		// The theme section always uses the app's default sort. The product section below uses the
		// chosen order and calls back into this page.
		loader.addSection(themeQuery, AppConfig.defaultSortOrder, false);
		// A non-empty filter replaces the theme's product query with the filter's query for
		// products.
		if (!Filter.isEmpty(filter))
			loader.addSection(filter.forClass(Product.class), sortOrder, true, this);
		else
			loader.addSection(new ProductsByThemeQuery(database.getId()), sortOrder, true, this);
		return loader;
	}

	@Override
	public Uri getUriFor(Item entry) {
		if (entry instanceof Product) {
			return AppUriBuilder.uriForProduct(entry.getKey());
		} else if (entry instanceof ThemeRecord) {
			ThemeRecord themeRecord = (ThemeRecord) entry;
			return AppUriBuilder.uriForRecord(themeRecord.getKey(), themeRecord.getTitleText());
		}
		return null;
	}

	@Override
	public void onItemsAdded(List<Item> items) {
	}

	@Override
	public void onSectionChanged(ItemRepository sectionRepository, List<Item> loaded) {
		boolean isProductRepository = sectionRepository instanceof ProductsByThemeQuery;
		// Example: the product section loads 0 items and "searchInAllThemes" is missing, so its
		// default of true switches text search on. With 5 products and "filterEnabled" true, the
		// filter stays off, because product sections need at least 10.
		useCustomAlphaFilter = isProductRepository && loaded.isEmpty()
				&& EyeGuideCFApp.getInstance().getMainConfig().optBoolean("searchInAllThemes", true);
		filterEnabled = EyeGuideCFApp.getInstance().getMainConfig().optBoolean("filterEnabled", false)
				&& (! isProductRepository || loaded.size()>=10);
	}

	@Override
	public void onEntriesSorted(List<SectionEntry> sections) {
		// Two sections with an empty second one means there are no products, so the filter is
		// dropped.
		if (filterEnabled && sections.size() == 2 && sections.get(1).getItems().isEmpty()) {
			filterEnabled = false;
		}

		if (filterEnabled) {
			// Loads every theme that holds products. If none exist, there is nothing to filter by.
			ArrayList<Item> result = new ThemesByEntityQuery(Product.class).findAll(LoadMode.LIST);
			if (result.size() == 0)
				filterEnabled = false;
			else {
				// A root id of "-1" skips the root lookup, which leaves lastSearchId as it was.
				if (!"-1".equals(database.getRootId())) {
					ThemeQuery rootRes = new ThemeQuery();
					ThemeRecord root = (ThemeRecord) rootRes.findOne(LoadMode.LIST, database.getRootId());
					if (root != null) {
						// The root's filter id is preferred, and its key is used when the filter
						// id is empty.
						if (TextUtils.isEmpty(root.getFilterId()))
							lastSearchId = root.getKey();
						else
							lastSearchId = root.getFilterId();
					}
				}

				// hide the filter if there is only a single filter item and
				// it's the same as this list
				if (result.size() == 1) {
					if (lastSearchId != null && result.get(0).getKey().equals(lastSearchId))
						filterEnabled = false;
				}
			}
		}

	}

	@Override
	public int getResultLimit() {
		return -1;
	}

}
