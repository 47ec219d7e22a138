/*
 * Lists person items through a PersonLoader set up from the page URI. The constructor reads the
 * query parameters type, roles (or role), themeId and the category ids. It then keeps them in
 * fields that createLoader passes on at every reload. Only PersonItem entries resolve to a URI,
 * built from their key.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.text.TextUtils;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.person.loader.PersonLoader;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import org.json.JSONObject;

final class SearchListPage extends BaseSearch {
	public SearchListPage(Uri uri, ViewControllerHost callback) {
		super(uri, callback);

		// Uri.getQueryParameter returns null for a missing parameter, so each absent parameter
		// reaches PersonLoader as null.
		searchType = uri.getQueryParameter("type");
		roles = uri.getQueryParameter("roles");
		themeId = uri.getQueryParameter("themeId");
		themeId = uri.getQueryParameter("themeId");
		categories = AppUriBuilder.idsFromUri(uri);
		// Uses the singular role parameter only when roles is missing or empty.
		if (TextUtils.isEmpty(roles)) {
			roles = uri.getQueryParameter("role");
		}

		if (!TextUtils.isEmpty(roles)) {
			// Removes the separators, so "a,b,c" becomes "abc".
			roles = roles.replaceAll(",", "");
		}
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
	protected void writeExtras(JSONObject state) {
	}

	@Override
	protected void readExtras(JSONObject state) {
	}

	@Override
	public Class getLoaderClass() {
		return PersonItem.class;
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getSearchHint() {
		return EyeGuideCFApp.getInstance().getString(R.string.search_text);
	}

	@Override
	public String getSearchPrefix() {
		return "";
	}

	@Override
	public int getResultLimit() {
		return -1;
	}

	@Override
	public Uri getUriFor(Item item) {
		if (item instanceof PersonItem) {
			// Person URIs are built from the item key, not from its id.
			return AppUriBuilder.personUri(item.getKey());
		} else {
			return null;
		}
	}

	@Override
	protected boolean isAlphaFilterLocked() {
		return false;
	}

	/**
	 * These fields are set only in the constructor, so every reload queries with the same
	 * parameters.
	 */
	protected String searchType;
	protected String roles;
	protected String themeId;
	protected String[] categories;

	@Override
	protected SectionSortAdapter createLoader(Filter filter, SortOrder sortMode, String filterText) throws Exception {
		SectionSortAdapter result = new SectionSortAdapter(false);

		// The filter and filterText arguments are not used; only the sort mode and the URI
		// parameters shape the section.
		result.addSection(new PersonLoader(searchType, roles, themeId, categories), sortMode, true);

		return result;
	}
}
