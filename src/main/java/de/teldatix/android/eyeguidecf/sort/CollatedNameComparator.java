package de.teldatix.android.eyeguidecf.sort;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.company.query.Stand;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Collates first by country, then by name.
 */
public final class CollatedNameComparator implements Comparator<Item> {

	private AlphabeticalComparator fallbackComparator = new AlphabeticalComparator(
			AppConfig.defaultSortOrder == SortOrder.S_ORDER_NUMERICS_FIRST);
	private Collator collator = Collator.getInstance(Locale.getDefault());

	public CollatedNameComparator() {
		// At secondary strength, accents count but case does not.
		collator.setStrength(Collator.SECONDARY);
	}

	@Override
	public int compare(Item object1, Item object2) {
		// Both items must be Stands. Any other type throws ClassCastException.
		Stand stand1 = (Stand) object1;
		Stand stand2 = (Stand) object2;

		// Countries that are exactly equal fall back to name order. Countries that differ only in
		// case collate as equal and also fall back to name order.
		if (collator.compare(stand1.getCountry(), stand2.getCountry()) == 0) {
			return fallbackComparator.compare(object1, object2);
		} else {
			return collator.compare(stand1.getCountry(), stand2.getCountry());
		}
	}
}
