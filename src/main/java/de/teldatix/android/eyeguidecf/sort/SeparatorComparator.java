/*
 * Sorts Lecture items by begin date, then by name ignoring case. Each item gets one separator text
 * that serves as its section label, title and key alike. The text depends on the current time at
 * each call, so the same list can be sectioned differently later.
 */
package de.teldatix.android.eyeguidecf.sort;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.list.adapter.sort.SectionProvider;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;

import java.util.Date;
import java.util.List;

/**
 * Marks lectures that have already begun as running now or as past; all
 * others, and lists with fewer than two elements, get a blank separator.
 */
public class SeparatorComparator  implements SectionProvider {
    
    
	/**
	 * For fewer than two items, or a lecture that has not started, the result is a single space,
	 * which puts all such lectures under one shared key.
	 */
	private String getSeparatorText(List<Item> items, Item item) {
        if(items != null && items.size() > 1){
            Lecture appointment = (Lecture) item;
            Date now = new Date(System.currentTimeMillis());
            Date appointmentFrom = appointment.getBeginDate();
            Date appointmentTo = appointment.getEndDate();
            // A lecture whose begin equals its end counts as running once started: begin and end
            // both 10:00 with now at 12:00 gives the now text. With begin 10:00 and end 11:00, now
            // at 10:30 gives now and 11:30 gives previous.
            boolean isSameDate= appointmentFrom.equals(appointmentTo);
            // after is strict, so at the exact begin instant the lecture still counts as not
            // started.
            if(now.after(appointmentFrom)){
                if(now.before(appointmentTo) || isSameDate){
                    return  EyeGuideCFApp.getInstance().getString(R.string.talk_separator_now);
                }else{
                    return  EyeGuideCFApp.getInstance().getString(R.string.talk_separator_previous);
                }
            }
        } 
        return " ";
    }

    public int compare(Item object1, Item object2) {
        Lecture first = (Lecture) object1;
        Lecture second = (Lecture) object2;

        if (first.getBeginDate().before(second.getBeginDate())) {
            return -1;
        } else if (first.getBeginDate().after(second.getBeginDate())) {
            return 1;
        } else {
            return first.getName().compareToIgnoreCase(second.getName());
        }

    }

	@Override
	public String getSectionLabel(List<Item> items, Item item) {
		return getSeparatorText(items, item);
	}

	@Override
	public String getSectionTitle(List<Item> items, Item item) {
		return getSeparatorText(items, item);
	}

	@Override
	public String getSectionKey(List<Item> items, Item item) {
		return getSeparatorText(items, item);
	}
}
