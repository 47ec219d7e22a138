package de.teldatix.android.eyeguidecf.cache;

import de.teldatix.android.eyeguidecf.model.NavItem;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory counters per section, e.g. the unread chat messages per contact, and the navigation
 * entries whose badge sums them up.
 */
public final class CacheManager {

    public enum Section {
        MATCHMAKING
    }

    private static CacheManager instance;

    private final Map<Section, Map<String, CacheEntry>> sections = new EnumMap<>(Section.class);

    private final Map<NavItem.NavType, EnumSet<Section>> groups = new HashMap<>();

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    private CacheManager() {
    }

    /**
     * Builds the entry of id with the given count; with add the count is added to the one stored.
     * The entry is stored by refreshEntry.
     */
    public synchronized CacheEntry upsertEntry(Section section, int count, String id, boolean add) {
        CacheEntry old = entries(section).get(id);
        if (add && old != null) {
            count += old.getCount();
        }
        return new CacheEntry(old != null ? old.getPage() : 0, count, id);
    }

    /**
     * Stores the entry. all: every entry of the section takes its count (e.g. all messages read);
     * single: the entry replaces the one under its key.
     */
    public synchronized void refreshEntry(Section section, CacheEntry entry, boolean all, boolean single) {
        Map<String, CacheEntry> entries = entries(section);
        if (all) {
            for (Map.Entry<String, CacheEntry> e : entries.entrySet()) {
                e.setValue(new CacheEntry(e.getValue().getPage(), entry.getCount(), e.getKey()));
            }
        }
        if (single) {
            entries.put(entry.getKey(), entry);
        }
    }

    /**
     * The navigation entry shows the counts of the section.
     */
    public synchronized void addToGroup(NavItem.NavType navType, Section section) {
        EnumSet<Section> group = groups.get(navType);
        if (group == null) {
            group = EnumSet.noneOf(Section.class);
            groups.put(navType, group);
        }
        group.add(section);
    }

    public synchronized int sumCounts(Section[] sectionList) {
        int sum = 0;
        for (Section section : sectionList) {
            for (CacheEntry entry : entries(section).values()) {
                sum += entry.getCount();
            }
        }
        return sum;
    }

    private Map<String, CacheEntry> entries(Section section) {
        Map<String, CacheEntry> entries = sections.get(section);
        if (entries == null) {
            entries = new LinkedHashMap<>();
            sections.put(section, entries);
        }
        return entries;
    }
}
