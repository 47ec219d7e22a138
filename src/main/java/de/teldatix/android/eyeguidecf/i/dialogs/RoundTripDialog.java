/*
 * Runs a round-trip calculation from a RoundTripPlanner in the background while showing its
 * progress, then hands the outcome to a CalculationCallback. setTrip and setCallback must be
 * called before the dialog is shown, because onCreateView reads the trip's origin and the finished
 * task calls the callback. The first onStart starts a CalculationTask on the serial executor, and
 * planRoundTrip receives that task, which makes publishUpdate and isFinished reachable from the
 * calculation. Cancel dismisses, and onDestroy cancels the task with interruption.
 */
package de.teldatix.android.eyeguidecf.i.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.data.query.route.RoundTripPlanner;
import de.teldatix.android.eyeguidecf.data.query.route.RouteStopEntry;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;

import java.util.ArrayList;

public class RoundTripDialog extends DialogFragment {

	private RoundTripPlanner trip;

	CalculationTask calcTask;

	CalculationCallback callback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_round_trip_calculation, container, false);

		final TextView msgView = (TextView) view.findViewById(R.id.rt_text_calculation_msg);
		msgView.setText(getString(R.string.round_trip_calculating, trip.getOrigin().getName()));

		final Button okButton = (Button) view.findViewById(R.id.rt_btn_ok);
		// OK stays hidden until a Boolean progress update arrives; pressing it only sets the
		// task's finished flag.
		okButton.setVisibility(View.GONE);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				calcTask.setFinished(true);

			}
		});

		final Button cancelButton = (Button) view.findViewById(R.id.rt_btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RoundTripDialog.this.dismiss();

			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts the running calculation, and AsyncTask then skips onPostExecute,
		// so the callback is not called.
		calcTask.cancel(true);
		calcTask = null;
		
	}

	@Override
	public void onStart() {
		super.onStart();
		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// The window spans the full width and has a transparent background.
		getDialog().getWindow().setLayout(width, height);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.rt_calculation_progress_bar);
		final TextView msgView = (TextView) getView().findViewById(R.id.rt_text_calculation_progress);
		final Button okButton = (Button) getView().findViewById(R.id.rt_btn_ok);

		if (calcTask == null) {
			calcTask = new CalculationTask(progressBar, msgView, okButton);
			AppLogger.info("starting round-trip calculation");
			// A task starts only on the first onStart. It receives the activity as the Context passed to
			// the planner.
			calcTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, getActivity());
		}
	}

	public final class CalculationTask extends AsyncTask<Object, Object, Object> {

		private final ProgressBar progressBar;
		private final TextView messageView;
		private final Button okButton;

		/**
		 * Set only when planning returns normally; it is reported to analytics.
		 */
		private long elapsedMillis;

		/**
		 * Set when the user presses the OK button
		 */
		private boolean finished;

		public CalculationTask(ProgressBar progressBar, TextView messageView, Button okButton) {
			this.progressBar = progressBar;
			this.messageView = messageView;
			this.okButton = okButton;

		}

		/**
		 * 
		 * @param args
		 *            progress - Integer, message - String, btn - Boolean
		 */
		public void publishUpdate(Object... args) {
			publishProgress(args);
		}

		@Override
		protected Object doInBackground(Object... params) {

			try {
				final long start = System.currentTimeMillis();
				ArrayList<RouteStopEntry> roundTrip = trip.planRoundTrip((Context) params[0], this);
				elapsedMillis = System.currentTimeMillis() - start;
				return roundTrip;
			} catch (Exception e) {

				// Any exception is returned as the result instead of being thrown, so
				// onPostExecute receives either the planned list or the Exception.
				return e;
			}

		}

		@Override
		protected void onPostExecute(Object roundTrip) {
			// Analytics are recorded only for a list, using the waypoint count, the first stop's
			// name and the elapsed time; the callback gets the raw result in both cases, so it
			// must check the type.
			if (roundTrip instanceof ArrayList) {
				final ArrayList<RouteStopEntry> trip = (ArrayList<RouteStopEntry>) roundTrip;
				AnalyticsTracker.getInstance().trackMapRoundtrip(RoundTripDialog.this.trip.getWaypoints().size(), trip.get(0).getStop().getName(), elapsedMillis);
			}

			callback.onCalculationDone(RoundTripDialog.this, roundTrip);
		}

		@Override
		protected void onProgressUpdate(Object... args) {
			super.onProgressUpdate(args);

			// Each argument is handled by its type, e.g. publishUpdate(40, "Stop 3", true) sets
			// progress 40, shows the text and reveals OK; any Boolean, even false, reveals OK, and
			// other types are ignored.
			for (Object arg : args) {

				if (arg instanceof Integer)
					progressBar.setProgress((Integer) arg);
				else if (arg instanceof String) {
					messageView.setText((String) arg);
				} else if (arg instanceof Boolean) {
					okButton.setVisibility(View.VISIBLE);
				}
			}

		}

		public boolean isFinished() {
			return finished;
		}

		public void setFinished(boolean finished) {
			// Set from the OK button on the UI thread.
			this.finished = finished;
		}

	}

	public void setTrip(RoundTripPlanner trip) {
		this.trip = trip;
	}

	public void setCallback(CalculationCallback callback) {
		this.callback = callback;
	}

	public interface CalculationCallback {
		public void onCalculationDone(RoundTripDialog dialog, Object result);
	}

}
