/*
 * Compares codes in order: null or empty codes sort first. Codes that share the same prefix before
 * their first dot, and both appear in a map built from the repository's entry list, are ordered by
 * floor. All other pairs fall back to natural string order.
 */
package de.teldatix.android.eyeguidecf.sort;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.data.query.MapElement;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares codes of the form prefix.id. If both codes use the same prefix and
 * both are known map elements, they are ordered by floor; otherwise naturally.
 */
public class ProgramCodeComparator implements Comparator<String> {

	protected final NaturalStringComparator naturalComparator = new NaturalStringComparator();
	protected final Map<String, MapElement> programsByCode;
	
	public ProgramCodeComparator() {
		List<MapElement> entries = Repository.getEntryList();
		programsByCode = new HashMap<String, MapElement>();
		for (MapElement mapElement : entries) {
			// Keyed by element name; a later element with the same name replaces an earlier one.
			programsByCode.put(mapElement.getName(), mapElement);
		}
	}	

	public int compare(String name1, String name2) {
		if (TextUtils.isEmpty(name1)) {
			if (!TextUtils.isEmpty(name2)) {
				return -1;
			}
			return 0;
		} else if (TextUtils.isEmpty(name2)) {
			return 1;
		}
		int dot1 = name1.indexOf('.');
		int dot2 = name2.indexOf('.');
			// The dot must not be first and must sit at the same index in both codes, e.g. "A.12"
			// and "A.3" qualify, and with floors 2 and 1 the result is 1. Equal floors return 0
			// without a natural tie-break.
			if (dot1 > 0 && dot2 > 0 && dot1 == dot2 && name1.substring(0, dot1).equals(name2.substring(0, dot2))) {
				MapElement m1 = programsByCode.get(name1);
				MapElement m2 = programsByCode.get(name2);
				if (m1 != null && m2 != null) {
					return m1.getFloor() - m2.getFloor();
				}
			}
		
		return naturalComparator.compare(name1, name2);
	}
}
