/*
 * Drives the settings screen through app URIs and checks where each control stores its value: the
 * push switch in AppConfig, the update interval in the app's preferences, and the favourite sort
 * order and talk reminders in SyncManager. The screen is a two-page ViewPager, with the common
 * settings first and the favourites second. The reminder delay is changed through a
 * ReminderSettingsDialog, which main.getDialog() returns once it is open.
 */
package de.teldatix.android.eyeguidecf.settings;

import static de.teldatix.android.eyeguidecf.fragments.WebPages.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.heidelberg.paintexpo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppRunner;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.ManagedDialogShadow;
import de.teldatix.android.eyeguidecf.activities.dialogs.ReminderSettingsDialog;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.favourite.db.ReminderType;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import kankan.wheel.widget.WheelView;

/**
 * ManagedDialogShadow is installed for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class SettingsFragmentTest {

    @Test
    public void theSwitchesAndChoicesAreStored() {
        EgcfFragmentActivity main = AppRunner.start("paintexpo://settings?title=Settings");
        View screen = current(main).getView();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.fragment_settings_pager);
        assertEquals(2, pager.getAdapter().getCount());

        CompoundButton push = (CompoundButton) screen.findViewById(R.id.page_settings_common_push_switch);
        // The state before the click is read first, so the check holds whichever way the switch
        // starts.
        boolean pushBefore = AppConfig.isPushNotificationsEnabled();
        push.performClick();
        assertEquals(!pushBefore, AppConfig.isPushNotificationsEnabled());

        Spinner interval = (Spinner) screen.findViewById(R.id.page_settings_common_update_spinner);
        // Picks the last interval in the spinner; settle then lets the selection be handled before
        // the preference is read.
        interval.setSelection(interval.getCount() - 1);
        AppRunner.settle();
        // "ON_START" is the fallback passed to getPrefStringOr, so this passes only when a stored
        // value other than ON_START exists.
        assertFalse("ON_START".equals(EyeGuideCFApp.getInstance().getPrefStringOr("listUpdateInterval", "ON_START")));

        pager.setCurrentItem(1);
        AppRunner.settle();
        // The alphabetical sort button is found by its tag, which is the string form of an integer
        // resource.
        screen.findViewById(R.id.page_settings_favourites_exhibitors_container).findViewWithTag(
                String.valueOf(EyeGuideCFApp.getInstance().getIntResource(R.integer.static_ui_tag_sort_alpha))).performClick();
        // After the tap, the favourite sort for Stand must equal AppConfig.defaultSortOrder.
        assertEquals(AppConfig.defaultSortOrder, SyncManager.getInstance().getFavoriteSort(Stand.class));
    }

    @Test
    public void theReminderWheelsStoreTheTalkReminder() {
        // settingsPage=fav opens the screen straight on the favourites page.
        EgcfFragmentActivity main = AppRunner.start("paintexpo://settings?settingsPage=fav");
        View screen = current(main).getView();
        CompoundButton reminders = (CompoundButton) screen.findViewById(R.id.page_settings_favourites_reminders_toggle);
        // Talk reminders start enabled, so the first click turns them off and the second turns
        // them back on.
        assertTrue(reminders.isChecked());
        reminders.performClick();
        assertFalse(SyncManager.getInstance().isTalkRemindersEnabled());
        // While reminders are off the picker container is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.page_settings_favourites_reminders_pickercontainer).getVisibility());
        reminders.performClick();
        assertTrue(SyncManager.getInstance().isTalkRemindersEnabled());

        Button delay = (Button) screen.findViewById(R.id.page_settings_favourites_reminders_delay_button);
        // The button label shows the stored choice before the dialog changes it.
        assertEquals("15 minutes before", delay.getText().toString());
        delay.performClick();
        AppRunner.settle();
        Dialog dialog = main.getDialog();
        assertTrue(dialog instanceof ReminderSettingsDialog);
        ((WheelView) dialog.findViewById(R.id.dialog_reminder_settings_reminders_type_wheel)).setCurrentItem(ReminderType.HOURS_BEFORE.getValue());
        ((WheelView) dialog.findViewById(R.id.dialog_reminder_settings_reminders_delay_wheel)).setCurrentItem(2);
        // The type wheel is set to the index equal to HOURS_BEFORE's value; the delay wheel index
        // 2 must be saved as an amount of 3, as the assertions below require.
        dialog.findViewById(R.id.dialog_reminder_settings_reminders_save).performClick();
        AppRunner.settle();

        assertEquals(ReminderType.HOURS_BEFORE, SyncManager.getInstance().getTalkReminderType());
        assertEquals(3, SyncManager.getInstance().getTalkReminderAmount());
        // The button label follows the saved choice without reopening the screen.
        assertEquals("3 hours before", delay.getText().toString());
    }
}
