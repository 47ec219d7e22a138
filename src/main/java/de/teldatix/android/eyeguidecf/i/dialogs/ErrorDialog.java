/*
 * Shows a non-cancelable alert with a string-resource message and one OK button that notifies an
 * optional OkListener.
 */
package de.teldatix.android.eyeguidecf.i.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.heidelberg.paintexpo.R;

public class ErrorDialog extends DialogFragment {

	/**
	 * String resource id; setMessage must be called before the dialog is created, because
	 * onCreateDialog reads it then.
	 */
	private int message;

	private OkListener listener;

	public void setMessage(int message) {
		this.message = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// setCancelable(false) keeps back presses and outside taps from closing it, so only OK
		// closes it.
		builder.setCancelable(false).setMessage(message).setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The listener is optional; without one, OK just closes the alert.
				if(listener != null)
					listener.onConfirm();
				
			}
		});
		
		// Create the AlertDialog object and return it
		return builder.create();
	}

	public void setListener(OkListener listener) {
		this.listener = listener;
	}

	public interface OkListener{
		void onConfirm();
	}
}
