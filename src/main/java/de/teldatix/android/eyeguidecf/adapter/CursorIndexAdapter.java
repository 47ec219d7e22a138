package de.teldatix.android.eyeguidecf.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.sort.ProgramCodeComparator;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wheel text adapter that uses a cursor as the basis for an index.
 */
public class CursorIndexAdapter extends AbstractWheelTextAdapter {

	public enum IndexMode {
		STAND_POSTFIX, STAND_PREFIX, STANDARD
	}

	/** 
	 * Sorts the entries by their prefix and numeric parts.
	 */
	private static Comparator<String> sortComparator = new Comparator<String>() {
		public int compare(String objectA, String objectB) {
			if (TextUtils.isEmpty(objectA) || TextUtils.isEmpty(objectB)) {
				// Null sorts before any string.
				if (objectA == null || objectB == null) {
					return objectA == null ? (objectB == null ? 0 : -1) : 1;
				}
				// Empty strings fall back to plain string order.
				return objectA.compareTo(objectB);
			}

			String[] aX = objectA.split("\\.");
			String[] bX = objectB.split("\\.");

			// Entries with the same part before the first dot are ordered by the part after it,
			// e.g. "4.1" before "4.2". If either has no dot, they count as equal.
			if (aX[0].equals(bX[0])) {

				// same part before the dot, compare the part after it
				return aX.length > 1 && bX.length > 1 ? aX[1].compareTo(bX[1]) : 0;
			}
			// partition both strings to prefix/digit and compare each piece separately
			int ai = 0;
			for (int i = 0; i < objectA.length(); i++) {
				if (isDigit(objectA.charAt(i))) {
					break;
				}
				ai++;
			}

			int bi = 0;
			for (int i = 0; i < objectB.length(); i++) {
				if (isDigit(objectB.charAt(i))) {
					break;
				}
				bi++;
			}

			int aSuffix = ai;
			for (int i = ai; i < objectA.length(); i++) {
				if (!isDigit(objectA.charAt(i))) {
					break;
				}
				aSuffix++;
			}

			int bSuffix = bi;
			for (int i = bi; i < objectB.length(); i++) {
				if (!isDigit(objectB.charAt(i))) {
					break;
				}
				bSuffix++;
			}

			// Letter prefixes are compared only when both strings start with one. Otherwise the
			// first digit runs decide.
			if (ai > 0 && bi > 0) {
				int firstCompare = objectA.substring(0, ai).compareTo(objectB.substring(0, bi));
				if (firstCompare != 0) {
					return firstCompare;
				}
			}

			String numA = objectA.substring(ai, aSuffix);
			String numB = objectB.substring(bi, bSuffix);
			if (!TextUtils.isEmpty(numA) && !TextUtils.isEmpty(numB)) {
				int numCompare;
				// A digit run beyond the int range throws NumberFormatException.
				// swapCursorWithFilter catches and logs it.
				int numAi = Integer.valueOf(numA);
				int numBi = Integer.valueOf(numB);
				if (numAi == numBi) {
					// numbers are identical, so compare the rest
					numCompare = compare(objectA.substring(aSuffix), objectB.substring(bSuffix));
				} else {
					// compare numeric
					numCompare = numAi - numBi;
				}

				// if we got difference. else compare last pieces.
				if (numCompare != 0) {
					return numCompare;
				} else {
					return compare(objectA.substring(aSuffix), objectB.substring(bSuffix));
				}
			} else if (!TextUtils.isEmpty(numA)) {
				// first parameter contains digits and second does not
				return -1;
			} else if (!TextUtils.isEmpty(numB)) {
				// first parameter does not contain digits and second does
				return 1;
			} else {
				return objectA.compareTo(objectB);
			}

		}

		private boolean isDigit(final char c) {
			// ASCII '0' to '9' only, unlike Character.isDigit in extractPrefix.
			return c > 0x2F && c < 0x3A;
		}
	};

	private static boolean debug;
	private Cursor cursor;
	private String columnName;
	private String filter;

	private final Set<String> seenPrefixes;
	private final List<String> prefixes;
	private final List<String> shown;

	private IndexMode mode = IndexMode.STANDARD;

	/**
	 * Constructor for a standard index.
	 * 
	 * @param context A context to work with.
	 * @param columnName The name of the column to work with.
	 */
	public CursorIndexAdapter(Context context, String columnName) {
		super(context);

		setTextSize(20);
		shown = new ArrayList<>();
		prefixes = new ArrayList<>();
		seenPrefixes = new HashSet<>();

		this.columnName = columnName;
	}


	private void refreshList() {
		if (cursor != null) {
			AppLogger.info("Columns -> " + Integer.toString(cursor.getColumnCount()));

			for (int i = 0; i < cursor.getColumnCount(); i++) {
				AppLogger.info("Column -> " + cursor.getColumnName(i));
			}

			if (debug) {
				AppLogger.info("initMap");
			}

			shown.clear();

			// If the column is not found, the previous row's value is reused, or "" for the first
			// row.
			String currentEntry = "";
			// In prefix mode the entries are the prefixes, so buildPrefixes must run first.
			if (mode == IndexMode.STAND_PREFIX) {
				for (int i = 0; i < this.prefixes.size(); i++) {
					String prefix = prefixes.get(i);
					shown.add(prefix);
				}
			} else {

				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					int index = CommonUtils.getColumnIndexIgnoreCase(cursor, columnName);
					if (index > -1) {
						currentEntry = cursor.getString(index);
					}

					String itemPrefix = extractPrefix(currentEntry);
					// An empty filter keeps every row. Otherwise only rows whose prefix equals the
					// filter exactly are kept.
					if (TextUtils.isEmpty(filter)) {
						shown.add(currentEntry);
					} else if (itemPrefix != null) {
						// check the filter
						if (itemPrefix.equals(filter)) {
							shown.add(currentEntry);
						}
					}
				}
			}

			// sort the shown items
			if ("HALLE".equals(columnName)) {
				Collections.sort(shown, new ProgramCodeComparator());
			} else {
				Collections.sort(shown, sortComparator);
			}
		}
	}

	private void buildPrefixes() {

		if (this.mode == IndexMode.STAND_PREFIX) {
			// Walks the whole cursor. swapCursorWithFilter moves it back to the first row
			// afterwards.
			if (this.cursor.moveToFirst()) {
				if (debug) {
					AppLogger.info("initPrefixes");
				}
				this.prefixes.clear();
				this.seenPrefixes.clear();

				do {
					// Prefixes keep first-seen order. The set only removes duplicates.
					String nextPrefix = extractPrefix(CommonUtils.getCursorString(this.cursor, columnName));
					if (nextPrefix != null) {
						if (!this.seenPrefixes.contains(nextPrefix)) {
							this.seenPrefixes.add(nextPrefix);
							this.prefixes.add(nextPrefix);
						}
					}
				} while (this.cursor.moveToNext());
			}
		}
	}

	/**
	 * Sets a new cursor to bind against.
	 * 
	 * @param cursor The cursor to use.
	 */
	public synchronized void setCursor(Cursor cursor) {
		// Clears any filter.
		swapCursorWithFilter(cursor, null);
	}

	/**
	 * Removes given prefix from name of the station.
	 * 
	 * @param value the complete name of the station.
	 * @return the name without the prefix.
	 */
	public String stripPrefix(String value) {
		// E.g. "A 12" and "A12" both give "12", and a value with no prefix is returned unchanged.
		String prefix = extractPrefix(value);
		if (prefix.length() > 0) {
			if (prefix.equals(value)) {
				return value;
			} else if (value.charAt(prefix.length()) == ' ') {
				return value.substring(prefix.length() + 1);
			} else {
				return value.substring(prefix.length());
			}
		} else {
			return value;
		}
	}

	/**
	 * Returns the characters before the first space or digit, e.g. "Hall 3" gives "Hall". Returns
	 * "" for empty input, for a leading digit or space, and when no space or digit follows.
	 */
	public String extractPrefix(String value) {
		if (TextUtils.isEmpty(value)) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == ' ' || Character.isDigit(value.charAt(i))) {
				break;
			}
			builder.append(value.charAt(i));
		}

		// it can not be a prefix if nothing follows it
		if (builder.length() == value.length()) {
			return "";
		}
		return builder.toString();
	}

	/**
	 * Assigns a new cursor and filter to the index and rebuilds the entries.
	 * 
	 * @param cursor The new cursor to use.
	 * @param filter The filter to apply.
	 */
	public synchronized void swapCursorWithFilter(Cursor cursor, String filter) {
		this.cursor = cursor;
		this.filter = filter;
		if (cursor != null) {
			buildPrefixes();
			try {

				refreshList();
			} catch (Exception e) {
				// An exception leaves the entries as far as they were built.
				AppLogger.logException(e);
			}
			this.cursor.moveToFirst();
		}
	}

	/**
	 * Drops the cursor, the filter and all entries; the cursor is not closed here.
	 */
	public synchronized void reset() {
		this.cursor = null;
		this.filter = null;
		shown.clear();
		prefixes.clear();
		seenPrefixes.clear();
	}

	public String getEntry(int index) {
		if (!shown.isEmpty()) {
			return shown.get(index);
		} else {
			return "";
		}
	}

	/**
	 * Searches the index in the list of known entries.
	 * @param name the name to find.
	 * @return the index of the name or -1.
	 */
	public int indexOfItem(String name) {
		if (mode == IndexMode.STAND_PREFIX) {
			if (prefixes.contains(name)) {
				return prefixes.indexOf(name);
			}
			return -1;
		}
		// Returns the first entry that contains name, not one equal to it, so "1" can match "A10".
		// Prefix mode needs an exact match.
		return indexOfContaining(shown, name);
	}

	public boolean closeCursor() {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				AppLogger.logException(e);
				return false;
			}
		}
		return true;
	}

	private int indexOfContaining(final List<String> list, String searched) {
		if (searched == null || list == null || list.size() <= 0) {
			return -1;
		}

		for (int i = 0; i < list.size(); i++) {
			final String currentItem = list.get(i);
			if (currentItem == null) {
				continue;
			}

			if (currentItem.contains(searched)) {
				return i;
			}
		}

		return -1;
	}

	@Override
	protected CharSequence getItemText(int index) {
		final String displayText = getDisplayText(index);

		// A two-character prefix that ends in '-' is shown as one character, e.g. "B-" becomes
		// "B".
		if (this.mode == IndexMode.STAND_PREFIX && displayText.length() == 2 && displayText.endsWith("-")) {
			return displayText.substring(0, 1);
		}
		return displayText;
	}

	/**
	 * Returns the display text for a specific item.
	 *
	 * @param position the item index
	 * @return the string representation
	 */
	public String getDisplayText(int position) {
		String text = getEntry(position);
		if (mode == IndexMode.STAND_POSTFIX) {
			text = stripPrefix(text);
		} else if (mode == IndexMode.STAND_PREFIX) {
			if (prefixes != null && prefixes.size() > position) {
				text = prefixes.get(position);
			}
		}
		return text;
	}

	@Override
	public int getItemsCount() {
		if (cursor != null) {
			if (this.mode == IndexMode.STAND_PREFIX) {
				return prefixes.size();
			} else if (this.mode == IndexMode.STAND_POSTFIX) {
				return shown.size();
			} else {
				return shown.size();
			}
		}
		// Without a cursor the wheel shows one item, and getEntry returns "" for it.
		return 1;
	}
}
