/*
 * Non-cancelable progress dialog whose views are bound in onCreate. updateProgress starts a new
 * phase with a message and a maximum, and setProgress advances it.
 */
package de.teldatix.android.eyeguidecf.activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

public final class UpdateProgressDialog extends Dialog {

	ProgressBar progressBar;
	TextView messageText;

	public UpdateProgressDialog(Context context) {
		super(context);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * A max of 0 or less switches to indeterminate mode with a nominal max of 100. Every call
	 * resets progress to 0.
	 */
	public synchronized void updateProgress(String message, int max) {
		messageText.setText(message);
		if (max <= 0) {
			progressBar.setIndeterminate(true);
			progressBar.setMax(100);
		} else {
			progressBar.setIndeterminate(false);
			progressBar.setMax(max);
		}
		progressBar.setProgress(0);
		progressBar.invalidate();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.update_loading_title);
		setContentView(R.layout.dialog_update_progress);
		progressBar = (ProgressBar) findViewById(R.id.dialog_update_progress_bar);
		progressBar.setIndeterminate(false);
		messageText = (TextView) findViewById(R.id.dialog_update_progress_message_text);
		messageText.setText("");
	}

	public synchronized void setProgress(int progress) {
		// In indeterminate mode the argument is ignored and progress counts calls. For example,
		// after updateProgress(msg, 0), three setProgress(50) calls leave progress at 3.
		if (progressBar.isIndeterminate()) {
			progressBar.setProgress(progressBar.getProgress() + 1);
		} else {
			progressBar.setProgress(progress);
		}
	}
}
