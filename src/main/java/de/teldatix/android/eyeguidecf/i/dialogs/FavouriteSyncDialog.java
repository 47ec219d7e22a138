/*
 * Asks the user to confirm a favourites sync before asking for a password. Cancel just closes; OK
 * closes this dialog and shows FavSyncPasswordDialog under the tag "passworddialog". The prompt
 * comes from the UI config key "favouriteSyncText"; when that is empty, a resource message
 * formatted with the host of GuideConfig.empty is shown.
 */
package de.teldatix.android.eyeguidecf.i.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.GuideConfig;

public class FavouriteSyncDialog extends DialogFragment {

	public static FavouriteSyncDialog newInstance() {
		return new FavouriteSyncDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final String confirmText = EyeGuideCFApp.getInstance().getUiConfig().getString("favouriteSyncText");
		builder.setCancelable(false).setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				FavSyncPasswordDialog.newInstance().show(getActivity().getSupportFragmentManager(), "passworddialog");

			}

		});

		// TextUtils.isEmpty treats null and "" alike, so either one falls back to the formatted
		// resource message.
		if (TextUtils.isEmpty(confirmText)) {
			final Uri uri = Uri.parse(GuideConfig.empty);
			builder.setMessage(String.format(EyeGuideCFApp.getInstance().getString(R.string.fav_download_message), uri.getHost()));
		} else {
			builder.setMessage(confirmText);
		}
		return builder.create();
	}
}
