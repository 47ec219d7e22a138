/*
 * Callback interface through which a Toast is handed to a listener.
 */
package de.teldatix.android.eyeguidecf.toast;

import android.widget.Toast;

public interface ToastListener {
    public void onToast(Toast toast);
}
