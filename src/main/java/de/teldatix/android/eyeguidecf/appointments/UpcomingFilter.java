/*
 * Wraps another Lecture repository and filters its findAll result by time, either against a given
 * reference date or, when none is given, against the current time under one of the upcoming modes.
 * With a callback set, each pass also finds the earliest begin at or after the reference time and
 * reports it, or null when no later talk exists. findOne passes straight through to the wrapped
 * provider without filtering.
 */
package de.teldatix.android.eyeguidecf.appointments;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import de.teldatix.android.eyeguidecf.data.cache.base.BaseRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.cache.base.ItemRepository;
import de.teldatix.android.eyeguidecf.data.cache.base.LoadMode;

public final class UpcomingFilter extends BaseRepository {

    /**
     * MODE_NONE and MODE_UPCOMING run the same today-or-ongoing branch; only MODE_ON_NOW differs,
     * and only when no reference date is set.
     */
    public enum UpcomingMode {
        MODE_NONE,
        MODE_UPCOMING,
        MODE_ON_NOW
    }

    /**
     * Called once per findAll with the earliest begin at or after the reference time, or null when
     * the reference is not before the latest begin.
     */
    public interface UpcomingCallback {
        void onNextDate(Date nextDate);
    }

    final Date date;
    final UpcomingMode mode;
    final ItemRepository provider;
    final UpcomingCallback callback;

    public UpcomingFilter(Date date, UpcomingMode mode, ItemRepository provider, UpcomingCallback callback) {
        // findAll casts every item to Lecture, so a provider of any other item class is rejected
        // here; a null provider throws NullPointerException.
        if (!Lecture.class.equals(provider.getItemClass()))
            throw new RuntimeException("Only provider of Talk entity can be used as base");
        this.date = date;
        this.mode = mode;
        this.provider = provider;
        this.callback = callback;
    }

    @Override
    public Item findOne(LoadMode mode, String id) {
        return provider.findOne(mode, id);
    }

    @Override
    public Class getItemClass() {
        return Lecture.class;
    }

    @Override
    public ArrayList<Item> findAll(LoadMode mode) {
        final ArrayList<Item> source = provider.findAll(mode);
        final ArrayList<Item> result = new ArrayList<Item>();
        Calendar now = Calendar.getInstance();
        // A null date means the current time, but it also selects the mode-based branches below
        // instead of the reference-date rule.
        now.setTime(date != null ? date : new Date());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(now.getTime());
        // Midnight at the start of the next day, e.g. a reference of 14:30 on a Tuesday gives
        // Wednesday 00:00:00.000, the exclusive upper bound for "today".
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        // Zero marks "nothing found yet"; real begin times are compared only after the first one
        // is stored.
        long minNextDate = 0;
        long latestDate = 0;
        for (Item item : source) {
            Lecture talk = (Lecture) item;
            Calendar talkDate = Calendar.getInstance();
            talkDate.setTime(talk.getBeginDate());
            if (callback != null) {
                latestDate = Math.max(latestDate, talk.getBeginDate().getTime());
                // check if this talk is relevant for the next date after reference date
                if (talkDate.getTime().getTime() >= now.getTime().getTime()) {
                    if (minNextDate == 0) {
                        minNextDate = talkDate.getTime().getTime();
                    } else {
                        minNextDate = Math.min(minNextDate, talkDate.getTime().getTime());
                    }
                }
            }
            // with a reference date: talks on that day or running at that time
            if (this.date != null) {
                // Because && binds tighter than ||, an item matches when it starts on the
                // reference calendar day, or when it began before the reference and ends after it.
                if ((now.get(Calendar.YEAR) == talkDate.get(Calendar.YEAR)) && (now.get(Calendar.DAY_OF_YEAR) ==
                        talkDate.get(Calendar.DAY_OF_YEAR)) || (talkDate.before(now) &&
                        talk.getEndDate().after(now.getTime()))) {
                    result.add(item);
                }
            } else if (this.mode == UpcomingMode.MODE_ON_NOW) {
                // add all starting within +/- 15 minutes
                if (talk.hasFlag(1)) continue;
                // Example: reference 10:00, begin 10:10 gives 10 minutes and is kept; begin 09:40
                // gives 20 minutes and is dropped; the window includes both edges.
                long diff = Math.abs(talkDate.getTime().getTime() - now.getTime().getTime());
                if (diff <= TimeUnit.MINUTES.toMillis(15)) {
                    result.add(item);
                }
            } else if (talkDate.after(now) && talkDate.before(tomorrow)) {
                // add all talks taking place at this day
                result.add(item);
            } else {
                // Reached for items that start before now or after today; only those that have
                // already begun can be added.
                long talkDuration = talk.getEndOfDay().getTime() - talk.getBeginDate().getTime();
                long remaining = talk.getEndOfDay().getTime() - now.getTime().getTime();
                // add ongoing talks if last for more than 4 hours and more than 15 minutes left
                if (talkDate.before(now) && (talkDuration >= TimeUnit.HOURS.toMillis(4)) &&
                        (remaining >= TimeUnit.MINUTES.toMillis(15))) {
                    Calendar endOfTalk = Calendar.getInstance();
                    endOfTalk.setTime(talk.getEndOfDay());
                    // An end after next midnight means the item continues past today.
                    if (endOfTalk.after(tomorrow)) {
                        // talk runs past today: skip it if its end time on the current day, being later
                        // than its start time of day, is less than 15 minutes away
                        Calendar timeToEnd = Calendar.getInstance();
                        // Builds today's date with the item's end time of day, to measure how long
                        // remains in today's part of a multi-day item.
                        timeToEnd.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                                endOfTalk.get(Calendar.HOUR_OF_DAY), endOfTalk.get(Calendar.MINUTE), endOfTalk.get(Calendar.SECOND));
                        // Example: begin 09:00, end 18:00 two days later, now 17:50: timeToEnd is
                        // 18:00 today, only 10 minutes away, and 18:00 is not earlier than 09:00,
                        // so the item is dropped; an end time of day earlier than the start time
                        // of day keeps it regardless.
                        if ((timeToEnd.getTime().getTime() - now.getTime().getTime() >= TimeUnit.MINUTES.toMillis(15) ||
                                endOfTalk.get(Calendar.HOUR_OF_DAY) < talkDate.get(Calendar.HOUR_OF_DAY)) ||
                                (endOfTalk.get(Calendar.HOUR_OF_DAY) == talkDate.get(Calendar.HOUR_OF_DAY) &&
                                        endOfTalk.get(Calendar.MINUTE) < talkDate.get(Calendar.MINUTE)) ||
                                (endOfTalk.get(Calendar.HOUR_OF_DAY) == talkDate.get(Calendar.HOUR_OF_DAY) &&
                                        endOfTalk.get(Calendar.MINUTE) == talkDate.get(Calendar.MINUTE) &&
                                        endOfTalk.get(Calendar.SECOND) <= talkDate.get(Calendar.SECOND))) {
                            result.add(item);
                        }
                    } else {
                        // ongoing talk ending today
                        result.add(item);
                    }
                }
            }
        }
        // Whenever the reference time is before latestDate, some begin lies after it, so
        // minNextDate is non-zero and never reported as the epoch.
        if (callback != null) {
            callback.onNextDate(now.getTime().getTime() < latestDate ? new Date(minNextDate) : null);
        }
        return result;
    }
}
