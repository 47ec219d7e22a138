package de.teldatix.android.eyeguidecf.list.adapter;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener used to get informed of touch interactions.
 */
public interface TouchListener {
    /**
     * Receives the touched item view together with its motion event.
     */
    void onItemTouch(View view, MotionEvent event);
}
