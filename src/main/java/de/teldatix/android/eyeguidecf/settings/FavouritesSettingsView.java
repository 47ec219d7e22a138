/*
 * Builds the favourites settings page: a sort-order radio group for each favourite data type, and
 * talk-reminder controls. Sections whose type has no data in SyncManager are hidden. Sort choices
 * go to SyncManager through the radio buttons' tags, which parseSortOrder turns into SortOrder
 * values. While the view is attached it listens to SyncManager so the reminder delay text can be
 * refreshed, and the delay button reports selection id 1 to the page listener set by the host.
 */
package de.teldatix.android.eyeguidecf.settings;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.favourite.db.ReminderType;
import de.teldatix.android.eyeguidecf.data.cache.brand.Brand;
import de.teldatix.android.eyeguidecf.company.query.Stand;
import de.teldatix.android.eyeguidecf.press.PressInfo;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.product.Product;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.l.d.c.themequery.ThemeRecord;
import de.teldatix.android.eyeguidecf.vehicle.Vehicle;
import de.teldatix.android.eyeguidecf.sort.SortOrder;
import de.teldatix.android.eyeguidecf.data.sync.RequestCallback;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;

final class FavouritesSettingsView extends ScrollView implements RadioGroup.OnCheckedChangeListener, SettingsPage, RequestCallback {

	/**
	 * Each row pairs a favourite data class with the id of its layout container; initView walks
	 * these rows in order to show or hide each section.
	 */
	private static final Object[][] sectionContainers = new Object[][]{
		{Stand.class, R.id.page_settings_favourites_exhibitors_container},
		{Lecture.class, R.id.page_settings_favourites_talks_container},
		{Product.class, R.id.page_settings_favourites_products_container},
		{Vehicle.class, R.id.page_settings_favourites_vehicles_container},
		{Brand.class, R.id.page_settings_favourites_brands_container},
		{PressInfo.class, R.id.page_settings_favourites_infos_container},
		{ThemeRecord.class, R.id.page_settings_favourites_themes_container},
		{PersonItem.class, R.id.page_settings_favourites_persons_container},
	};

    /**
     * Stays null when there is no Lecture data, because the reminder section is then hidden and
     * never wired.
     */
    private CompoundButton reminderToggle;
    private Button reminderDelayButton;
    /**
     * Set by the host through setPageListener after construction; the delay button's click handler
     * uses it without a null check.
     */
    PageSelectionListener pageListener;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {		
		// The group tag holds the data class that initView stored, which tells SyncManager which
		// favourite type to re-sort.
		Class<?> type = (Class<?>) group.getTag();

		View b = group.findViewById(checkedId);
		SortOrder order = parseSortOrder(b.getTag());
		
		SyncManager.getInstance().setFavoriteSort(type, order);
	}
	
	private RadioGroup findRadioGroup(int containerViewId) {
		
		// Only direct children of the container are searched, and the first RadioGroup found is
		// returned; null means the section is left visible but is not wired.
		ViewGroup container = (ViewGroup) findViewById(containerViewId);
		
		for (int i=0; i<container.getChildCount(); i++) {
			View view = container.getChildAt(i);
			if (view instanceof RadioGroup) {
				return (RadioGroup) view;
			}
		}
		return null;
	}

	private SortOrder parseSortOrder(Object tag) {
		
		Integer value;
		// Tags from XML arrive as strings, so they are parsed; a non-numeric tag throws
		// NumberFormatException and a missing tag throws NullPointerException.
		if ((tag instanceof Integer) == false) {
			value = Integer.valueOf(tag.toString());
		} else {
			value = (Integer) tag;
		}
		// Compared against integer resources; the alphabetical tag maps to
		// AppConfig.defaultSortOrder rather than a fixed constant. For a tag string "5" that
		// equals the manual resource value, the result is MANUAL. Any unmatched value gives NONE.
		if (EyeGuideCFApp.getInstance().getIntResource(R.integer.static_ui_tag_sort_alpha).equals(value)) {
			return AppConfig.defaultSortOrder;
		} else if (EyeGuideCFApp.getInstance().getIntResource(R.integer.static_ui_tag_sort_manual).equals(value)) {
			return SortOrder.MANUAL;
		} else if (EyeGuideCFApp.getInstance().getIntResource(R.integer.static_ui_tag_sort_location).equals(value)) {
			return SortOrder.HALL_AND_BOOTH;
		} else if (EyeGuideCFApp.getInstance().getIntResource(R.integer.static_ui_tag_sort_date).equals(value)) {
			return SortOrder.CUSTOM;
		}
		
		return SortOrder.NONE;
	}

	private void restoreSelection(Class<?> type, RadioGroup group) {

		// The first child whose tag parses to the stored order is checked; if none matches, the
		// group is left unchecked.
		SortOrder sortOrder = SyncManager.getInstance().getFavoriteSort(type);
		for (int i=0; i<group.getChildCount(); i++) {
			
			View b = group.getChildAt(i);
			if (sortOrder == parseSortOrder(b.getTag())) {
				group.check(b.getId());
				return;
			}
		}
	}

	public FavouritesSettingsView(Context context) {
		super(context);
		initView();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Registration is paired with removal on detach, so SyncManager does not keep notifying
		// this view after it leaves the window.
		SyncManager.getInstance().addStateListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		SyncManager.getInstance().removeStateListener(this);
	}
	
	private void updateDelayText() {
		// Both arrays are indexed by ReminderType ordinal, so they must follow the enum's
		// declaration order.
		final ReminderType reminderType = SyncManager.getInstance().getTalkReminderType();
		int reminderTime = SyncManager.getInstance().getTalkReminderAmount();

		final String[] reminderTexts;
		// Only amounts above 1 use the plural labels; 0 and 1 both use the singular ones.
		if (reminderTime > 1) {
			reminderTexts = getResources().getStringArray(R.array.reminder_delays_plural);
		} else {
			reminderTexts = getResources().getStringArray(R.array.reminder_delays_singular);
		}

		final String fmtText;
		if (reminderType != ReminderType.AT_START) {
			// Amount 2 with a non-AT_START type gives "2 " followed by the plural label at that
			// type's ordinal; AT_START shows its label without any number.
			fmtText = reminderTime + " " + reminderTexts[reminderType.ordinal()];
		} else {
			fmtText = reminderTexts[reminderType.ordinal()];
		}

		reminderDelayButton.setText(fmtText);
	}

	private void initView() {
		
		inflate(getContext(), R.layout.page_settings_favourites, this);
		
		for (Object[] section : sectionContainers) {
			Class<?> type = (Class<?>) section[0];
			Integer containerId = (Integer) section[1];
			
			// Section ids are resolved against this view's inflated layout, so the layout must
			// contain every container listed in sectionContainers.
			if (SyncManager.getInstance().hasData(type)) {
				RadioGroup group = findRadioGroup(containerId);
				if (group != null) {
					group.setTag(type);
					// Selection is restored before the listener is attached, so the programmatic
					// check does not write the same sort back to SyncManager.
					restoreSelection(type, group);
					group.setOnCheckedChangeListener(this);
				}
			} else {
				findViewById(containerId).setVisibility(GONE);
			}
		}

		if (SyncManager.getInstance().hasData(Lecture.class)) {
		    reminderToggle = (CompoundButton) findViewById(R.id.page_settings_favourites_reminders_toggle);
		    reminderToggle.setChecked(SyncManager.getInstance().isTalkRemindersEnabled());
		    // The picker container follows the toggle both on setup and on every change.
		    findViewById(R.id.page_settings_favourites_reminders_pickercontainer).setVisibility(reminderToggle.isChecked() ? View.VISIBLE : View.GONE);
		    reminderToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            findViewById(R.id.page_settings_favourites_reminders_pickercontainer).setVisibility(reminderToggle.isChecked() ? View.VISIBLE : View.GONE);
		            SyncManager.getInstance().setTalkReminders(isChecked);
		        }
		    });

		    reminderDelayButton = (Button) findViewById(R.id.page_settings_favourites_reminders_delay_button);
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		        // Available from Lollipop on; setting it to null removes the button's state-driven
		        // animation.
		        reminderDelayButton.setStateListAnimator(null);
            }

            updateDelayText();

			reminderDelayButton.setOnClickListener(new OnClickListener() {
			    @Override public void onClick(View v) {
			        // Selection id 1 is what SettingsFragment turns into the reminder settings
			        // dialog.
			        pageListener.onPageSelected(FavouritesSettingsView.this, 1);
                }
            });
		} else {
            findViewById(R.id.page_settings_favourites_reminders_container).setVisibility(GONE);
        }
	}

	@Override
	public void setPageListener(PageSelectionListener pageListener) {
		this.pageListener = pageListener;
	}

	@Override
	public void onSortChanged() {
	}

	@Override
	public void onFinish() {

		// The delay text is re-read from SyncManager when it reports finish; the null check covers
		// pages built without Lecture data.
		if (reminderDelayButton != null) {
			updateDelayText();
		}
	}

	@Override
	public void onResponse(String name, Class<?> dataClass, Integer result) {
	}
}
