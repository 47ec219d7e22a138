/*
 * Builds AlertDialogs from a message, a title, two button labels with their click listeners, and
 * an optional dismiss listener. The resource overloads look up their string IDs through the
 * application instance and pass the texts on. Every overload ends in the eight-argument
 * createDialog, and the overloads without a dismiss listener pass null.
 */
package de.teldatix.android.eyeguidecf.activities.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * Helper to create dialogs with default parameters.
 *
 */
public final class DialogFactory {

	/**
	 * Strings are looked up through the application singleton, not through ctx, so ctx is used
	 * only to build the dialog.
	 */
	public static final Dialog createDialogFromResources(Context ctx, int messageResource, int titleResource, int positiveButtonResource,
			int negativeButtonResource, DialogInterface.OnClickListener onPositiveButtonClicked,
			DialogInterface.OnClickListener onNegativeButtonClicked, DialogInterface.OnDismissListener onDismissListener) {
		return createDialog(ctx, EyeGuideCFApp.getInstance().getString(messageResource),
				EyeGuideCFApp.getInstance().getString(titleResource), EyeGuideCFApp.getInstance().getString(
						positiveButtonResource), EyeGuideCFApp.getInstance().getString(negativeButtonResource),
				onPositiveButtonClicked, onNegativeButtonClicked, onDismissListener);
	}

	public static final Dialog createDialogFromResources(Context ctx, int messageResource, int titleResource, int positiveButtonResource,
			int negativeButtonResource, DialogInterface.OnClickListener onPositiveButtonClicked,
			DialogInterface.OnClickListener onNegativeButtonClicked) {
		return createDialogFromResources(ctx, messageResource, titleResource, positiveButtonResource, negativeButtonResource, onPositiveButtonClicked,
				onNegativeButtonClicked, null);
	}

	public static final Dialog createDialog(Context ctx, String message, String title, String positiveButtonText,
			String negativeButtonText, DialogInterface.OnClickListener onPositiveButtonClicked,
			DialogInterface.OnClickListener onNegativeButtonClicked) {
		return createDialog(ctx, message, title, positiveButtonText, negativeButtonText, onPositiveButtonClicked, onNegativeButtonClicked, null);
	}

	public static final Dialog createDialog(Context ctx, String message, String title, String positiveButtonText,
			String negativeButtonText, DialogInterface.OnClickListener onPositiveButtonClicked,
			DialogInterface.OnClickListener onNegativeButtonClicked, DialogInterface.OnDismissListener onDismissListener) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(message).setTitle(title).setPositiveButton(positiveButtonText,
				onPositiveButtonClicked).setNegativeButton(negativeButtonText, onNegativeButtonClicked);
		// AlertDialog.Builder.setOnDismissListener exists only from API 17 (JELLY_BEAN_MR1). On
		// newer devices the listener goes on the builder, and on older ones it goes on the created
		// dialog. Exactly one branch runs, and a null listener is passed through either way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			builder.setOnDismissListener(onDismissListener);
		}
		Dialog dialog = builder.create();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			dialog.setOnDismissListener(onDismissListener);
		}
		return dialog;
	}
}
