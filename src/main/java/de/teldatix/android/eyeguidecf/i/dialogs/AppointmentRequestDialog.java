/*
 * Reuses the inherited credential dialog to send an appointment request, swapping in its own
 * message text and routing success and non-401 failures to an externally set ErrorCallback.
 */
package de.teldatix.android.eyeguidecf.i.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.sync.ErrorCallback;

public class AppointmentRequestDialog extends FavSyncPasswordDialog {

	ErrorCallback listener;

	/**
	 * Must be called before the dialog finishes, because onDone and non-401 onError call the
	 * listener without a null check.
	 */
	public void setListener(ErrorCallback listner) {
		this.listener = listner;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		userPassInput.setMessage(R.string.exhibitor_details_appointment_request_msg);
		return dialog;
	};

	@Override
	public void onDone() {

		listener.onDone();
		dialog.dismiss();
	}

	@Override
	public void onError(Exception e, int code) {
		// A 401 status falls through to the inherited handling; any other code is reported to the
		// listener, shown as a short toast, and closes the dialog.
		if (code != 401) {
			listener.onError(e, code);

			Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(),
					R.string.exhibitor_details_appointment_request_failed, Toast.LENGTH_SHORT).show();
			dialog.dismiss();
		} else
			super.onError(e, code);
	}

}
