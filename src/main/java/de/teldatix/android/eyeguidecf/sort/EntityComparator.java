/*
 * Orders MultiValueItems in two stages. compareCredits ranks them by the name of their first value
 * group through ProgramCodeComparator. Only on a tie does compare fall back to a natural
 * comparison of names or titles. Both helpers are protected fields so subclasses can reuse them.
 */
package de.teldatix.android.eyeguidecf.sort;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.MultiValueItem;
import de.teldatix.android.eyeguidecf.data.cache.base.Named;
import de.teldatix.android.eyeguidecf.data.cache.base.ValueGroup;

import java.util.Comparator;

/**
 * Sorts by the name of the first value group, then by {name|title}.
 */
public class EntityComparator implements Comparator<Item> {

	/**
	 * Built per instance, so each new comparator reads the repository entry list once.
	 */
	protected final ProgramCodeComparator codeComparator = new ProgramCodeComparator();
	protected final NaturalStringComparator naturalComparator = new NaturalStringComparator();

	public int compareCredits(MultiValueItem entity1, MultiValueItem entity2) {
		// Null and empty group arrays are treated alike: an item without groups sorts before one
		// with groups, and two such items tie.
		if (entity1.getGroups() == null || entity1.getGroups().length <= 0) {
			if (entity2.getGroups() != null && entity2.getGroups().length > 0) {
				return -1;
			}
			return 0;
		} else if (entity2.getGroups() == null || entity2.getGroups().length <= 0) {
			return 1;
		}

		ValueGroup credit1 = entity1.getGroups()[0];
		ValueGroup credit2 = entity2.getGroups()[0];
		String name1 = credit1.getName();
		String name2 = credit2.getName();

		return codeComparator.compare(name1, name2);
	}

	public int compare(Item object1, Item object2) {
		if (!(object1 instanceof MultiValueItem && object2 instanceof MultiValueItem)) {
			throw new RuntimeException("Invalid data both entities must implement "
					+ MultiValueItem.class.toString());
		}

		MultiValueItem entity1 = (MultiValueItem) object1;
		MultiValueItem entity2 = (MultiValueItem) object2;

		int result = compareCredits(entity1, entity2);

		if (result == 0) {
			// Names are used when the first item is Named, titles otherwise.
			if (object1 instanceof Named) {
				result = naturalComparator.compare(((Named) entity1).getName(), ((Named) entity2)
						.getName());
			} else {
				result = naturalComparator.compare(entity1.getTitle(), entity2.getTitle());
			}
		}
		return result;
	}

}
