/*
 * Single-method callback that receives a key code with its KeyEvent and returns a boolean.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.view.KeyEvent;

public interface KeyDownListener {

    public boolean onKeyDown(int keyCode, KeyEvent event);
}
