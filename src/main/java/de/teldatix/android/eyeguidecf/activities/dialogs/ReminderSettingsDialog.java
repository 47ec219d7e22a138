/*
 * Two-wheel dialog that reads the stored talk reminder from SyncManager, lets the user pick a unit
 * and an amount, and writes both back on save. The type wheel's index is the ReminderType value,
 * and its labels come from DelayWheelAdapter, which switches between singular and plural arrays.
 * The delay wheel shows the numbers 1 to unit count, so its index is the amount minus one.
 * Changing the type rebuilds the delay wheel's range, and changing the delay switches the label
 * form.
 */
package de.teldatix.android.eyeguidecf.activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.favourite.db.ReminderType;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Lets the user choose reminder details like type (hours/days/minutes) and
 * delay.
 * <p>
 * Listposition of type wheel equals ReminderType enum values. Listpositions of
 * delay wheel equals Integer values - 1.
 *
 */
public final class ReminderSettingsDialog extends Dialog {

	WheelView typeWheel;
	WheelView delayWheel;
	DelayWheelAdapter delayAdapter;

	public ReminderSettingsDialog(Context context) {
		super(context);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Gives the highest selectable amount for each unit; for example, DAYS_BEFORE gives 7, so the
	 * delay wheel offers 1 to 7. Any other type yields 0, which hides the delay wheel.
	 */
	int getUnitValue(ReminderType type) {
		switch (type) {
			case MINUTES_BEFORE:
				return 60;
			case HOURS_BEFORE:
				return 24;
			case DAYS_BEFORE:
				return 7;

			default:
				return 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.notification_settings_remind_in);
		setContentView(R.layout.dialog_reminder_settings);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setCancelable(true);

		ReminderType reminderType = SyncManager.getInstance().getTalkReminderType();
		int unitCount = getUnitValue(reminderType);
		int reminderAmount = SyncManager.getInstance().getTalkReminderAmount();

		typeWheel = (WheelView) findViewById(R.id.dialog_reminder_settings_reminders_type_wheel);
		delayAdapter = new DelayWheelAdapter(getContext());
		typeWheel.setViewAdapter(delayAdapter);
		typeWheel.setCurrentItem(reminderType.getValue());

		delayWheel = (WheelView) findViewById(R.id.dialog_reminder_settings_reminders_delay_wheel);
		delayWheel.setViewAdapter(createDelayAdapter(unitCount));
		// Example: HOURS_BEFORE with a stored amount of 3 selects index 2 and plural labels. If
		// the stored amount exceeds the item count, no position is set here and the labels stay
		// singular.
		if (unitCount <= 0) {
			delayWheel.setVisibility(View.INVISIBLE);
		} else if (reminderAmount <= delayWheel.getViewAdapter().getItemsCount()) {
			// inverted from listposition i to index i - 1
			delayWheel.setCurrentItem(reminderAmount - 1);
			// reminderAmount 1 = singular, all others = plural
			// list position 0 = singular
			delayAdapter.setUseSingular(reminderAmount == 1 ? true : false);
		}

		typeWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				ReminderType type = ReminderType.fromValue(newValue);
				int unitCount = getUnitValue(type);
				if (unitCount <= 0) {
					// no reminder
					delayWheel.setVisibility(View.INVISIBLE);
					delayWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 0));
				} else {
					delayWheel.setVisibility(View.VISIBLE);
					// The index is read before the adapter is replaced so the old position can be
					// carried over. For example, index 20 (21 hours) followed by a switch to
					// DAYS_BEFORE gives index 6, which is 7 days.
					int currentValue = delayWheel.getCurrentItem();
					delayWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 1, unitCount));
					// keep the previous delay, clamped to the new range
					delayWheel.setCurrentItem((currentValue > (unitCount - 1)) ? (unitCount - 1) : currentValue);
				}
			}
		});

		delayWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Index 0 stands for an amount of 1. Moving off it switches the unit labels to
				// plural, and moving back switches them to singular. Moves between other indexes
				// leave the form unchanged.
				if (oldValue == 0 && newValue > 0) {
					delayAdapter.setUseSingular(false);
				} else if (oldValue > 0 && newValue == 0) {
					delayAdapter.setUseSingular(true);
				}
			}
		});

		findViewById(R.id.dialog_reminder_settings_reminders_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopScrolling();
				cancel();
			}
		});

		findViewById(R.id.dialog_reminder_settings_reminders_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Scrolling is stopped first. Then the type index maps back to a ReminderType, and
				// the delay index plus one gives the amount, so index 4 saves 5.
				stopScrolling();
				SyncManager.getInstance().setTalkReminder(ReminderType.fromValue(typeWheel.getCurrentItem()), delayWheel.getCurrentItem() + 1);
				dismiss();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopScrolling();
	}

	/**
	 * Uses the same ranges as the type-change listener: a positive unit count gives 1 to
	 * unitCount, and anything else gives a 0-to-0 range.
	 */
	NumericWheelAdapter createDelayAdapter(int unitCount) {
		if (unitCount <= 0) {
			return new NumericWheelAdapter(getContext(), 0, 0);
		}
		return new NumericWheelAdapter(getContext(), 1, unitCount);
	}

	void stopScrolling() {
		delayWheel.stopScrolling();
		typeWheel.stopScrolling();
	}

	private final class DelayWheelAdapter extends AbstractWheelTextAdapter {

		String[] singularLabels, pluralLabels;
		boolean useSingular;

		public DelayWheelAdapter(Context context) {
			super(context);
			singularLabels = context.getResources().getStringArray(R.array.reminder_delays_singular);
			pluralLabels = context.getResources().getStringArray(R.array.reminder_delays_plural);
			// Both arrays are indexed by the same wheel position, so their lengths must match, and
			// a mismatch fails at construction.
			if (singularLabels.length != pluralLabels.length) {
				throw new RuntimeException("Invalid resource definition - arrays must be same length.");
			}
			useSingular = true;
		}

		/**
		 * Notifies the wheel only when the form actually changes, which avoids redundant redraws.
		 */
		public void setUseSingular(boolean useSingular) {
			if (useSingular != this.useSingular) {
				this.useSingular = useSingular;
				notifyDataChangedEvent();
			}
		}

		@Override
		protected CharSequence getItemText(int index) {
			if (useSingular) {
				return singularLabels[index];
			}
			return pluralLabels[index];
		}

		@Override
		public int getItemsCount() {
			return singularLabels.length;
		}
	}
}
