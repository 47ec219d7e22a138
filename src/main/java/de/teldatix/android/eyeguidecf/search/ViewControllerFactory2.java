/*
 * Builds the search page for a URI from its "type" query parameter. Each known type string is
 * matched to one controller class. A missing or empty type, or any unknown value, throws an
 * exception that carries the URI. A single factory instance is created on the first getInstance
 * call and reused.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.text.TextUtils;

public class ViewControllerFactory2 {
	private static ViewControllerFactory2 instance;

	private ViewControllerFactory2() {
	}

	public static ViewControllerFactory2 getInstance() {
		// The instance is created on the first call and the same one is returned after that.
		if (instance == null) {
			instance = new ViewControllerFactory2();
		}
		return instance;
	}

	public SearchPage createViewController(Uri uri, ViewControllerHost host) throws Exception {
		String type = uri.getQueryParameter("type");
		// Without a type no page can be chosen, so the call fails before any matching.
		if (TextUtils.isEmpty(type))
			throw new Exception("Couldn't create view controller for uri " + uri.toString() + " no entity type specified");

		// Types are matched exactly and case-sensitively, and the first match returns.
		if ("themes".equals(type)) {
			return new SearchList(uri, host);
		} else if ("companies".equals(type)) {
			return new CompaniesViewController(uri, host);
		} else if ("products".equals(type)) {
			return new RootCategoryList(uri, host);
		} else if ("vehicles".equals(type)) {
			return new SimpleContentList(uri, host);
		} else if ("persons".equals(type)) {
			return new CalendarSearchList(uri, host);
		} else if ("brands".equals(type)) {
			return new BrandsViewController(uri, host);
		} else if ("lectures".equals(type)) {
			return new CalendarEventList(uri, host);
		} else if ("bookmarks".equals(type)) {
			return new BookmarksViewController(uri, host);
		} else if ("infos".equals(type)) {
			return new NutritionSearchList(uri, host);
		} else if ("downloads".equals(type)) {
			return new DownloadsViewController(uri, host);
		} else if ("jobs".equals(type)) {
			return new JobsViewController(uri, host);
		} else if ("licenses".equals(type)) {
			return new LicensesViewController(uri, host);
		}

		// Reached only when the type is set but matches none of the strings above.
		throw new Exception("Couldn't create view controller for uri " + uri.toString());
	}
}
