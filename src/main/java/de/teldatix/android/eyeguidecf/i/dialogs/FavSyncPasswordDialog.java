/*
 * Asks the user for the favourites sync credentials and starts a sync with them. onCreateDialog
 * loads any stored user and password from the app preferences into the input view. It then builds
 * a non-cancelable AlertDialog whose buttons are rewired in onShow, so a click reaches onClick
 * instead of closing the dialog. onClick checks the input, stores or removes the credentials,
 * swaps the form for a progress view and passes itself to SyncManager as the callback. onDone then
 * dismisses the dialog, or onError restores the form with a message. When
 * AppConfig.hasNoPasswordPlaceholder() is true the dialog acts as an e-mail login that checks only
 * the address.
 */
package de.teldatix.android.eyeguidecf.i.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.text.StringUtils;
import com.heidelberg.paintexpo.R;
import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.sync.ErrorCallback;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.view.UserPassInputView;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

/**
 * dialog to retrieve auth credentials for favourites sync
 */
public class FavSyncPasswordDialog extends DialogFragment
        implements View.OnClickListener, ErrorCallback {

    /**
     * Created in onCreateDialog; onClick, onDone and onError all read its buttons or owner
     * activity, so they expect the dialog to have been built and shown.
     */
    AlertDialog dialog;

    /**
     * Read from preferences only to prefill the input view; a missing key gives an empty string.
     */
    String syncUser;
    String syncPass;
    /**
     * Set by loadCredentials; saveCredentials and clearCredentials use it, so they rely on
     * onCreateDialog having run first.
     */
    SharedPreferences prefs;
    protected UserPassInputView userPassInput;
    /**
     * Shown in place of the input view while a sync is running.
     */
    View progressLayout;

    private void loadCredentials() {
        prefs = EyeGuideCFApp.getInstance().getPrefs();
        syncUser = prefs.getString("favsynchuser", "");
        syncPass = prefs.getString("favsynchpass", "");
    }

    public static FavSyncPasswordDialog newInstance() {
        return new FavSyncPasswordDialog();
    }

    /**
     * Removes both stored keys when the user chose not to save; apply writes them in the
     * background.
     */
    private void clearCredentials() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove("favsynchuser");
        ed.remove("favsynchpass");
        ed.apply();
    }

    /**
     * Uses the keys that loadCredentials reads, so the values prefill the dialog next time.
     */
    private void saveCredentials(final String user, final String pass) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("favsynchuser", user);
        ed.putString("favsynchpass", pass);
        ed.apply();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        loadCredentials();

        View dialogView = inflater.inflate(R.layout.dialog_fav_sync_password, null);
        progressLayout = dialogView.findViewById(R.id.dialog_password_progress_layout);
        userPassInput = dialogView.findViewById(R.id.dialog_fav_sync_password_user_input);
        userPassInput.fill(syncUser, syncPass, true);

        // In e-mail mode the input view switches to its e-mail layout; onClick and onError branch
        // on the same flag.
        if (AppConfig.hasNoPasswordPlaceholder()) {
            userPassInput.showEmailLogin();
        }
        // Both buttons get null listeners here and are replaced in onShow, because AlertDialog's
        // default button handling would dismiss the dialog before a failed check could keep it
        // open.
        dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.login_credentials_text)
                .setView(dialogView)
                .setPositiveButton(R.string.ok_text, null)
                .setNegativeButton(R.string.cancel_text, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the buttons once the dialog is shown, which is why the
                // listeners are attached here.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(FavSyncPasswordDialog.this);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(FavSyncPasswordDialog.this);
            }
        });
        return dialog;
    }

    @Override
    public void onDone() {
        // Success callback from the sync started in onClick; the form stays disabled because the
        // dialog closes.
        Toast.makeText(dialog.getOwnerActivity(), R.string.fav_sync_ok, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        // The clicked view is compared with the dialog's own buttons to tell them apart.
        if (view.equals(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))) {
            dialog.cancel();
        } else if (view.equals(dialog.getButton(AlertDialog.BUTTON_POSITIVE))) {
            String user = userPassInput.getUser();
            String pass = userPassInput.getPass();
            boolean saveCreds = userPassInput.isSaveChecked();
            boolean emailDialog = AppConfig.hasNoPasswordPlaceholder();

            // E-mail mode needs a non-empty, valid address and ignores the password; otherwise
            // both fields must be non-empty. Each failed check shows a toast and returns, leaving
            // the dialog open.
            if (emailDialog) {
                // The trimmed address is the one that gets saved and sent, so stray spaces don't
                // fail the e-mail check.
                if (user != null) {
                    user = user.trim();
                }
                if (StringUtils.isEmpty(user)) {
                    Toast.makeText(getActivity(), R.string.auth_dialog_message_error_email,
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (!CommonUtils.isValidEmail(user)) {
                    Toast.makeText(getActivity(), R.string.auth_dialog_message_error_email_invalid,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (StringUtils.isEmpty(user) || StringUtils.isEmpty(pass)) {
                Toast.makeText(getActivity(), R.string.auth_dialog_message,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // In e-mail mode the credentials are stored whatever the save checkbox says.
            if (saveCreds || emailDialog) {
                saveCredentials(user, pass);
            } else {
                clearCredentials();
            }

            // Locks both buttons and shows progress until onDone or onError answers, so no second
            // sync can be started meanwhile.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            userPassInput.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);

            SyncManager.getInstance().startSync(user, pass, this);
        }
    }

    @Override
    public void onError(Exception e, int errorCode) {
        // 204, and also 401 or 404 in e-mail mode, put the message inside the input view instead
        // of a toast. For example, 401 outside e-mail mode shows an incorrect-credentials toast.
        boolean showToast = true;
        final boolean emailDialog = AppConfig.hasNoPasswordPlaceholder();
        int messageId;
        switch (errorCode) {
            case 204:
                messageId = R.string.auth_dialog_message_error_email_sent;
                showToast = false;
                break;
            case 401:
                if (emailDialog) {
                    messageId = R.string.auth_dialog_message_error_locked;
                    showToast = false;
                } else {
                    messageId = R.string.http_incorrect_credentials;
                }
                break;
            case 404:
                if (emailDialog) {
                    messageId = R.string.auth_dialog_message_error_unknown;
                    showToast = false;
                } else {
                    messageId = R.string.http_not_available;
                }
                break;
            // Any other code, including 0, logs the exception or the nonzero code and shows a
            // connection error. The exception is 409 in e-mail mode, which gets a conflict
            // message.
            default:
                if (e != null) {
                    AppLogger.logTypedException(FavSyncPasswordDialog.class, e);
                } else if (errorCode != 0) {
                    AppLogger.error("received HTTP code " + errorCode + " during sync (user '" + userPassInput.getUser() + "').");
                }
                if (emailDialog && errorCode == 409) {
                    messageId = R.string.auth_dialog_message_error_conflict;
                } else {
                    messageId = R.string.http_connection_exception;
                }
                break;
        }

        if (showToast) {
            Toast.makeText(dialog.getOwnerActivity(), messageId, Toast.LENGTH_SHORT).show();
        } else {
            userPassInput.setMessage(messageId);
        }

        // Restores the form so the user can correct the input and try again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
        progressLayout.setVisibility(View.INVISIBLE);
        userPassInput.setVisibility(View.VISIBLE);
    }
}
