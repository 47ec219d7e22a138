/*
 * Feeds unread counts for the matchmaking section into the CacheManager singleton, one entry per
 * contact, and checks the section's sum.
 */
package de.teldatix.android.eyeguidecf.cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CacheManagerTest {

    private static final CacheManager.Section[] CHAT = {CacheManager.Section.MATCHMAKING};

    /** as MatchmakingManager reports the unread messages of a contact (null = all contacts) */
    private static void report(String contact, int unread) {
        CacheManager mgr = CacheManager.getInstance();
        CacheEntry entry = mgr.upsertEntry(CacheManager.Section.MATCHMAKING, unread, contact, false);
        mgr.refreshEntry(CacheManager.Section.MATCHMAKING, entry, contact == null, contact != null);
    }

    @Test
    public void unreadCountsAddUpAndClearWhenRead() {
        // 3 for anna and 2 for ben sum to 5; anna at 0 leaves 2; a report with a null contact and
        // 0 brings the sum to 0.
        report("anna", 3);
        report("ben", 2);
        assertEquals(5, CacheManager.getInstance().sumCounts(CHAT));

        report("anna", 0);
        assertEquals(2, CacheManager.getInstance().sumCounts(CHAT));

        report(null, 0);
        assertEquals(0, CacheManager.getInstance().sumCounts(CHAT));
    }
}
