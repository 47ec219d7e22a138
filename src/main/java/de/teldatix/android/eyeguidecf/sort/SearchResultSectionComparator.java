/*
 * Orders Stand search results alphabetically after first settling featured-versus-visited pairs.
 * It splits them into visited, featured and remaining sections, but only when isSectioned accepts
 * the whole list; otherwise every label, title and key is empty and no headers appear. Keys and
 * labels use the same short strings, titles the long ones.
 */
package de.teldatix.android.eyeguidecf.sort;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionProvider;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.company.query.Stand;

import java.util.List;

/**
 * Featured stands sort before visited ones; everything else is ordered
 * alphabetically.
 */
public final class SearchResultSectionComparator extends AlphabeticalComparator
		implements SectionProvider {

	public SearchResultSectionComparator() {
		// Numerics go first only when the app-wide default sort order says so.
		super(AppConfig.defaultSortOrder == SortOrder.S_ORDER_NUMERICS_FIRST);
	}

	/**
	 * Expects a non-empty list of Stands in display order. Sections apply when the first stand is
	 * visited or featured and the last is not both. For example, a featured first stand and a
	 * plain last stand give sections, while an all-plain list gives none.
	 */
	private boolean isSectioned(List<Item> items) {
		Stand first = (Stand) items.get(0);
		Stand last = (Stand) items.get(items.size() - 1);
		return ((first.isVisited() || first.isFeatured())
				&& !(last.isVisited() && last.isFeatured()));
	}

	@Override
	public String getSectionLabel(List<Item> items, Item item) {
		if (isSectioned(items)) {
			Stand stand = (Stand) item;
			// Visited is checked first, so a stand that is both visited and featured lands in the
			// visited section.
			if (stand.isVisited()) {
				return EyeGuideCFApp.getInstance().getString(
						R.string.top_search_results_short_text);
			} else if (stand.isFeatured()) {
				return EyeGuideCFApp.getInstance().getString(
						R.string.adwords_results_short_text);
			} else {
				return EyeGuideCFApp.getInstance().getString(
						R.string.further_search_results_short_text);
			}
		} else {
			return "";
		}
	}

	@Override
	public String getSectionTitle(List<Item> items, Item item) {
		if (isSectioned(items)) {
			Stand stand = (Stand) item;
			if (stand.isVisited()) {
				return EyeGuideCFApp.getInstance().getString(
						R.string.top_search_results_text);
			} else if (stand.isFeatured()) {
				return EyeGuideCFApp.getInstance().getString(
						R.string.adwords_results_text);
			} else {
				return EyeGuideCFApp.getInstance().getString(
						R.string.further_search_results_text);
			}
		} else {
			return "";
		}
	}

	@Override
	public String getSectionKey(List<Item> items, Item item) {
		if (isSectioned(items)) {
			Stand stand = (Stand) item;
			if (stand.isVisited()) {
				return EyeGuideCFApp.getInstance().getString(
						R.string.top_search_results_short_text);
			} else if (stand.isFeatured()) {
				return EyeGuideCFApp.getInstance().getString(
						R.string.adwords_results_short_text);
			} else {
				return EyeGuideCFApp.getInstance().getString(
						R.string.further_search_results_short_text);
			}
		} else {
			return "";
		}
	}

	@Override
	public int compare(Item object1, Item object2) {
		if (object1 instanceof Stand && object2 instanceof Stand) {
			Stand stand1 = (Stand) object1;
			Stand stand2 = (Stand) object2;

			// Only a featured-versus-visited pair is decided here: a featured stand1 against a
			// visited stand2 gives -1, and the reverse gives 1. If both flags hold in both
			// directions, or the items are not Stands, the alphabetical comparison decides.
			boolean featuredFirst = stand1.isFeatured() && stand2.isVisited();
			boolean visitedFirst = stand1.isVisited() && stand2.isFeatured();
			if (featuredFirst && !visitedFirst) {
				return -1;
			} else if (visitedFirst && !featuredFirst) {
				return 1;
			}
		}
		return super.compare(object1, object2);
	}
}
