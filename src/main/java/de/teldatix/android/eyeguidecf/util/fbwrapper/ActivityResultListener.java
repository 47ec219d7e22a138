/*
 * Callback given an activity result's codes and intent, returning a boolean.
 */
package de.teldatix.android.eyeguidecf.util.fbwrapper;

import android.content.Intent;

public interface ActivityResultListener {
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
