/*
 * Rewrites page titles ending in " - oauth2" to end in " - Login" before the parent handles them,
 * e.g. "Shop - oauth2" becomes "Shop - Login".
 */
package de.teldatix.android.eyeguidecf.fragments;

public abstract class BaseWebFragment extends CallbackWebFragment {

    @Override
    protected void setPageTitle(String t) {
        if (t != null && t.endsWith(" - oauth2")) {
            t = t.substring(0, t.length() - 9) + " - Login";
        }
        super.setPageTitle(t);
    }

}
