package de.teldatix.android.eyeguidecf.sort;

public enum SortOrder {

	NONE, COUNTRY, S_ORDER_NUMERICS_LAST, S_ORDER_NUMERICS_FIRST, HALL_AND_BOOTH, HALL_AND_S_ORDER, CUSTOM, MANUAL, NOW_NEXT;

	/**
	 * "LOCATION" maps to the given default, any other text to the constant of that name.
	 */
	public static SortOrder parse(String text, SortOrder defaultSortOrder) {
		// Any other unknown text makes valueOf throw IllegalArgumentException. Null throws
		// NullPointerException.
		if ("LOCATION".equals(text))
			return defaultSortOrder;
		return SortOrder.valueOf(text);
	}
}
