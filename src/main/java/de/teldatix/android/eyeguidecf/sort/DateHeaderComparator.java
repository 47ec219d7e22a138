/*
 * Groups and orders PressInfo items for a sectioned list. The section key and label are the item's
 * day and month, and the title is its weekday text. compare puts newer dates first and breaks ties
 * by headline, ignoring case.
 */
package de.teldatix.android.eyeguidecf.sort;

import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionProvider;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Sorts press information from newest to oldest.
 */
public final class DateHeaderComparator implements SectionProvider {

	/**
	 * The pattern is day, separator, month, plus a trailing dot only for a dot separator: with "."
	 * the 5th of March formats as "5.3.", with "/" as "5/3".
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d"
			+ CommonUtils.dateSeparator()
			+ "M"
			+ (".".equals(CommonUtils.dateSeparator()) ? "." : ""));

	public String getSectionKey(List<Item> items, Item item) {
		PressInfo pressInfo = (PressInfo) item;

		String heading = dateFormat.format(pressInfo.getDate());
		return heading;
	}

	public String getSectionLabel(List<Item> items, Item item) {
		PressInfo pressInfo = (PressInfo) item;
		return dateFormat.format(pressInfo.getDate());
	}
	
	@Override
	public String getSectionTitle(List<Item> items, Item item) {
		PressInfo info = (PressInfo) item;
		return CommonUtils.formatDayOfWeek(info.getDate(), true);
	}


	public int compare(Item object1, Item object2) {
		PressInfo first = (PressInfo) object1;
		PressInfo second = (PressInfo) object2;

		// An earlier first date returns 1, which reverses the order to newest first.
		if (first.getDate().before(second.getDate())) {
			return 1;
		} else if (first.getDate().after(second.getDate())) {
			return -1;
		} else {
			return first.getHeadline().compareToIgnoreCase(second.getHeadline());
		}
	}
}
