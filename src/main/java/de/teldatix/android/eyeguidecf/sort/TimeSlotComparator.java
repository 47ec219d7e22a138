/*
 * Sections and orders Lecture items in one of two modes chosen at construction. Day mode keys and
 * labels by day and month, titles by weekday, and sorts by full begin date. Time mode ignores the
 * date, sorts by time of day, and groups lectures by begin hour under the time of the first
 * lecture in that hour. All-day lectures get the all-day text and the key "-". Both modes break
 * ties by name, ignoring case.
 */
package de.teldatix.android.eyeguidecf.sort;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionProvider;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Separates time slots by day (absolute) or by hour (daily) followed by time
 * (hours and minutes).
 */
public final class TimeSlotComparator implements SectionProvider {

	/**
	 * Day, separator, month, with a trailing dot only for a dot separator, e.g. "5.3." or "5/3".
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d"
			+ CommonUtils.dateSeparator()
			+ "M"
			+ (".".equals(CommonUtils.dateSeparator()) ? "." : ""));
	/**
	 * Hour first and zero-padded, e.g. "09:45" with a colon separator, so the first two characters
	 * are the hour.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH"
			+ CommonUtils.timeSeparator() + "mm");
	final boolean timeOnly;

	public TimeSlotComparator(boolean timeOnly) {
		this.timeOnly = timeOnly;
	}

	/**
	 * Scans the list from the start up to the lecture itself, matched by reference. It returns the
	 * formatted time of the first earlier lecture in the same hour, or else the lecture's own
	 * time. For 09:15, 09:40 and 10:05 this gives 09:15, 09:15 and 10:05, so one hour shares one
	 * key while the list is in time order.
	 */
	private String getHourLabel(List<Item> items, Lecture appointment) {
		String time = timeFormat.format(appointment.getBeginDate());
		String hours = time.substring(0, 2);
		for (int i = 0; i < items.size(); i++) {
			Lecture lecture = (Lecture) items.get(i);
			if (lecture == appointment)
				break;
			String prev = timeFormat.format(lecture.getBeginDate());
			String prevHours = prev.substring(0, 2);
			if (prevHours.equals(hours)) {
				time = prev;
				break;
			}
		}
		return time;
	}

	@Override
	public String getSectionLabel(List<Item> items, Item item) {
		Lecture appointment = (Lecture) item;
		if (timeOnly) {
			if (appointment.isAllDay())
				return EyeGuideCFApp.getInstance().getString(R.string.talk_details_allday);
			else {
				return getHourLabel(items, appointment);
			}
		} else {
			return dateFormat.format(appointment.getBeginDate());
		}
	}

	@Override
	public String getSectionTitle(List<Item> items, Item item) {
		Lecture appointment = (Lecture) item;
		if (timeOnly) {
			if (appointment.isAllDay())
				return EyeGuideCFApp.getInstance().getString(R.string.talk_details_allday);
			else {
				return getHourLabel(items, appointment);
			}
		} else {
			return CommonUtils.formatDayOfWeek(appointment.getBeginDate(), true);
		}
	}

	@Override
	public String getSectionKey(List<Item> items, Item item) {
		Lecture appointment = (Lecture) item;
		if (timeOnly) {
			if (appointment.isAllDay())
				return "-";
			else {
				return getHourLabel(items, appointment);
			}
		} else {
			return dateFormat.format(appointment.getBeginDate());
		}
	}

	@Override
	public int compare(Item object1, Item object2) {
		Lecture first = (Lecture) object1;
		Lecture second = (Lecture) object2;

		if (timeOnly) {
			Calendar f = Calendar.getInstance();
			f.setTime(first.getBeginDate());
			Calendar s = Calendar.getInstance();
			s.setTime(second.getBeginDate());

			// Seconds since midnight in the default time zone, e.g. 09:30:00 gives 9*3600 + 30*60
			// = 34200.
			long timeInSecForFirst = f.get(Calendar.HOUR_OF_DAY) * 60 * 60 + f.get(Calendar.MINUTE)
					* 60 + f.get(Calendar.SECOND);
			long timeInSecForSecond = s.get(Calendar.HOUR_OF_DAY) * 60 * 60
					+ s.get(Calendar.MINUTE) * 60 + s.get(Calendar.SECOND);
			if (timeInSecForFirst < timeInSecForSecond) {
				return -1;
			} else if (timeInSecForFirst > timeInSecForSecond) {
				return 1;
			} else {
				return first.getName().compareToIgnoreCase(second.getName());
			}
		} else {
			if (first.getBeginDate().before(second.getBeginDate())) {
				return -1;
			} else if (first.getBeginDate().after(second.getBeginDate())) {
				return 1;
			} else {
				return first.getName().compareToIgnoreCase(second.getName());
			}
		}
	}
}
