package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeQuery;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionBuilder;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

/**
 * Lists the sub-themes of a theme that holds no content type, or several. Each sub-theme opens
 * its own theme page.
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
		sections.addSection(new ThemeQuery(database.getKey()), sortOrder, true);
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
		if (item instanceof ThemeRecord) {
			ThemeRecord theme = (ThemeRecord) item;
			return AppUriBuilder.uriForListItem(theme.getId(), theme.getTitleText());
		}
		return null;
	}
}
