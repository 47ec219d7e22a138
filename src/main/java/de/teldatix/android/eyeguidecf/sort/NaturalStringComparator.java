/*
 * Compares strings run by run, where a run is a maximal stretch of digits or of non-digits, so
 * embedded numbers order by value: "file9" sorts before "file10". Non-string arguments compare as
 * equal.
 */
package de.teldatix.android.eyeguidecf.sort;

import java.util.Comparator;

public class NaturalStringComparator implements Comparator {
	/**
	 * Requires i < len and returns the run starting at i, which is at least one character long.
	 */
	private final String readRun(String str, int len, int i) {
		StringBuilder result = new StringBuilder();
		char ch = str.charAt(i);
		result.append(ch);
		i++;
		if (isDigit(ch)) {
			while (i < len) {
				ch = str.charAt(i);
				if (!isDigit(ch))
					break;
				result.append(ch);
				i++;
			}
		} else {
			while (i < len) {
				ch = str.charAt(i);
				if (isDigit(ch))
					break;
				result.append(ch);
				i++;
			}
		}
		return result.toString();
	}

	public int compare(Object o1, Object o2) {
		if (o1 instanceof String && o2 instanceof String) {
			String s1 = (String) o1;
			String s2 = (String) o2;
			int len1 = s1.length();
			int len2 = s2.length();
			int i1;
			int i2;
			for (i1 = i2 = 0; i1 < len1 && i2 < len2;) {
				// read next run
				String run1 = readRun(s1, len1, i1);
				i1 += run1.length();
				String run2 = readRun(s2, len2, i2);
				i2 += run2.length();
				int result;
				if (isDigit(run1.charAt(0)) && isDigit(run2.charAt(0))) {
					int run1len = run1.length();
					// For digit runs the longer run is larger, and runs of equal length compare
					// digit by digit. Leading zeros count toward the length, so "007" sorts after
					// "7".
					result = run1len - run2.length();
					if (result == 0)
						for (int i = 0; i < run1len; i++) {
							result = run1.charAt(i) - run2.charAt(i);
							if (result != 0)
								break;
						}
				} else {
					result = run1.compareTo(run2);
				}
				if (result != 0)
					return result;
			}
			// All runs matched up to the end of the shorter string, so the shorter one sorts
			// first: "a1" before "a1b".
			return len1 - len2;
		}
		// default: not comparable, keep own sort order
		else {
			return 0;
		}
	}

	private final boolean isDigit(char c) {
		return c >= 48 && c <= 57;
	}
}
