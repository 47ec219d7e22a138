package de.teldatix.android.eyeguidecf.settings;

import android.view.View;

/**
 * Implemented by SettingsFragment, where id 1 opens the talk reminder settings dialog.
 */
interface PageSelectionListener {
    /**
     * Notifies listener about selection of an settings entry.
     * @param src settings view which notices selection
     * @param id id of the selected settings entry
     */
    void onPageSelected(View src, int id);
}
