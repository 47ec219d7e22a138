/*
 * Builds a yes/no confirmation dialog by passing the message and the app's yes/no labels to
 * DialogFactory, with an empty title.
 */
package de.teldatix.android.eyeguidecf.activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * Creates a generic yes/no dialog.
 * 
 * 
 */
public final class ConfirmDialog {

	public static Dialog createConfirmDialog(Context ctx, String message, DialogInterface.OnClickListener onYesClick,
			DialogInterface.OnClickListener onNoClick) {
		Dialog dialog = DialogFactory.createDialog(ctx, message, "", EyeGuideCFApp.getInstance().getString(R.string.yes_text),
				EyeGuideCFApp.getInstance().getString(R.string.no_text), onYesClick, onNoClick);
		// Not cancelable, so the back key cannot close it and the user has to choose one of the
		// two buttons.
		dialog.setCancelable(false);
		return dialog;
	}
}
