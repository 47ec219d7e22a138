/*
 * Static helpers that check Android runtime permissions and request them from a PermissionFragment
 * or an AppCompatActivity. The fragment helpers first check whether the permissions are held and,
 * if so, call onPermissionGranted with the request code at once. Otherwise, when the system says a
 * rationale is due and a message resource other than -1 was passed, they show an ErrorDialog whose
 * OK button triggers the request; in every other case they request directly. The activity helpers
 * skip the granted check and always take the rationale-or-request path.
 */
package de.teldatix.android.eyeguidecf.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.fragments.PermissionFragment;
import de.teldatix.android.eyeguidecf.i.dialogs.ErrorDialog;

public class PermissionRequests {
    /**
     * True only when READ_CALENDAR is granted for the given context.
     */
    public static boolean hasReadCalendar(Context context) {
    	return (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Both READ_CONTACTS and WRITE_CONTACTS must be granted to skip the request; if either is
     * missing, both are requested together under the caller's requestCode. Passing -1 as
     * errorMessage suppresses the explanatory dialog even when a rationale is due.
     */
    public static void requestContactsPermission(final PermissionFragment fragment, final int requestCode, final int errorMessage) {
        boolean hasContactsPermission = hasReadContacts(fragment.getContext())
                && hasWriteContacts(fragment.getContext());
        if (hasContactsPermission) {
            fragment.onPermissionGranted(requestCode);
        } else {
            // Only READ_CONTACTS decides whether the rationale is shown, although the request
            // covers both permissions.
            if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) &&
                    (errorMessage != -1)) {
                final ErrorDialog errorDialog = new ErrorDialog();
                errorDialog.setMessage(errorMessage);
                errorDialog.setListener(new ErrorDialog.OkListener() {
                    @Override
                    public void onConfirm() {
                        // The request is deferred to the dialog's confirm callback, so the system
                        // prompt follows the explanation instead of appearing alongside it.
                        fragment.requestPermissions( new String[] {
                                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, requestCode);
                    }
                });
                // The dialog is attached to the fragment's child fragment manager, so it belongs
                // to the fragment rather than to the activity.
                errorDialog.show(fragment.getChildFragmentManager(), "");
            } else {
                fragment.requestPermissions( new String[] {
                        Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, requestCode);
            }
        }
    }

    public static boolean hasReadContacts(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteContacts(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Follows the same flow as the contacts helper, for READ_CALENDAR and WRITE_CALENDAR. Both
     * must be granted to report success immediately, the rationale check looks at READ_CALENDAR
     * only, and -1 as errorMessage skips the dialog.
     */
    public static void requestCalendarPermission(final PermissionFragment fragment, final int requestCode, final int errorMessage) {
        boolean hasCalendarPermission = hasReadCalendar(fragment.getContext())
                && hasWriteCalendar(fragment.getContext());
        if (hasCalendarPermission) {
            fragment.onPermissionGranted(requestCode);
        } else {
            if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR) &&
                    (errorMessage != -1)) {
                final ErrorDialog errorDialog = new ErrorDialog();
                errorDialog.setMessage(errorMessage);
                errorDialog.setListener(new ErrorDialog.OkListener() {
                    @Override
                    public void onConfirm() {
                        fragment.requestPermissions( new String[] {
                                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, requestCode);
                    }
                });
                errorDialog.show(fragment.getChildFragmentManager(), "");
            } else {
                fragment.requestPermissions( new String[] {
                        Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, requestCode);
            }
        }
    }
    /**
     * Requests WRITE_EXTERNAL_STORAGE with the fixed request code 5. That is also the code passed
     * to onPermissionGranted when the permission is already held, so callers tell results apart by
     * that number.
     */
    public static void requestWriteStorageFor(final PermissionFragment fragment, final int messageRes) {
        if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    (messageRes != -1)) {
                final ErrorDialog errorDialog = new ErrorDialog();
                errorDialog.setMessage(messageRes);
                errorDialog.setListener(new ErrorDialog.OkListener() {
                    @Override
                    public void onConfirm() {
                        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                    }
                });
                errorDialog.show(fragment.getChildFragmentManager(), "");
            } else {
                fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
            }
        } else {
            // When the permission is already granted, success is reported synchronously with the
            // same code 5 that a later permission result would carry.
            fragment.onPermissionGranted(5);
        }
    }

    /**
     * True only when WRITE_CALENDAR is granted.
     */
    public static boolean hasWriteCalendar(Context context) {
    	return (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Camera variant with the fixed request code 3. A messageRes of -1 requests without
     * explanation even when a rationale is due.
     */
    public static void requestCameraPermission(final PermissionFragment fragment, final int messageRes) {
        if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && (messageRes != -1)) {
                final ErrorDialog errorDialog = new ErrorDialog();
                errorDialog.setMessage(messageRes);
                errorDialog.setListener(new ErrorDialog.OkListener() {
                    @Override
                    public void onConfirm() {
                        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
                    }
                });
                errorDialog.show(fragment.getChildFragmentManager(), "");
            } else {
                fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
            }
        } else {
            fragment.onPermissionGranted(3);
        }
    }

    /**
     * Read-storage variant with the fixed request code 6. It follows the same order: report if
     * granted, otherwise show the rationale dialog or request directly.
     */
    public static void requestReadStoragePermission(final PermissionFragment fragment, final int messageRes) {
        if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    (messageRes != -1)) {
                final ErrorDialog errorDialog = new ErrorDialog();
                errorDialog.setMessage(messageRes);
                errorDialog.setListener(new ErrorDialog.OkListener() {
                    @Override
                    public void onConfirm() {
                        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 6);
                    }
                });
                errorDialog.show(fragment.getChildFragmentManager(), "");
            } else {
                fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 6);
            }
        } else {
            fragment.onPermissionGranted(6);
        }
    }

    /**
     * Activity-level storage request that uses request code 5, the same code as the fragment
     * helper. It does not check whether the permission is already held, and the rationale dialog
     * always uses the storage description string.
     */
    public static void requestWriteStoragePermission(final AppCompatActivity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ErrorDialog errorDialog = new ErrorDialog();
            errorDialog.setMessage(R.string.permission_desc_storage);
            errorDialog.setListener(new ErrorDialog.OkListener() {
                @Override
                public void onConfirm() {
                    // With ActivityCompat, the outcome is delivered to the activity's
                    // onRequestPermissionsResult with code 5.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                }
            });
            errorDialog.show(activity.getSupportFragmentManager(), "");
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
        }
    }

    /**
     * Requests any set of permissions under the caller's code. Only permissions[0] decides whether
     * the rationale dialog is shown, so the array must hold at least one entry. The dialog always
     * shows the location description text, whatever permissions are asked for. Both paths log the
     * permission list and the code before requesting.
     */
    public static void requestPermission(final AppCompatActivity activity, final String[] permissions, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            ErrorDialog errorDialog = new ErrorDialog();
            errorDialog.setMessage(R.string.permission_desc_location);
            errorDialog.setListener(new ErrorDialog.OkListener() {
                @Override
                public void onConfirm() {
                	AppLogger.info("requesting permissions " + TextUtils.join(", ", permissions) + " with code " + requestCode + " after rationale");
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            });
            errorDialog.show(activity.getSupportFragmentManager(), "");
        } else {
        	AppLogger.info("requesting permissions " + TextUtils.join(", ", permissions) + " with code " + requestCode);
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
