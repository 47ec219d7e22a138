/*
 * Creates a non-cancelable dialog whose message, title and yes/no labels all come from string
 * resources, so the user must answer through one of the two listeners.
 */
package de.teldatix.android.eyeguidecf.activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.heidelberg.paintexpo.R;

public final class MarketUpdateDialog {

	public static Dialog createMarketUpdateDialog(Context ctx, DialogInterface.OnClickListener onYesListener, 
			DialogInterface.OnClickListener onNoListener) {

		Dialog dialog = DialogFactory.createDialogFromResources(ctx, R.string.market_update_dialog_message, R.string.market_update_dialog_title,
				R.string.market_update_dialog_yes, R.string.market_update_dialog_no, onYesListener, onNoListener);
		dialog.setCancelable(false);
		return dialog;
	}
}
