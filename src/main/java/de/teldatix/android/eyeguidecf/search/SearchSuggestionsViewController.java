/*
 * Suggests indexed words for the typed text. A WordSearch is built from the query and its results
 * are ordered by edit distance to the lowercased query, with ties broken alphabetically. The alpha
 * filter is locked, and the empty text tells the user either to type more or that nothing matched.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.text.TextUtils;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionProvider;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionSortAdapter;
import de.teldatix.android.eyeguidecf.provider.WordCount;
import de.teldatix.android.eyeguidecf.provider.WordSearch;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.util.StringUtils;

import java.util.List;

import org.json.JSONObject;

class SearchSuggestionsViewController extends BaseSearchPage {

	public SearchSuggestionsViewController(Uri uri, ViewControllerHost host) {
		// CUSTOM is the only sort mode, so ordering comes from QueryComparator and not from a
		// stored sort.
		super(uri, host, SortOrder.CUSTOM);
	}

	@Override
	public SortOrder[] getSortModes() {
		return new SortOrder[] { SortOrder.CUSTOM };
	}

	@Override
	public String getEmptyText() {
		// Fewer than three characters, including none, gives the minimum-length hint. Otherwise
		// the filter text is put into the no-suggestions message.
		if (TextUtils.isEmpty(getAlphaFilter()) || getAlphaFilter().length() < 3)
			return EyeGuideCFApp.getInstance().getString(R.string.search_min_chars_hint);
		else
			return String.format(EyeGuideCFApp.getInstance().getString(R.string.search_no_suggestions), getAlphaFilter());
	}

	@Override
	public String getSearchHint() {
		return EyeGuideCFApp.getInstance().getString(R.string.search_text);
	}

	@Override
	protected void writeExtras(JSONObject config) {
	}

	@Override
	protected void readExtras(JSONObject config) {
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public String getSearchPrefix() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public int getResultLimit() {
		return -1;
	}

	@Override
	protected Filter createDefaultFilter() {
		return null;
	}

	@Override
	protected boolean isAlphaFilterLocked() {
		// Locked here, unlike the other pages in this package, which return false.
		return true;
	}

	@Override
	public Class getLoaderClass() {
		return WordCount.class;
	}

	@Override
	protected SectionSortAdapter createLoader(Filter filter, SortOrder order, String query) throws Exception {
		SectionSortAdapter loader = new SectionSortAdapter(false);
		// The query is lowercased once for the comparator, and a null query stays null. The list
		// is given -1 and null in place of the other section arguments.
		loader.addSection(new WordSearch(query), order, -1, null, new QueryComparator(query != null ? query.toLowerCase() : null));
		return loader;
	}

	@Override
	public Uri getUriFor(Item entry) {
		return null;
	}

	/**
	 * Orders WordCount items by Levenshtein distance to the query. It puts every item in the same
	 * section, because all three section methods return an empty string.
	 */
	private class QueryComparator implements SectionProvider {
		String query;

		public QueryComparator(String query) {
			this.query = query;
		}

		@Override
		public int compare(Item entry1, Item entry2) {
			WordCount idx1 = (WordCount) entry1;
			WordCount idx2 = (WordCount) entry2;
			// The words are read crossed over: word1 comes from entry2 and word2 from entry1.
			// Because the sign of the result below is also reversed, closer words still sort
			// first.
			String word1 = idx2.getWord().toLowerCase();
			String word2 = idx1.getWord().toLowerCase();
			int distance1 = StringUtils.levenshteinDistance(query, word1);
			int distance2 = StringUtils.levenshteinDistance(query, word2);
			// Example with query "pain": entry1 "paint" and entry2 "plan". distance1 is 2 (for
			// "plan") and distance2 is 1 (for "paint"). 2 > 1 gives -1, so "paint" sorts before
			// "plan".
			int dif = Math.abs(distance1 - distance2);
			if (distance1 > distance2)
				return -dif;
			else if (distance1 == distance2)
				return String.CASE_INSENSITIVE_ORDER.compare(idx1.getWord(), idx2.getWord());
			else
				return dif;
		}

		@Override
		public String getSectionKey(List<Item> items, Item entry) {
			return "";
		}

		@Override
		public String getSectionTitle(List<Item> items, Item entry) {
			return "";
		}

		@Override
		public String getSectionLabel(List<Item> items, Item entry) {
			return "";
		}

	}

}
