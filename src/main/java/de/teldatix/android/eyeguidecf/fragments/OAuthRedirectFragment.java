/*
 * Takes over each navigation while remoteUrl is set: it hides the web view and keyboard, sets
 * noTracking, and has the listener open handleUri's result.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

public class OAuthRedirectFragment extends BaseWebFragment {

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, Uri uri) {
		final String url = uri.toString();

		if (remoteUrl != null && url.startsWith("")) {
			noTracking = true;
			view.setVisibility(View.GONE);
			hideKeyboard();

			listener.openUri(handleUri(uri));

			return true;
		}

		return false;
	}

}
