/*
 * Web fragment that reads a return query parameter from its own URI while building its view.
 * Subclasses can then turn a loaded link into that return URI with the link attached as its
 * callback parameter. Bookmarking and the open-in-browser option are switched off.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.Set;

public class CallbackWebFragment extends WebFragment {

    /**
     * Null when the fragment's URI has no return parameter; it is set in createContentView, so
     * handleUri is only usable after the view has been created.
     */
    String returnUrl;

    @Override
    protected void hideKeyboard() {
        final Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View v = activity.getCurrentFocus();
            // Without a focused view, a new View is created so there is still an object to take a
            // window token from.
            if (v == null) {
                v = new View(activity);
            }
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        returnUrl = uri.getQueryParameter("return");
        return super.createContentView(inflater, container, savedInstanceState);
    }

    protected Uri handleUri(final Uri callUri) {
        final Uri ret = Uri.parse(returnUrl);
        final Uri.Builder rb = ret.buildUpon();
        rb.clearQuery();
        final Set<String> parameterNames = ret.getQueryParameterNames();
        if (parameterNames != null) {
            for (final String param : parameterNames) {
                if (param.equals("callback")) {
                    continue;
                }
                rb.appendQueryParameter(param, ret.getQueryParameter(param));
            }
        }
        rb.appendQueryParameter("callback", callUri.toString());
        return rb.build();
    }

    @Override
    protected boolean shouldShowOpenInBrowser() { return false; }

    @Override
    protected boolean canBookmark() { return false; }
}
