/*
 * Watches navigation while remoteUrl is set and treats the reached URL as an OAuth2 redirect. If a
 * token can be parsed from it, a sync starts through the shared SyncManager. If no token is found,
 * auth is marked not done and the fragment navigates back. The fragment is the sync's error
 * callback: onDone and onError both dismiss it, show a toast and navigate back while it is still
 * attached to an activity.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.data.sync.ErrorCallback;
import de.teldatix.android.eyeguidecf.data.sync.ServiceEndpoints;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;

import com.github.scribejava.core.model.OAuth2AccessToken;

public class SyncWebFragment extends BaseWebFragment implements ErrorCallback {

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, Uri uri) {
		if (remoteUrl != null && uri.toString().startsWith("")) {
			hideKeyboard();

			// The token is parsed from the whole URL string; null means the redirect carried no
			// usable token and leads to the else branch.
			final OAuth2AccessToken t = ServiceEndpoints.parseTokenFragment(uri.toString());

			if (t != null) {
				showDefault();
				SyncManager.getInstance().setVmpAuthDone(true);
				SyncManager.getInstance().startRequestSync(t, this);
                noTracking = true;
                view.setVisibility(View.GONE);
			} else {
				SyncManager.getInstance().setVmpAuthDone(false);
				listener.navigateBack();
			}

			return true;
		}

		return false;
	}

	@Override
	public void onDone() {
		dismissFragment();
		Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.fav_sync_ok, Toast.LENGTH_SHORT).show();
		if (getActivity() != null) {
			listener.navigateBack();
		}
	}

	@Override
	public void onError(Exception ex, int syncResult) {
		dismissFragment();
		Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.http_connection_exception, Toast.LENGTH_SHORT).show();
		if (getActivity() != null) {
			listener.navigateBack();
		}
	}

}
