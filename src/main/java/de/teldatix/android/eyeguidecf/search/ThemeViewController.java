/*
 * Builds a theme page from the ThemeRecord given to the constructor. createLoader always adds the
 * ThemeQuery section first, in the app's default sort order. It then adds one section for each HAT
 * flag set on the record, in the caller's sort order. getUriFor maps each listed item to the link
 * for its type. The page is not editable, and createDefaultFilter returns null.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.appointments.LecturesByThemeQuery;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.company.query.ThemeCompanyQuery;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.Job;
import de.teldatix.android.eyeguidecf.lib.data.cache.jobs.ThemeJobQuery;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.product.ProductsByThemeQuery;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.vehicle.VehicleThemeQuery;

/**
 * Lists the sub-themes of a theme that holds no content type, or several, and then the theme's
 * own companies, talks, products, vehicles and jobs, one section for each kind its HAT_* flags
 * name. Each sub-theme opens its own theme page, each entry its detail.
 */
class ThemeViewController extends SearchableList {

	public ThemeViewController(ThemeRecord database, Uri uri, ViewControllerHost host) {
		super(database, uri, host);
	}

	@Override
	protected Filter createDefaultFilter() {
		return null;
	}

	@Override
	protected SectionBuilder createLoader(Filter filter, SortOrder sortOrder, String query) throws Exception {
		SectionSortAdapter sections = new SectionSortAdapter(true);
		// This section is keyed by the record's key, while the content sections below use its id.
		// It also takes AppConfig.defaultSortOrder and false where they take sortOrder and true.
		sections.addSection(new ThemeQuery(database.getKey()), AppConfig.defaultSortOrder, false);
		// Sections appear in a fixed order: companies, talks, products, vehicles, jobs. A record
		// with no flag set gets only the ThemeQuery section.
		if (database.isHatCompanies())
			sections.addSection(new ThemeCompanyQuery(database.getId()), sortOrder, true);
		if (database.isHatLectures())
			sections.addSection(new LecturesByThemeQuery(database.getId()), sortOrder, true);
		if (database.isHatProducts())
			sections.addSection(new ProductsByThemeQuery(database.getId()), sortOrder, true);
		if (database.isHatVehicles())
			sections.addSection(new VehicleThemeQuery(database.getId()), sortOrder, true);
		if (database.isHatJobs())
			sections.addSection(new ThemeJobQuery(database.getId()), sortOrder, true);
		return sections;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public int getResultLimit() {
		return -1;
	}

	@Override
	public Class getLoaderClass() {
		return ThemeRecord.class;
	}

	@Override
	public Uri getUriFor(Item item) {
		// The instanceof checks run in this order, so an item matching several types gets the
		// first link; unlisted types give null.
		if (item instanceof ThemeRecord) {
			ThemeRecord theme = (ThemeRecord) item;
			// A theme record links to another theme page by its id, with its title text as the
			// page title.
			return AppUriBuilder.uriForListItem(theme.getId(), theme.getTitleText());
		} else if (item instanceof Stand) {
			return AppUriBuilder.companyUri(item.getId());
		} else if (item instanceof Lecture) {
			// as in the talk lists, lectures with flag 2 get no link
			return ((Lecture) item).hasFlag(2) ? null : AppUriBuilder.talkUri(item.getId());
		} else if (item instanceof Vehicle) {
			// Vehicles, products and jobs are linked by getKey, while theme records, stands and
			// lectures use getId.
			return AppUriBuilder.vehicleUri(item.getKey());
		} else if (item instanceof Product) {
			return AppUriBuilder.uriForProduct(item.getKey());
		} else if (item instanceof Job) {
			return AppUriBuilder.jobItemUri(item.getKey());
		}
		return null;
	}
}
