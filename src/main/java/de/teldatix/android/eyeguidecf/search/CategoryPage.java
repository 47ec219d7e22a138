/*
 * Builds the list for a vehicle category page. createLoader stacks a theme section and a vehicle
 * section in one SectionSortAdapter, and getUriFor turns a tapped vehicle or theme row into a
 * navigation Uri. The inherited useCustomAlphaFilter flag and the orderBy value decide which theme
 * query feeds the first section.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.vehicle.VehicleThemeQuery;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

public class CategoryPage extends SearchViewController2 {

	public CategoryPage(ThemeRecord database, Uri uri,
			ViewControllerHost loaderHost) {
		super(database, uri, loaderHost);
	}

	@Override
	public Class getLoaderClass() {
		return Vehicle.class;
	}

	@Override
	protected SectionSortAdapter createLoader(Filter filter,
			SortOrder sortOrder, String orderBy) throws Exception {

		ThemeQuery fastLoader;

		// With a custom alpha filter and a non-empty orderBy, themes are looked up from the root
		// of the current theme; otherwise only this theme's own key is queried.
		if (useCustomAlphaFilter && !TextUtils.isEmpty(orderBy))
			fastLoader = new ThemeQuery(Vehicle.class, orderBy,
					ThemeQuery.resolveRoot(database));
		else
			fastLoader = new ThemeQuery(database.getKey(), Vehicle.class);

		SectionSortAdapter merger = new SectionSortAdapter(true);
		merger.addSection(fastLoader,
				AppConfig.defaultSortOrder, false);

		// Only this second section reports back to this page as its callback. A non-empty filter
		// replaces the plain vehicle query for this theme.
		if (!Filter.isEmpty(filter))
			merger.addSection(filter.repositoryFor(Vehicle.class), sortOrder,
					true, this);
		else
			merger.addSection(new VehicleThemeQuery(database.getKey()),
					sortOrder, true, this);

		return merger;

	}

	@Override
	public Uri getUriFor(Item item) {
		if (item instanceof Vehicle)
			return AppUriBuilder.vehicleUri(item.getKey());
		else if (item instanceof ThemeRecord) {
			ThemeRecord t = (ThemeRecord) item;
			return AppUriBuilder.uriForPageItem(t.getKey(), t.getTitleText());
		}

		return null;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

}
