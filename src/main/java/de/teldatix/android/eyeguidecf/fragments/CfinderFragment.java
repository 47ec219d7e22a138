/*
 * Map fragment that, on layout refresh, switches to state 16 when its URI carries a non-empty
 * showcfinder parameter.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.text.TextUtils;

public class CfinderFragment extends MapFragment2 {

    @Override
    protected void refreshLayout() {
        final String value = uri.getQueryParameter("showcfinder");
        if (!TextUtils.isEmpty(value)) {
            showState(16);
        }
    }

}
