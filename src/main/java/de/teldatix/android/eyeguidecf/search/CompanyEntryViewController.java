/*
 * Narrows a company page to one theme. The constructor keeps the company id through the
 * superclass, passing null as its second argument. createLoader builds a single section from
 * ProductsByIdsQuery using the theme and company ids.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.product.ProductsByIdsQuery;
import de.teldatix.android.eyeguidecf.sort.SortOrder;

/**
 * Lists the products of one company that belong to one theme.
 */
class CompanyEntryViewController extends CompanySearchViewController {

	protected final String themeId;

	public CompanyEntryViewController(String companyId, String themeId, Uri uri, ViewControllerHost host) {
		super(companyId, null, uri, host);
		this.themeId = themeId;
	}

	@Override
	protected SectionBuilder createLoader(Filter filter, SortOrder sortOrder, String query) throws Exception {
		SectionSortAdapter sections = new SectionSortAdapter(true);
		// The theme id goes first and the company id second; the caller's sortOrder is applied to
		// the section.
		sections.addSection(new ProductsByIdsQuery(themeId, companyId), sortOrder, true, this);
		return sections;
	}
}
