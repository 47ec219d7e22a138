package de.teldatix.android.eyeguidecf.data.sync;

import de.teldatix.android.eyeguidecf.favourite.db.DatedEntry;

import java.util.List;

/**
 * Receives the favourite counts per type after a favourite has been toggled.
 */
public interface ResultListener {
    void onResults(List<DatedEntry> counts);
}
