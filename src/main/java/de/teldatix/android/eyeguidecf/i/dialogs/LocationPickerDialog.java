/*
 * Lets the user pick a hall and stand on wheel widgets backed by DataStore cursors, then hands the
 * chosen stand to an InterfaceBridge whose ResultAction decides whether the dialog closes, ignores
 * the click or enters a disabled wait mode. The constructor builds the views and loads the first
 * hall synchronously; build() must then set view, title, buttons and listeners before showing.
 * Scroll ends and onStart preselection set pending flags that startPendingLoads turns into one
 * AsyncTask at a time, each task re-entering it when done or cancelled. onStop cancels tasks and
 * closes cursors, and onStart restores them.
 */
package de.teldatix.android.eyeguidecf.i.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.adapter.CursorIndexAdapter;
import de.teldatix.android.eyeguidecf.model.Hall;
import de.teldatix.android.eyeguidecf.model.Plan;
import de.teldatix.android.eyeguidecf.data.sync.MapManager;
import de.teldatix.android.eyeguidecf.data.sync.MapManager.Spot;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class LocationPickerDialog extends AlertDialog implements OnWheelScrollListener, View.OnClickListener {
	/**
	 * Returned by the bridge to tell onClick what to do; for the location button only DISMISS is
	 * acted on.
	 */
	public static enum ResultAction {
		DISMISS, IGNORE, ENTER_WAIT_MODE
	}

	public interface InterfaceBridge {
		boolean isQrCodeEnabled();

		ResultAction onLocationSelected(String standId, String catName, String standName);

		void onQrCodeRequested();

		void onCancel();

		String getTitle();
		
		ResultAction onLocationButtonClicked();

		boolean isLocationEnabled();
		
		String getLocationButtonText();
	}

	private WheelView hallWheel, standWheel, catWheel;
	private View layoutView;

	private CursorIndexAdapter hallAdapter;
	private CursorIndexAdapter standAdapter;
	private CursorIndexAdapter catAdapter;

	private Cursor hallCursor;
	private Cursor standCursor;
	private Cursor catCursor;

	/**
	 * startPendingLoads checks these flags in the order hall, cat, stand; catPending runs a
	 * StandLoadTask held in standTask, and standPending runs a StandPositionTask held in catTask.
	 */
	private volatile boolean hallPending;
	private volatile boolean catPending;
	private volatile boolean standPending;
	/**
	 * True while a preselection chain runs; tasks then take hall and stand from preselected or
	 * preselectedName instead of the wheels, and StandPositionTask clears it at the end.
	 */
	private volatile boolean preselecting;

	private Hall preselected;
	/**
	 * Treated as a hall name: it is compared with preselected.getHall() and passed as the hall to
	 * load.
	 */
	private String preselectedName;

	/**
	 * Set in onStop so that task callbacks arriving later stop the load chain; preselect clears it
	 * again.
	 */
	private boolean destroyed = false;

	private AsyncTask hallTask, standTask, catTask;

	final InterfaceBridge bridge;

	Button locationButton;
	Button qrButton;

	ProgressBar progressBar;

	private Context context;

	final DialogInterface.OnDismissListener dismissListener;

	/**
	 * Throws RuntimeException for a null bridge, because initViews and every click call into it;
	 * views and the first hall's stands are loaded here, on the calling thread.
	 */
	public LocationPickerDialog(Context context, String standIdOnShow, InterfaceBridge intBridge, DialogInterface.OnDismissListener dismissListener) {
		super(context);
		if (intBridge == null)
			throw new RuntimeException("interfaceBridge can't be NULL");
		this.bridge = intBridge;
		this.context = context;
		setPreselectedName(standIdOnShow);
		this.dismissListener = dismissListener;
		initViews();
	}

	@Override
	public void onClick(final View button) {
		// OK and Cancel get this listener in onShow in place of the default button handling, so OK
		// closes the dialog only when the bridge returns DISMISS.
		if (button.equals(getButton(DialogInterface.BUTTON_POSITIVE))) {
			// The hall entry and the stand's display text are read, with "" for an empty wheel;
			// nothing happens when no stand id matches that pair.
			final String hallName = hallAdapter.getItemsCount() > 0 ? hallAdapter.getEntry(hallWheel.getCurrentItem()) : "";
			catAdapter.getItemsCount();
			final String standId = standAdapter.getItemsCount() > 0 ? standAdapter.getDisplayText(standWheel.getCurrentItem()) : "";

			if (!TextUtils.isEmpty(hallName) || !TextUtils.isEmpty(standId)) {
				AppLogger.info("Location selected: " + hallName + ", , " + standId);
				final String standIdRetrieved = DataStore.INSTANCE.findStandIdByHalleAndName(hallName, standId);
				AppLogger.info("Stand id retrieved: " + standIdRetrieved);
				if (standIdRetrieved != null) {
					final Hall plan = DataStore.INSTANCE.findStandById(standIdRetrieved);
					
					final ResultAction action = bridge.onLocationSelected(standIdRetrieved, plan.getHall(), plan.getName());
					switch (action) {
						case DISMISS:
							dismiss();
							break;
						// Wait mode disables the wheels, both dialog buttons and the location
						// button and shows the progress bar, leaving the dialog open.
						case ENTER_WAIT_MODE:
							
							hallWheel.setEnabled(false);
							standWheel.setEnabled(false);
							catWheel.setEnabled(false);
							
							getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
							getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
							locationButton.setEnabled(false);
							
							progressBar.setVisibility(View.VISIBLE);
							break;
						case IGNORE:
							break;
						}
					
				}
			}

		} else if (button.equals(getButton(DialogInterface.BUTTON_NEGATIVE))) {
			// cancel() fires the OnCancelListener set in build, which calls bridge.onCancel.
			cancel();
		} else if (button.equals(locationButton)) {
			if(bridge.onLocationButtonClicked() == ResultAction.DISMISS)
				dismiss();
		} else if (button.equals(qrButton)) {
			// The dialog closes before the bridge is asked for the QR code.
			dismiss();
			bridge.onQrCodeRequested();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Preselecting on every start also restores the hall cursor and adapters released in
		// onStop.
		preselect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		destroyed = true;

		// Adapters are detached before their cursors are closed so the wheels stop reading them;
		// cancelTasks also clears the pending flags, and later onCancelled callbacks return at the
		// destroyed check.
		hallWheel.setViewAdapter(null);
		standWheel.setViewAdapter(null);
		catWheel.setViewAdapter(null);

		cancelTasks();

		if (hallCursor != null)
			hallCursor.close();
		if (catCursor != null)
			catCursor.close();
		if (standCursor != null)
			standCursor.close();

		hallAdapter.reset();
		catAdapter.reset();
		standAdapter.reset();

	}

	// Runs the next pending load step; a running task is cancelled first and
	// continues the chain from its onCancelled callback.
	private synchronized void startPendingLoads() {
		if (destroyed)
			return;
		if (hallPending) {
			// A non-null task field means that step is still running; cancel(false) lets its
			// doInBackground finish, then onCancelled nulls the field and calls back here, and the
			// new task starts then because the pending flag is still set.
			if (hallTask != null)
				hallTask.cancel(false);
			else {
				hallPending = false;
				hallTask = new HallLoadTask();
				// During preselection the hall comes from the preselected stand, or else from
				// preselectedName; otherwise it is the hall shown on the wheel.
				EyeGuideCFApp.getInstance().executeTask(hallTask, new String[] { preselecting && (preselected != null || preselectedName != null) ? (preselected != null ? preselected.getHall() : preselectedName) : hallAdapter.getEntry(hallWheel.getCurrentItem()) });
			}
		} else if (catPending) {
			if (standTask != null)
				standTask.cancel(false);
			else {
				catPending = false;
				standTask = new StandLoadTask();
				// Arguments are the current hall and a category: the prefix of the preselected
				// stand name during preselection, else the cat wheel's entry.
				EyeGuideCFApp.getInstance().executeTask(standTask, new String[] { hallAdapter.getEntry(hallWheel.getCurrentItem()), preselecting && preselected != null ? catAdapter.extractPrefix(preselected.getName()) : catAdapter.getEntry(catWheel.getCurrentItem()) });
			}
		} else if (standPending) {
			if (catTask != null)
				catTask.cancel(false);
			else {
				standPending = false;
				catTask = new StandPositionTask();
				EyeGuideCFApp.getInstance().executeTask(catTask, new Object[0]);
			}
		} else {
			// With nothing pending, all three wheels are redrawn with their final data.
			if(!destroyed){
				hallWheel.invalidateWheel(true);
				catWheel.invalidateWheel(true);
				standWheel.invalidateWheel(true);
			}
		}

	}

	/**
	 * Loads all halls, selects the first and fills the cat and stand adapters with that hall's
	 * stands before any task runs; the cat wheel stays hidden. Only the hall and cat wheels get
	 * the scroll listener, so scrolling the stand wheel loads nothing.
	 */
	private void initViews() {
		layoutView = getLayoutInflater().inflate(R.layout.dialog_location_selection, null);

		hallWheel = (WheelView) layoutView.findViewById(R.id.hall);
		standWheel = (WheelView) layoutView.findViewById(R.id.stand);
		catWheel = (WheelView) layoutView.findViewById(R.id.cat);

		hallAdapter = new CursorIndexAdapter(getContext(), "HALLE");
		standAdapter = new CursorIndexAdapter(getContext(), "NAME");
		catAdapter = new CursorIndexAdapter(getContext(), "NAME");

		catWheel.setVisibility(View.GONE);

		hallCursor = DataStore.INSTANCE.queryHalls();

		hallAdapter.setCursor(hallCursor);
		hallWheel.setViewAdapter(hallAdapter);
		standWheel.setViewAdapter(standAdapter);
		catWheel.setViewAdapter(catAdapter);

		hallWheel.addScrollingListener(this);
		catWheel.addScrollingListener(this);

		if (hallAdapter.getItemsCount() > 0) {
			hallWheel.setCurrentItem(0);

			final String hallName = hallAdapter.getEntry(hallWheel.getCurrentItem());

			catCursor = DataStore.INSTANCE.queryHallStands(hallName);
			catAdapter.setCursor(catCursor);
			catWheel.invalidateWheel(true);

			final String q = "";

			catAdapter.getItemsCount();
			standAdapter.reset();
			
			if (!TextUtils.isEmpty(q)) {
				standCursor = DataStore.INSTANCE.queryStandNamesByHalle(hallName, q);
				standAdapter.swapCursorWithFilter(standCursor, q);
			} else {
				standCursor = DataStore.INSTANCE.queryHallStands(hallName);
				standAdapter.swapCursorWithFilter(standCursor, "");
			}

			standWheel.invalidateWheel(true);

			if (standAdapter.getItemsCount() > 0)
				standWheel.setCurrentItem(0);
			
		}

		locationButton = (Button) layoutView.findViewById(R.id.dialog_location_selection_location_bt);
		// The location button is shown only when the bridge enables it, and it uses the bridge's
		// text.
		if (bridge.isLocationEnabled()) {
			locationButton.setTag(this);
			locationButton.setText(bridge.getLocationButtonText());
			locationButton.setVisibility(View.VISIBLE);
		} else
			locationButton.setVisibility(View.GONE);

		progressBar = (ProgressBar) layoutView.findViewById(R.id.dialog_location_selection_progress_bar);

		qrButton = (Button) layoutView.findViewById(R.id.dialog_location_selection_qrcode_bt);
		qrButton.setVisibility(bridge.isQrCodeEnabled() ? View.VISIBLE : View.GONE);
	}

	private void restoreAdapters() {
		// onStop closes hallCursor, so it is queried again here; adapters removed in onStop are
		// reattached to any wheel that has none.
		if (hallCursor == null || hallCursor.isClosed()) {
			hallCursor = DataStore.INSTANCE.queryHalls();
			hallAdapter.setCursor(hallCursor);
		}
		if (hallWheel.getViewAdapter() == null && hallAdapter != null)
			hallWheel.setViewAdapter(hallAdapter);
		if (catWheel.getViewAdapter() == null && catAdapter != null)
			catWheel.setViewAdapter(catAdapter);
		if (standWheel.getViewAdapter() == null && standAdapter != null)
			standWheel.setViewAdapter(standAdapter);
	}

	private boolean cancelTasks() {
		// Each cancel call sits before the || so every task is cancelled even after an earlier one
		// succeeded; the result is true if any cancel succeeded.
		boolean cancelled = hallTask != null && hallTask.cancel(false);
		cancelled = standTask != null && standTask.cancel(false) || cancelled;
		cancelled = catTask != null && catTask.cancel(false) || cancelled;
		preselecting = false;
		hallPending = catPending = standPending = false;
		return cancelled;
	}

	// Preselects hall and stand from the current (or GPS) spot of the map.
	public void preselect() {
		// Reopens the load chain after onStop; the current map spot is used, or the GPS spot when
		// there is none.
		destroyed = false;

		final Spot currentSpot = MapManager.getInstance().getCurrentSpot() != null ? MapManager.getInstance().getCurrentSpot() : MapManager.getInstance().getGpsSpot(); 
				
		final String spotId = currentSpot != null && currentSpot.getStand() != null ? currentSpot.getStand().getId() : null;

		restoreAdapters();

		if (!TextUtils.isEmpty(spotId)) {
			// A spot with a stand preselects that stand; if a hall name was given and the stand
			// lies in another hall, the stand is dropped and only the hall is preselected.
			preselected = DataStore.INSTANCE.findStandById(spotId);
			if(preselectedName != null && !preselected.getHall().equals(preselectedName))
				preselected  = null;
		} else if(currentSpot !=null && currentSpot.getNextSpot() != null){
			// Without a stand, the next spot's name becomes the hall to preselect.
			setPreselectedName(currentSpot.getNextSpot().getName());
		}

		// Preselection starts with the hall step, and that step's onPostExecute queues the
		// stand-position step.
		if (preselected != null || preselectedName != null) {
			preselecting = true;

			hallPending = true;
			startPendingLoads();
		}
	}

	private class StandLoadTask extends AsyncTask<String, Object, Cursor> {
		private String filter;

		@Override
		protected Cursor doInBackground(String... strings) {
			final String hallName = strings[0];
			filter = null;

			if (isCancelled())
				return null;

			if (!TextUtils.isEmpty(filter)) {
				return DataStore.INSTANCE.queryStandNamesByHalle(hallName, filter);
			} else
				return DataStore.INSTANCE.queryHallStands(hallName);
		}

		@Override
		protected void onCancelled(Cursor cursor) {
			// After cancel(false), doInBackground can still return a cursor that nothing will use,
			// so it is closed here.
			if (cursor != null)
				cursor.close();
			super.onCancelled(cursor);
		}

		@Override
		protected void onCancelled() {
			// Clearing the field lets startPendingLoads start the replacement task.
			standTask = null;
			startPendingLoads();
		}

		@Override
		protected void onPreExecute() {
			standWheel.stopScrolling();
			// During preselection the cat wheel moves to the category prefix of the preselected
			// stand name, if that category is listed.
			if (preselecting && preselected != null) {
				final String catName = catAdapter.extractPrefix(preselected.getName());
				final int index = catAdapter.indexOfItem(catName);
				if (index != -1) {

					catWheel.setCurrentItem(index);
					catWheel.invalidateWheel(false);

				}
			}
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			final int oldPosition = standWheel.getCurrentItem();

			// The old stand cursor is closed and replaced; the previous wheel position is kept but
			// clamped to the last item, e.g. position 7 with 5 stands becomes 4.
			standCursor.close();
			standCursor = cursor;
			standAdapter.swapCursorWithFilter(standCursor, filter);
			standWheel.setEnabled(true);
			standWheel.invalidateWheel(false);
			if (standAdapter.getItemsCount() > 0) {
				if (oldPosition < standAdapter.getItemsCount()) {
					standWheel.setCurrentItem(oldPosition);
				} else {
					standWheel.setCurrentItem(standAdapter.getItemsCount() - 1);
				}

			}
			standTask = null;
			// During preselection the stand-position step follows.
			if (preselecting)
				standPending = true;
			startPendingLoads();

		}
	}

	private class HallLoadTask extends AsyncTask<String, Object, Cursor> {
		@Override
		protected Cursor doInBackground(String... strings) {
			final String hallName = strings[0];

			if (isCancelled())
				return null;

			return DataStore.INSTANCE.queryHallStands(hallName);
		}

		@Override
		protected void onCancelled(Cursor cursor) {
			if (cursor != null)
				cursor.close();
			super.onCancelled(cursor);
		}

		@Override
		protected void onCancelled() {
			hallTask = null;
			startPendingLoads();
		}

		@Override
		protected void onPreExecute() {
			standWheel.stopScrolling();
			catWheel.stopScrolling();
			if (preselecting && (preselected != null || preselectedName != null)) {
				String hallName = (preselected != null ? preselected.getHall() : preselectedName);
				final int index = hallAdapter.indexOfItem(hallName);
				// If the preselected hall is not on the wheel, the task cancels itself;
				// onCancelled then continues the chain without queuing the stand step.
				if (index != -1) {
					hallWheel.setCurrentItem(index);
					hallWheel.invalidateWheel(false);
				} else
					cancel(false);

			}
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			// The stand wheel gets the new hall's stands and keeps its old index when that still
			// fits, else takes the last index.
			final int oldPosition = standWheel.getCurrentItem();

			standCursor.close();
			standCursor = cursor;
			standAdapter.setCursor(standCursor);
			standWheel.invalidateWheel(false);
			if (oldPosition < standAdapter.getItemsCount()) {
				standWheel.setCurrentItem(oldPosition);
			} else {
				standWheel.setCurrentItem(standAdapter.getItemsCount() - 1);
			}
			if (preselecting)
				standPending = true;
			hallTask = null;
			startPendingLoads();
		}
	}

	private class StandPositionTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... objects) {
			return null;
		}

		@Override
		protected void onCancelled() {
			catTask = null;
			// Whether cancelled or finished, this step ends preselection and lets the chain
			// continue.
			preselecting = false;
			startPendingLoads();
		}

		@Override
		protected void onPostExecute(Object catCursor) {
			standWheel.invalidateWheel(false);
			catTask = null;
			preselecting = false;
			startPendingLoads();
		}

		@Override
		protected void onPreExecute() {
			standWheel.stopScrolling();
			if (preselecting && preselected != null) {
				// The preselected stand is looked up by name on the stand wheel; if it is absent,
				// the wheel stays where it is.
				final int index = standAdapter.indexOfItem(preselected.getName());
				if (index != -1) {
					standWheel.setCurrentItem(index);
					standWheel.invalidateWheel(false);

				}
			}
		}
	}

	private void setPreselectedName(String standId) {
		// Non-breaking spaces are replaced by plain spaces before the name is stored; null keeps
		// the previous value.
		if (standId != null)
			this.preselectedName = standId.replaceAll("\u00a0", " ");
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		// Choosing a hall by hand clears preselectedName, so later preselection runs no longer
		// force the hall passed at construction.
		if (wheel.equals(hallWheel)) {
			hallPending = true;
			preselectedName = null;
			startPendingLoads();
		} else if (wheel.equals(catWheel)) {
			catPending = true;
			startPendingLoads();
		}
	}

	/**
	 * Must run after construction and before show(): it attaches the inflated layout, sets the
	 * title from the bridge or a default resource with ":" appended, and wires the listeners.
	 */
	public LocationPickerDialog build() {
		setView(layoutView);
		setTitle(((bridge.getTitle() != null ? bridge.getTitle() : context.getString(R.string.select_location_text)) + ":"));
		this.setOnDismissListener(dismissListener);
		
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				bridge.onCancel();
				
			}
		});

		locationButton.setOnClickListener(this);
		qrButton.setOnClickListener(this);

		// The buttons get null listeners here; the real ones are set in onShow because getButton
		// returns buttons only once the dialog is shown, and setting them on the buttons
		// themselves keeps the dialog from closing on its own.
		this.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.ok_text), (OnClickListener) null);
		this.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(R.string.cancel_text), (OnClickListener) null);

		setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(LocationPickerDialog.this);
				getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(LocationPickerDialog.this);

			}
		});
		

		return this;
	}


}
