/*
 * Orders MultiValueItems by their first group's name through the inherited credit comparison. Ties
 * are broken naturally on that first group's name joined with its values, or on titles when either
 * item has no groups.
 */
package de.teldatix.android.eyeguidecf.sort;

import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.MultiValueItem;
import de.teldatix.android.eyeguidecf.data.cache.base.ValueGroup;

/**
 * Sorts by the name of the first value group, then by the first group's
 * name concatenated with its values.
 */
public final class ConcatenatedNameComparator extends EntityComparator {

	/**
	 * Joins the group name and its values without separators, e.g. name "X" with values ["1", "2"]
	 * gives "X12".
	 */
	private String concatName(ValueGroup credit) {
		StringBuffer fullName = new StringBuffer(credit.getName());
		String[] values = credit.getValues();
		for (String value : values) {
			fullName.append(value);
		}
		return fullName.toString();
	}

	@Override
	public int compare(Item object1, Item object2) {
		if (!(object1 instanceof MultiValueItem && object2 instanceof MultiValueItem)) {
			throw new RuntimeException("Invalid data both entities must implement "
					+ MultiValueItem.class.toString());
		}

		MultiValueItem entity1 = (MultiValueItem) object1;
		MultiValueItem entity2 = (MultiValueItem) object2;

		int result = compareCredits(entity1, entity2);

		if (result == 0) {
			if (entity1.getGroups().length > 0 && entity2.getGroups().length > 0) {
				ValueGroup credit1 = entity1.getGroups()[0];
				ValueGroup credit2 = entity2.getGroups()[0];

				String name1 = concatName(credit1);
				String name2 = concatName(credit2);

				// The natural comparison orders embedded numbers by value, so "X9" sorts before
				// "X10".
				result = naturalComparator.compare(name1, name2);
			} else {
				result = naturalComparator.compare(entity1.getTitle(), entity2.getTitle());
			}
		}
		return result;
	}

}
