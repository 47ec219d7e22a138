/*
 * Lets the pager hand each settings page its selection listener.
 */
package de.teldatix.android.eyeguidecf.settings;

interface SettingsPage {
	public void setPageListener(PageSelectionListener pageListener);
}
