/*
 * Orders Named items by name with a default-locale collator and, unless numerics go first, puts
 * names starting with a symbol or digit after names starting with a letter. The static toSortKey
 * separately reduces one character to an index key: '#' for non-letters, otherwise an upper-case
 * base letter.
 */
package de.teldatix.android.eyeguidecf.sort;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;

import java.text.Collator;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.Locale;

public class AlphabeticalComparator implements Comparator<Item> {

	public static final Character HASH_KEY = '#';
	protected Collator collator;
	protected final boolean numericsFirst;

	public AlphabeticalComparator(boolean numericsFirst) {
		this.numericsFirst = numericsFirst;
		// SECONDARY strength makes accents significant but lets names that differ only in case
		// collate as equal.
		collator = Collator.getInstance(Locale.getDefault());
		collator.setStrength(Collator.SECONDARY);
	}

	public static boolean isNonLetter(Character c) {
		// A space counts as a letter here, so a name starting with a blank is not treated as
		// symbol-led.
		return !Character.isLetter(c.charValue()) && c.charValue() != ' ';
	}

	protected boolean startsWithSymbol(Named named) {
		String name = named.getName();
		if (!TextUtils.isEmpty(name)) {
			char firstLetter = name.charAt(0);
			return isNonLetter(firstLetter);
		} else {
			return false;
		}
	}

	public static Character toSortKey(Character c) {
		if (isNonLetter(c)) {
			return HASH_KEY;
		}

		if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
			// NFD splits an accented letter into its base plus combining marks, so 'é' becomes
			// 'E'. 'Ø' and 'Æ' have no such split and are mapped by hand.
			c = Character.toUpperCase(Normalizer.normalize(c.toString(), Normalizer.Form.NFD).charAt(0));
			if (c == 'Ø')
				c = 'O';
			if (c == 'Æ')
				c = 'A';
		}

		return Character.toUpperCase(c);
	}

	public int compare(Item object1, Item object2) {
		if (!(object1 instanceof Named && object2 instanceof Named)) {
			throw new RuntimeException("Invalid data both entities must implement "
					+ Named.class.toString());
		}

		Named namedItem1 = (Named) object1;
		Named namedItem2 = (Named) object2;

		// If both or neither name is symbol-led, the collator decides. A null or empty name counts
		// as letter-led.
		if (!numericsFirst) {
			if (!startsWithSymbol(namedItem1) && startsWithSymbol(namedItem2)) {
				return -1;
			} else if (startsWithSymbol(namedItem1) && !startsWithSymbol(namedItem2)) {
				return 1;
			}
		}
		return collator.compare(namedItem1.getName(), namedItem2.getName());
	}

}
